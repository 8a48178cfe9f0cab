package app.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import androidx.annotation.ColorInt;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: scaling to a pixel count, Base64 and byte[] encoding, circle, square and
 * rounded-corner crops, and recolouring.
 */
public class BitmapUtils {

    /**
     * Quality used for lossy formats (JPEG, WEBP) by toBase64WithFormat.
     */
    private static final int BASE64_QUALITY = 90;

    /**
     * Downscales the bitmap so that width × height is about area, keeping the aspect ratio. A
     * bitmap that already has no more pixels than area is returned unchanged. For example,
     * 1600×1200 with area 480000 gives 800×600.
     */
    public static Bitmap scaleToArea(Bitmap src, int area) {
        return scaleToArea(src, area, false);
    }

    /**
     * Like scaleToArea(Bitmap, int), but with force a smaller bitmap is scaled up to the area too.
     */
    public static Bitmap scaleToArea(Bitmap src, int area, boolean force) {
        if (src == null || area <= 0) {
            return src;
        }
        long pixels = (long) src.getWidth() * src.getHeight();
        if (pixels == area || (!force && pixels < area)) {
            return src;
        }
        double factor = Math.sqrt((double) area / pixels);
        int width = Math.max(1, (int) Math.round(src.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(src.getHeight() * factor));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * Compressed bytes of the bitmap; quality 0–100 matters for lossy formats only.
     */
    public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /**
     * The bitmap compressed in the given format, as Base64 without line breaks. Null gives null.
     */
    public static String toBase64WithFormat(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        return Base64.encodeToString(compressToBytes(bitmap, format, BASE64_QUALITY), Base64.NO_WRAP);
    }

    /**
     * toBase64WithFormat as PNG, which keeps transparency.
     */
    public static String toBase64(Bitmap bitmap) {
        return toBase64WithFormat(bitmap, Bitmap.CompressFormat.PNG);
    }

    /**
     * Decodes Base64 image data (as written by toBase64WithFormat). Null, empty or undecodable
     * input gives null.
     */
    public static Bitmap decodeBase64Bitmap(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return decodeBitmap(Base64.decode(base64, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes compressed image bytes (PNG, JPEG, ...). Null or undecodable data gives null.
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Crops the centre square of the bitmap; its side is the shorter side of the source.
     */
    public static Bitmap toSquare(Bitmap src) {
        int side = Math.min(src.getWidth(), src.getHeight());
        if (src.getWidth() == src.getHeight()) {
            return src;
        }
        return Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
    }

    /**
     * The centre square of the bitmap clipped to a circle, transparent outside.
     */
    public static Bitmap toCircle(Bitmap src) {
        Bitmap square = toSquare(src);
        return roundCorners(square, square.getWidth() / 2.0f);
    }

    /**
     * A copy of the bitmap with corners rounded by the given radius in pixels, transparent
     * outside.
     */
    public static Bitmap roundCorners(Bitmap src, float radius) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return result;
    }

    /**
     * A copy of the bitmap in one color: every pixel takes the color, shaped by the pixel's own
     * alpha. With keepAlpha the color's alpha is ignored, so the shape keeps exactly its
     * opacity; otherwise the color's alpha is applied on top.
     */
    public static Bitmap applyColor(Bitmap src, @ColorInt int color, boolean keepAlpha) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int tint = keepAlpha ? (color | 0xFF000000) : color;
        paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }
}

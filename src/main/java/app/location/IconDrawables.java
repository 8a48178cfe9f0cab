/*
 * Loads a bitmap resource, scales it so its longer side is 25 dp in pixels, and optionally tints
 * it. createTintedIcon builds on createScaledIcon and returns null whenever decoding does.
 */
package app.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

import eu.branevex.peakfinder.session.DisplayUtils;

public class IconDrawables {

    public static Drawable createTintedIcon(Context context, int drawableId, @ColorInt int color) {
        Drawable result = createScaledIcon(context, drawableId);
        if (result != null) {
            setTint(result, color);
        }
        return result;
    }

    public static void setTint(Drawable drawable, @ColorInt int color){
        DrawableCompat.setTint(drawable, color);
    }


    public static Drawable createScaledIcon(Context context, int drawableId) {

        // Target size for the longer side, converted through DisplayUtils.dpToPx.
        final int pxSize = DisplayUtils.dpToPx(context, 25);

        Bitmap src = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (src == null) {
            return null;
        }

        int bitmapWidth = src.getWidth();
        int bitmapHeight = src.getHeight();
        // Scale the longer side to the target size
        Matrix matrix = new Matrix();
        // One factor for both axes keeps the aspect ratio: a 100×50 bitmap with a 50 px target
        // scales by 0.5 to 50×25; a square takes the height branch.
        if (src.getWidth() > src.getHeight()) {
            matrix.setScale((float) pxSize / src.getWidth(), (float) pxSize / src.getWidth());
        } else {
            matrix.setScale((float) pxSize / src.getHeight(), (float) pxSize / src.getHeight());
        }
        // Filtering is on so downscaled edges are smoothed.
        src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return new BitmapDrawable(context.getResources(), src);
    }
}

package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import eu.branevex.peakfinder.R;

/**
 * Map label for a peak: the text in a rounded bubble with a pointer below its left part, whose tip
 * marks the peak. The bubble is grey, green for a summited peak and dark red for an unapproved
 * one. size is the height of the bitmap in pixels, pointer included.
 */
public class MarkerIcon {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SUMMITED = 1;
    public static final int TYPE_UNAPPROVED = 2;

    /**
     * Position of the pointer tip in the bitmap, in pixels from its top left corner.
     */
    public float offsetX;
    public float offsetY;

    private final String label;
    private final int iconType;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;
    private final float bubbleHeight;
    private final float padding;
    private final float pointerHalfWidth;

    public MarkerIcon(double size, String label, boolean summited) {
        this(size, label, summited ? TYPE_SUMMITED : TYPE_DEFAULT);
    }

    public MarkerIcon(double size, String label, int iconType) {
        this.label = label != null ? label : "";
        this.iconType = iconType;

        height = Math.max(1, (int) Math.round(size));
        bubbleHeight = height * 0.72f;
        padding = height * 0.25f;
        pointerHalfWidth = height * 0.14f;
        float cornerRadius = bubbleHeight * 0.35f;

        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(height * 0.4f);

        // The bubble is at least wide enough for the pointer beside its left corner.
        float textWidth = textPaint.measureText(this.label);
        width = (int) Math.ceil(Math.max(textWidth + 2 * padding, 2 * (cornerRadius + pointerHalfWidth)));

        offsetX = cornerRadius + pointerHalfWidth;
        offsetY = height;
    }

    /**
     * Draws the label; the bitmap is the same size for every call.
     */
    public Bitmap createBitmap(Context context) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int color;
        if (iconType == TYPE_SUMMITED) {
            color = context.getResources().getColor(R.color.green);
        } else if (iconType == TYPE_UNAPPROVED) {
            color = context.getResources().getColor(R.color.redDark);
        } else {
            color = context.getResources().getColor(R.color.notSummitedGray);
        }
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);

        float cornerRadius = bubbleHeight * 0.35f;
        canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), cornerRadius, cornerRadius, fill);

        Path pointer = new Path();
        pointer.moveTo(offsetX - pointerHalfWidth, bubbleHeight - 1);
        pointer.lineTo(offsetX + pointerHalfWidth, bubbleHeight - 1);
        pointer.lineTo(offsetX, offsetY);
        pointer.close();
        canvas.drawPath(pointer, fill);

        // The text baseline centres the glyphs vertically in the bubble.
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = bubbleHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(label, padding, baseline, textPaint);

        return bitmap;
    }

    /**
     * Horizontal anchor of the pointer tip, as a fraction of the bitmap width.
     */
    public float getAnchorX() {
        return offsetX / width;
    }

    /**
     * Vertical anchor of the pointer tip: the bottom edge.
     */
    public float getAnchorY() {
        return offsetY / height;
    }
}

/*
 * Image view that draws its bitmap clipped to a rounded rectangle, with an optional border stroke
 * on top. The constructor reads the corner radius, border width and border colour from custom
 * attributes, and the image and scale type from the standard src and scaleType attributes. onDraw
 * clamps the radius and clips to the rounded shape in centre-based coordinates. It then sizes the
 * bitmap for CENTER_CROP or CENTER_INSIDE, draws it centred, and strokes the border inset by half
 * its width.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import eu.branevex.peakfinder.StyleAttrs;

public class RoundedImageView extends AppCompatImageView {
    /**
     * This is a separate copy of the scale type that only onDraw reads; CENTER_CROP stays when the
     * attribute is missing or matches no constant.
     */
    private ImageView.ScaleType scaleType   = ImageView.ScaleType.CENTER_CROP;
    private float               radius      = 0;
    private float               borderWidth = 0;
    private int                 borderColor = Color.WHITE;
    private Paint               borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * clipPath, bounds and srcRect are reused on every draw; clipPath holds the clip shape first
     * and then the border shape.
     */
    private Path                clipPath    = new Path();
    private RectF               bounds      = new RectF();
    private Rect                srcRect     = new Rect();

    public RoundedImageView(Context context) {
        super(context);

        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();

        TypedArray attrArray = context.obtainStyledAttributes(
            attrs,
            StyleAttrs.ROUNDED_IMAGE_VIEW
        );

        // Indices are positions in StyleAttrs.ROUNDED_IMAGE_VIEW, and each value falls back to the
        // field's current default when unset.
        radius      = attrArray.getDimension(2, radius);
        borderWidth = attrArray.getDimension(1, borderWidth);
        borderColor = attrArray.getColor(0, borderColor);

        attrArray.recycle();
        // In this second lookup, index 0 is src and index 1 is scaleType, following the order of
        // the two-entry array.
        attrArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src, android.R.attr.scaleType });

        Drawable d = null;

        try {
            d = attrArray.getDrawable(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String scaleTypeRef = attrArray.getString(1);

            if (scaleTypeRef != null) {
                for (ScaleType type : ImageView.ScaleType.values()) {
                    // The scaleType enum attribute is stored as an integer, so its string form is
                    // compared with each constant's ordinal.
                    if (String.valueOf(type.ordinal()).equals(scaleTypeRef)) {
                        scaleType = type;

                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        attrArray.recycle();

        // The drawable is set only after parsing, so a drawable read from src is applied.
        if (d != null) {
            setImageDrawable(d);
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the superclass image, unless the view has a size and its
        // drawable is a BitmapDrawable holding a bitmap.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        final int   w           = getWidth();
        final int   h           = getHeight();
        float       radius      = this.radius;
        final int   minWH       = Math.min(w, h);

        // The radius is capped at half the shorter side; for example, a 200×100 view with radius
        // 80 uses 50, so the short ends become semicircles.
        if (radius > minWH / 2f) {
            radius = minWH / 2f;
        }

        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }

        final Bitmap    image = ((BitmapDrawable) drawable).getBitmap();

        if (image == null) {
            return;
        }

        final int saveCount = canvas.save();
        canvas.translate(w / 2f, h / 2f);
        clipPath.rewind();
        // After the translate, these bounds centred on the origin cover the whole view.
        bounds.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        final int   iWidth  = image.getWidth();
        final int   iHeight = image.getHeight();
        final double    aspectFactor            = (double) iWidth / (double) iHeight;
        final double    diffToViewportWidth     = (double) iWidth - (double) w;
        final double    diffToViewportHeight    = (double) iHeight - (double) h;
        // Any scale type other than CENTER_CROP and CENTER_INSIDE keeps these values, so the
        // bitmap is drawn at its pixel size, centred.
        int             mappedWidth             = iWidth;
        int             mappedHeight            = iHeight;

        // Calculate destination rectangle
        switch (scaleType) {
            case FIT_CENTER:

                break;

            case FIT_END:

                break;

            case FIT_START:

                break;

            case CENTER:
                // No scaling, center within viewport

                break;

            // The side needing the larger scale factor is matched exactly. A 400×300 image
            // in a 200×200 view becomes 266×200, cropped at the sides.
            case CENTER_CROP:
                // Scale to fill the entire ImageView and crop either
                // vertically or horizontally to fill the view
                if ((double) w / iWidth > (double) h / iHeight) {
                    // iWidth - (iWidth - w) equals w, so the width matches the view and the height
                    // follows the image's aspect ratio.
                    mappedWidth = (int) ((double) iWidth - diffToViewportWidth);
                    mappedHeight = (int) (mappedWidth / aspectFactor);
                } else {
                    mappedHeight = (int) ((double) iHeight - diffToViewportHeight);
                    mappedWidth = (int) (mappedHeight * aspectFactor);
                }

                break;

            // The side needing the smaller scale factor is matched, so a 400×300 image in a 200×200 view
            // becomes 200×150.
            case CENTER_INSIDE:
                // Scale, keeping the aspect ratio, so that the
                // whole image fits inside the view
                if ((double) w / iWidth < (double) h / iHeight) {
                    mappedWidth = (int) ((double) iWidth - diffToViewportWidth);
                    mappedHeight = (int) (mappedWidth / aspectFactor);
                } else {
                    mappedHeight = (int) ((double) iHeight - diffToViewportHeight);
                    mappedWidth = (int) (mappedHeight * aspectFactor);
                }

                break;
        }

        // Although named src, this rectangle is the destination: the whole bitmap is scaled into
        // it, centred on the origin. Integer halving loses a pixel on odd sizes; for example, 267
        // gives -133..133.
        srcRect.set(
            -mappedWidth / 2,
            -mappedHeight / 2,
            mappedWidth / 2,
            mappedHeight / 2
        );

        canvas.drawBitmap(image, null, srcRect, null);

        // The border is skipped for zero width or a fully transparent colour.
        if (borderWidth > 0 && Color.alpha(borderColor) > 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);

            clipPath.rewind();
            // The border is inset by half the stroke so all of it lies inside the clip, and the
            // radius shrinks by the same amount to stay concentric. For example, width 4 with
            // radius 20 gives an inset of 2 and a radius of 18.
            bounds.set(
                    -w / 2f + borderWidth / 2f,
                    -h / 2f + borderWidth / 2f,
                    w / 2f - borderWidth / 2f,
                    h / 2f - borderWidth / 2f
            );
            clipPath.addRoundRect(bounds, radius - borderWidth / 2f, radius - borderWidth / 2f, Path.Direction.CW);
            canvas.drawPath(clipPath, borderPaint);
        }

        // This undoes both the translate and the clip.
        canvas.restoreToCount(saveCount);
    }

    /**
     * New border and radius values take effect on the next draw, because these setters request no
     * redraw.
     */
    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setBorderWidth(float width) {
        this.borderWidth = width;
    }

    public void setRadius(double radius) {
        this.radius = (float) radius;
    }

    private void init() {

    }
}

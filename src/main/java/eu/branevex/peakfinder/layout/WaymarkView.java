/*
 * Draws a Marker as a square or circular image, optionally framed by a border stroke. The
 * attribute constructor builds the marker's background and foreground from XML values, and the
 * view measures itself as a square. onDraw re-renders the marker on every pass. The bitmap is
 * inset by the border width on each side and, when rounded, clipped to a circle. The border is
 * then stroked as a circle or a square matching that shape.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.location.BitmapUtils;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Marker;

public class WaymarkView extends View {

    private Marker waymark;
    private boolean rounded;
    private int borderWidth;
    private int borderColor;

    private Paint paint;
    private RectF bounds;

    public WaymarkView(Context context) {
        super(context);

        this.waymark = null;
        this.rounded = false;
        this.borderWidth = 0;
        this.borderColor = getResources().getColor(R.color.gray);

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = new RectF();

        initEditMode();
    }

    public WaymarkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.waymark = null;
        this.rounded = false;
        this.borderWidth = 0;
        this.borderColor = getResources().getColor(R.color.gray);

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = new RectF();

        // In edit mode this builds a sample marker, which the next line replaces with a new one
        // configured from the attributes.
        initEditMode();

        waymark = new Marker();

        // Indices are positions in R.styleable.WaymarkView. Dimensions are truncated to whole
        // pixels.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaymarkView);
        // getDimension returns pixels as a float; the cast truncates it to whole pixels.
        borderWidth = (int)a.getDimension(4, borderWidth);
        borderColor = a.getColor(3, borderColor);
        // Raw integer attribute values are mapped to shapes through fromValue, with 1 as the
        // default value.
        waymark.background.shape = Marker.Background.BackgroundShape.fromValue(a.getInt(2, 1));
        waymark.background.color = a.getColor(1, Color.WHITE);
        waymark.background.borderColor = a.getColor(0, Color.TRANSPARENT);

        Marker.Foreground foreground = new Marker.Foreground();
        // The default raw value 4 is likewise mapped through fromValue.
        foreground.shape = Marker.Foreground.Shape.fromValue(a.getInt(6, 4));
        foreground.color = a.getColor(5, getResources().getColor(R.color.colorPrimary));
        waymark.setForeground(foreground);

        rounded = a.getBoolean(7, rounded);
        a.recycle();
    }

    private void initEditMode() {
        if(isInEditMode()) {
            waymark = new Marker();
            waymark.background = new Marker.Background(Marker.Background.BackgroundShape.SQUARE, Color.WHITE);
            waymark.setForeground(new Marker.Foreground(Marker.Foreground.Shape.BAR, getResources().getColor(R.color.colorPrimary)));
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public Marker getWaymark() {
        return this.waymark;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float radius = width / 2.0f;
        Bitmap bitmap;

        canvas.drawColor(Color.TRANSPARENT);

        if(waymark == null) {
            return;
        }

        // The bitmap side leaves borderWidth on each edge: width 100 with border 4 renders a 92 px
        // bitmap drawn at (4, 4).
        bitmap = waymark.render(getContext(), width - borderWidth * 2);

        if(rounded) {
            // A corner radius of radius - borderWidth is half the bitmap side (46 in the example
            // above), which makes the image a circle.
            bitmap = BitmapUtils.roundCorners(bitmap, radius - borderWidth);
        }

        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);

        if(borderWidth > 0) {
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth);
            paint.setStyle(Paint.Style.STROKE);

            // A stroke is centred on its path, so insetting by half the stroke width keeps the
            // whole border inside the view.
            float offset = paint.getStrokeWidth() / 2.0f;

            canvas.translate(radius, radius);

            if(rounded) {
                canvas.drawCircle(0, 0, radius - offset, paint);

            } else {

                bounds.set(-radius + offset, -radius + offset, radius - offset, radius - offset);
                canvas.drawRect(bounds, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Takes the smaller spec size for both sides, so the view is square whatever the modes
        // are.
        if(measuredHeight < measuredWidth) {
            width = height = measuredHeight;

        } else {
            width = height = measuredWidth;
        }

        setMeasuredDimension(width, height);
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        invalidate();
    }

    /**
     * The new width is used at the next onDraw; this setter does not request a redraw itself.
     */
    public void setBorderWidth(int width) {
        this.borderWidth = width;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        invalidate();
    }

    public void setWaymark(Marker waymark) {
        this.waymark = waymark;
        invalidate();
    }

}

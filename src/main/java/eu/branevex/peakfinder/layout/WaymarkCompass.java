/*
 * Draws a marker image inside a grey ring, with a filled arrow outside the ring that turns to a
 * given angle. onMeasure makes the view square and derives the radius, notch depth, gap and corner
 * radius from that size. It re-renders the bitmap when the current one is missing or smaller than
 * the drawn circle. onDraw moves the origin to the centre, draws the bitmap and ring, then rotates
 * the canvas and fills the arrow path. setWaymark re-renders the bitmap, while setAngle and
 * setArrowColor only request a redraw.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.location.BitmapUtils;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Marker;
import eu.branevex.peakfinder.session.DisplayUtils;

public class WaymarkCompass extends View {

    private int size;
    private float radius;
    private float notchDepth;
    private float gap;
    private float arrowOffset;
    /**
     * Angular width of the arrow in degrees, centred on the upward direction before rotation.
     */
    private int arrowAngle;
    private int cornerRadius;
    private int arrowColor;

    private double angle;
    private Marker waymark;
    private Bitmap bitmap;
    private Paint paint;
    private DisplayUtils.ArcPath arrowPath;
    private Rect srcRect;
    private RectF dstRect;
    private DisplayUtils.Geometry.Point2 startPoint;
    private DisplayUtils.Geometry.Point2 endPoint;


    public WaymarkCompass(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.size = 0;
        this.radius = 0;
        this.notchDepth = 0;
        this.gap = 0;
        this.arrowOffset = 0;
        this.arrowAngle = 70;
        this.cornerRadius = 0;
        this.arrowColor = getResources().getColor(R.color.gray);

        this.angle = 0;
        this.waymark = null;
        this.bitmap = null;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arrowPath = new DisplayUtils.ArcPath();
        this.srcRect = new Rect();
        this.dstRect = new RectF();
        this.startPoint = new DisplayUtils.Geometry.Point2();
        this.endPoint = new DisplayUtils.Geometry.Point2();

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaymarkCompass);
        // Index 0 of R.styleable.WaymarkCompass overrides the grey default arrow colour.
        arrowColor = a.getColor(0, arrowColor);
        a.recycle();

        initEditMode();
    }

    private void initEditMode() {
        if(isInEditMode()) {
            waymark = new Marker();
            waymark.background = new Marker.Background(Marker.Background.BackgroundShape.SQUARE, Color.WHITE);
            waymark.setForeground(new Marker.Foreground(Marker.Foreground.Shape.BAR, getResources().getColor(R.color.colorPrimary)));
        }
    }

    /**
     * Renders at radius*4 pixels, twice the drawn diameter, and rounds with a corner radius of
     * half that side, which turns the square into a circle. For example, size 200 gives radius 55,
     * a 220 px bitmap and corner radius 110. Before the first measure size is 0, so a non-null
     * marker leaves the bitmap unchanged.
     */
    private void updateBitmap() {
        if(waymark == null) {
            bitmap = null;

        } else if(waymark != null && size > 0) {
            bitmap = waymark.render(getContext(), (int)(radius * 4.0f));
            bitmap = BitmapUtils.roundCorners(bitmap, radius * 2.0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(size / 2.0f, size / 2.0f);

        if(bitmap != null) {
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Scales the bitmap into a square of side 2*radius centred on the translated origin.
            dstRect.set(-radius, -radius, radius, radius);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        paint.setColor(getResources().getColor(R.color.gray));
        paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.0));
        paint.setStyle(Paint.Style.STROKE);
        // The ring is inset by half the stroke width, so the whole stroke lies inside radius.
        canvas.drawCircle(0, 0, radius - paint.getStrokeWidth() / 2.0f, paint);

        // Positive canvas degrees turn clockwise on screen, so negating the angle turns the arrow
        // counter-clockwise by angle degrees.
        canvas.rotate((float)-angle);

        arrowPath.rewind();

        // The arrow's ends sit on a circle of radius x, at plus and minus arrowAngle/2 from
        // straight up. With size 200, x = 55 + 5.625 = 60.625, and arrowAngle 70 gives arrowX ≈
        // 34.8 and arrowY ≈ -49.7.
        float x = radius + arrowOffset;
        float arrowX = (float)(x * Math.sin(Math.toRadians((double)arrowAngle / 2.0)));
        float arrowY = (float)(-x * Math.cos(Math.toRadians((double)arrowAngle / 2.0)));

        arrowPath.moveTo(arrowX, arrowY);
        arrowPath.arcToPoint(-arrowX, arrowY, x, true);
        // The two cornerRadius arcs meet at (0, arrowY - notchDepth), notchDepth further out from
        // the centre than the arrow's ends; with size 200 that point is at y ≈ -83.5.
        arrowPath.arcToPoint(0, arrowY - notchDepth, cornerRadius, false);
        arrowPath.arcToPoint(arrowX, arrowY, cornerRadius, false);
        arrowPath.close();

        paint.setColor(arrowColor);
        paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 0.0));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Uses the smaller of the two spec sizes and ignores the modes, so the view is square.
        if(measuredHeight < measuredWidth) {
            width = height = measuredHeight;

        } else {
            width = height = measuredWidth;
        }

        size = width;
        // With size 200: radius = 100*0.55 = 55, notchDepth = (100-55)*0.75 = 33.75, gap =
        // (100-55-33.75)/2 = 5.625, cornerRadius = (int)82.5 = 82.
        radius = (size / 2.0f) * 0.55f;
        notchDepth = ((size / 2.0f) - radius) * 0.75f;
        gap = (float)(size / 2.0f - radius - notchDepth) / 2.0f;
        arrowOffset = gap;
        cornerRadius = (int)(radius * 1.5);

        if(waymark != null) {
            if(bitmap == null) {
                updateBitmap();

            } else if(bitmap.getWidth() < radius * 2.0f || bitmap.getHeight() < radius * 2.0f) {
                updateBitmap();
            }
        }

        setMeasuredDimension(size, size);
    }

    public void setAngle(double angle) {
        this.angle = angle;
        invalidate();
    }

    public void setArrowColor(int color) {
        arrowColor = color;
        invalidate();
    }

    public void setWaymark(Marker waymark) {
        this.waymark = waymark;
        updateBitmap();
        invalidate();
    }

}

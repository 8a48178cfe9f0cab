/*
 * Draws a gauge for one peak's elevation. It has a thin circle with a peak icon, wrapped by a band
 * whose thickness grows with angle. The band is open over a gap at the bottom and filled in the
 * altitude color up to the angle matching the elevation. onMeasure derives innerDiameter and
 * maxRadius from the width, and the geometry helpers read those fields, so drawing before a
 * measure with positive width uses zero sizes. Angles run with 0 pointing down, 90 right, 180 up
 * and 270 left. setPeakAnimated starts a ValueAnimator whose updates set animatedFraction and
 * redraw, so the fill angle and the color grow from zero together.
 */
package eu.branevex.peakfinder.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import geometry.Line;
import geometry.Point3D;
import geometry.SegmentIntersection;
import app.location.DisplayUnits;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Peak;

public class HighestPeakView extends View implements ValueAnimator.AnimatorUpdateListener{
    /**
     * Inner circle diameter as a share of the measured width; the rest of the width holds the band
     * on both sides.
     */
    private float diameterRatio = 0.6F;
    /**
     * Degrees left open at the bottom, centered on angle 0; the band runs from gapAngle/2 to 360 -
     * gapAngle/2, which is 50 to 310 with the default.
     */
    private int gapAngle = 100;
    /**
     * Band thickness at the band's start as a fraction of maxRadius; it grows linearly to the full
     * maxRadius at the end.
     */
    private float minScale = 0.2F;
    private int innerDiameter = 0;

    private float designatorRadius = 0;
    /**
     * Band thickness at the end angle, set in onMeasure so that the band at 270 degrees just fits
     * in the left margin.
     */
    private float maxRadius = 0;

    private int strokeWidth = DisplayUnits.dpToPx(getContext(), 1.0);

    private int animationDuration = 750;
    /**
     * Starts at 1 so a peak set without animation draws at full size.
     */
    private float animatedFraction = 1;
    private Peak peak = null;
    private SegmentIntersection elevationBuffer = new SegmentIntersection();
    private Line trailBuffer = new Line();
    private Line peakBuffer = new Line();
    private Point3D lowerBounds = new Point3D();
    private Point3D upperBounds = new Point3D();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path outerPath = new Path();
    private Path filledPath = new Path();
    private RectF arcBounds = new RectF();

    private ValueAnimator animator;


    public HighestPeakView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAnimator();
    }

    /**
     * Band thickness grows linearly with angle. With the defaults, 50 degrees gives 0.2 *
     * maxRadius, 180 gives 0.2 + 0.8 * 130/260 = 0.6 * maxRadius, and 310 gives the full
     * maxRadius.
     */
    private float radiusAt(double angleDeg){
        return (float)(maxRadius * (minScale + (1 - minScale) * ((angleDeg - gapAngle/2) / (360 - gapAngle))));
    }

    /**
     * Inverse of radiusAt: returns the maxRadius for which radiusAt(angleDeg) equals pixelRadius.
     * For example, 197 px at 270 degrees gives 197 / 0.877, about 224.6.
     */
    private float scaleForRadius(double pixelRadius, double angleDeg) {
        return (float)(pixelRadius / (minScale + (1 - minScale) * ((angleDeg - gapAngle/2) / (360 - gapAngle))));
    }

    /**
     * Distance from the inner circle's center to the band's outer edge, in the canvas translated
     * to that center.
     */
    private float outerRadiusAt(double angleDeg){
        return innerDiameter/2F + radiusAt(angleDeg);
    }

    private float angularOffsetAt(double angleDeg){
        return (float)(Math.toDegrees(Math.asin(getDesignatorRadiusDerivativeValue() / outerRadiusAt(angleDeg))));
    }

    /**
     * Sine for x and cosine for y put angle 0 straight below the center on the y-down canvas and
     * angle 90 to the right.
     */
    private float xAt(double angleDeg){
        return (float)(outerRadiusAt(angleDeg) * Math.sin(Math.toRadians(angleDeg)));
    }

    private float yAt(double angleDeg){
        return (float)(outerRadiusAt(angleDeg) * Math.cos(Math.toRadians(angleDeg)));
    }

    private void initAnimator(){
        animator = ValueAnimator.ofFloat(0, 1);
        // In the layout editor a random elevation up to 8848 gives a visible preview. The animator
        // created here has no listener until setPeakAnimated or setValueAnimator attaches one.
        if (isInEditMode()) {
            peak =  new Peak();
            peak.ele = 8848 * Math.random();
        }
    }

    /**
     * Rate at which radiusAt grows in pixels per degree, maxRadius * 0.8 / 260 with the defaults.
     */
    private float getDesignatorRadiusDerivativeValue(){
        return (float)(maxRadius * (1 - minScale) * (1.0/(360 - gapAngle)));
    }

    private int getInnerCircleBottom(){
        return (int) (strokeWidth / 2.0 + radiusAt(180) + innerDiameter);
    }

    private int getInnerCircleCenterX(){
        return getInnerCircleLeft() + innerDiameter/2;
    }

    private int getInnerCircleCenterY(){
        return getInnerCircleTop() + innerDiameter/2;
    }

    /**
     * The band is thickest on the left at 270 degrees, so the circle is pushed right by that
     * thickness plus half the stroke, keeping the stroke inside the view.
     */
    private int getInnerCircleLeft(){
        return (int) (strokeWidth / 2.0 + radiusAt(270));
    }

    private int getInnerCircleRight(){
        return (int) (strokeWidth / 2.0 + radiusAt(270) + innerDiameter);
    }

    /**
     * At the top, at 180 degrees, the band is radiusAt(180) thick, so the circle starts that far
     * down.
     */
    private int getInnerCircleTop(){
        return (int) (strokeWidth / 2.0 + radiusAt(180));
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public Peak getPeak(){
        return peak;
    }

    public double getPeakElevation(){
        // No peak counts as zero elevation, which leaves the fill undrawn.
        return peak == null? 0: peak.ele;
    }

    public ValueAnimator getValueAnimator(){
        return animator;
    }

    public void setPeakAnimated(Peak peak, boolean animate){
        this.peak = peak;
        // A running animation is cancelled first so its updates stop overwriting animatedFraction
        // for the new peak.
        if (animator != null && animator.isRunning()){
            animator.cancel();
        }
        if (animate){
            if (animator == null){
                animator = ValueAnimator.ofFloat(0, 1);
            } else {
                animator.setFloatValues(0, 1);
            }
            animator.setInterpolator(new DecelerateInterpolator());
            // Removing before adding keeps this view registered once, however often a peak is set.
            animator.removeUpdateListener(this);
            animator.addUpdateListener(this);
            animator.setDuration(animationDuration);
            animator.start();
        } else {
            // Without animation, fraction 1 shows the final state on the next draw.
            animatedFraction = 1;
            invalidate();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Decelerated fraction from 0 to 1; onDraw scales both the fill angle and the color's
        // elevation by it.
        animatedFraction = animation.getAnimatedFraction();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean darkMode = MainActivity.isDarkMode(getContext());
        // The color follows the animated elevation, so it moves through the altitude colors while
        // the fill grows.
        int peakColor = MainActivity.getAltitudeColor(getContext(), (int) (getPeakElevation() * animatedFraction));
        paint.setColor(darkMode? getResources().getColor(R.color.blackLt): getResources().getColor(R.color.grayLtr));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(getInnerCircleCenterX(), getInnerCircleCenterY(), innerDiameter/2F, paint);

        // icon drawing
        Drawable peakDrawable = null;
        if (!isInEditMode()) {
            peakDrawable = MainActivity.loadDrawableWithMutate(getContext(), R.drawable.peak_ico, true);
        }
        if (peakDrawable != null) {
            peakDrawable.setColorFilter(peakColor, PorterDuff.Mode.SRC_ATOP);
            double aspectRatio = (double) peakDrawable.getIntrinsicWidth() / peakDrawable.getIntrinsicHeight();
            int scaledWidth = (int) (innerDiameter * 0.9);
            int iconWidth = (int) DisplayUnits.widthFromAspect(aspectRatio, scaledWidth/2.0);
            int iconHeight = (int) (iconWidth / aspectRatio);
            // Centered horizontally in the inner circle; iconTop is centered too and then raised
            // by a tenth of the inner diameter.
            int iconLeft = getInnerCircleLeft() + (innerDiameter - iconWidth)/2;
            int iconTop = (int) (getInnerCircleTop() + (innerDiameter - iconHeight)/2
                    - innerDiameter * 0.1
            );
            peakDrawable.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
            peakDrawable.draw(canvas);
        }

        // From here on, coordinates are relative to the inner circle's center, which xAt and yAt
        // assume.
        canvas.translate(getInnerCircleCenterX(), getInnerCircleCenterY());

        // Maps 0 to 8848 m onto 50 to 310 degrees, then scales by animatedFraction with the offset
        // included. Example: 4424 m gives 130 + 50 = 180, the top. At fraction 0.2 that is 36,
        // below the band start, so no segment matches and no fill is drawn yet. At fraction 1,
        // elevations above 8848 give angles beyond 310, which also match no segment.
        float angle = (float) (getPeakElevation() * (360 - gapAngle) / 8848.0 + gapAngle / 2.0) * animatedFraction;

        outerPath.rewind();
        arcBounds.set(-innerDiameter/2F, -innerDiameter/2F, innerDiameter/2F, innerDiameter/2F);
        // Android arc angles start at 3 o'clock and turn clockwise, so arc angle a is this view's
        // angle 90 - a. Starting at 140 and sweeping 260 traces the inner circle from 310 over the
        // top down to 50.
        outerPath.arcTo(arcBounds, 90+ gapAngle/2F, 360- gapAngle);

        filledPath.rewind();
        arcBounds.set(-innerDiameter/2F, -innerDiameter/2F, innerDiameter/2F, innerDiameter/2F);
        // Starts at the elevation angle, arc angle 90 - angle, and sweeps back to 50, so the
        // fill's inner edge ends where its outward line begins. For 180 degrees this starts at the
        // top and sweeps 130.
        filledPath.arcTo(arcBounds, 90 - angle, angle - gapAngle/2F);

        int divider = 10;
        // Ten segments of 26 degrees each with the default gap.
        double angleStep = (360 - gapAngle)/(double) divider;
        boolean done = false;
        for (int i = 1; i <= divider; i++) {
            double startAngle = gapAngle/2.0 + ((i - 1) * angleStep);
            double endAngle = gapAngle/2.0 + (i) * angleStep;
            // Adding 720 before halving and taking mod 360 gives the midpoint within 0 to 360. For
            // 50 and 76, 846 / 2 = 423, and 423 % 360 = 63.
            double avgAngle = (startAngle + endAngle + 360*2)/2.0%360;
            float startX = xAt(startAngle);
            float startY = yAt(startAngle);
            float endX = xAt(endAngle);
            float endY = yAt(endAngle);
            // control point slightly outside the shape gives each segment its bulge
            double controlRadius = (float) (outerRadiusAt(avgAngle) * 1.025);
            float circleX = (float)(controlRadius * Math.sin(Math.toRadians(avgAngle)));
            float circleY = (float)(controlRadius * Math.cos(Math.toRadians(avgAngle)));

            if (i == 1){
                // first item, add line originating from well defined point
                // equivalent to everything with zero elevation: just a simple line, no arc
                outerPath.lineTo(
                        startX,
                        startY);
                filledPath.lineTo(
                        startX,
                        startY);
            }

            outerPath.quadTo(
                    circleX,
                    circleY,
                    endX,
                    endY);

            // The first segment containing the angle ends the fill. An angle on a boundary is
            // caught by the lower segment, so 180 ends segment 5, which spans 154 to 180.
            if (angle >= startAngle && angle <= endAngle && !done){

                float peakX = xAt(angle);
                float peakY = yAt(angle);
                // The control point sits over the middle of the partial segment, so the shortened
                // curve bulges like the full ones.
                double middleAngle = (startAngle + angle + 360*2)/2.0%360;
                double middleRadius = (float)(outerRadiusAt(middleAngle) * 1.025);
                float middleX = (float)(middleRadius * Math.sin(Math.toRadians(middleAngle)));
                float middleY = (float)(middleRadius * Math.cos(Math.toRadians(middleAngle)));
                filledPath.quadTo(
                        middleX,
                        middleY,
                        peakX,
                        peakY);
                // Closing draws a straight edge from the fill's outer tip back to the arc start on
                // the inner circle at the same angle.
                filledPath.close();
                done = true;
            } else {
                // Segments past the elevation are added only to the outer outline.
                if (!done) {
                    filledPath.quadTo(
                            circleX,
                            circleY,
                            endX,
                            endY);
                }
            }
        }
        // Closes from 310 on the band's outer edge back to the inner circle's arc start.
        outerPath.close();

        paint.setColor(getResources().getColor(darkMode? R.color.blackLt: R.color.grayLtr));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(outerPath, paint);
        // done is false when the angle matched no segment, and then the fill is not drawn.
        if (getPeakElevation() > 0 && done) {
            paint.setColor(peakColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(filledPath, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams params = getLayoutParams();

        int measuredWidth = parentWidth;
        int measuredHeight = parentHeight;

        // Only MATCH_PARENT and a fixed size are honored; WRAP_CONTENT gives 0, and a zero width
        // skips all the geometry below.
        if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            measuredWidth = parentWidth;
        } else if (params.width > 0) {
            measuredWidth = params.width;
        } else {
            measuredWidth = 0;
        }

        if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            measuredHeight =  parentHeight;
        } else if (params.height > 0) {
            measuredHeight = params.height;
        } else {
            measuredHeight = 0;
        }

        if (measuredWidth > 0) {
            // Example: width 1000 gives innerDiameter 600 and 200 px on each side. Less the
            // stroke, that margin sets maxRadius through the band thickness at 270 degrees.
            innerDiameter = (int)(measuredWidth * diameterRatio);
            int availableSpace = measuredWidth - innerDiameter;
            double maxRadius = availableSpace/2.0 - strokeWidth;
            this.maxRadius = scaleForRadius(maxRadius, 270);
            designatorRadius = minScale * this.maxRadius;

            // the height has to cover the part of the shape reaching below the circle center
            int diameterLeft = (int) ((innerDiameter/2.0 + radiusAt(gapAngle/2.0)) * Math.cos(Math.toRadians(gapAngle/2.0)));
            int diameterRight = (int) ((innerDiameter/2.0 + radiusAt(360.0 - gapAngle/2.0)) * Math.cos(Math.toRadians(360.0 - gapAngle/2.0)));
            int diameterBottom = (int) (innerDiameter/2.0);
            int diameterAdded = Math.max(diameterLeft, Math.max(diameterBottom, diameterRight));
            // Height runs from the band's top at 180 degrees down to the center, then on to the
            // lowest reach below it.
            measuredHeight = (int) (innerDiameter/2 + radiusAt(180) + diameterAdded);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setPeak(Peak peak){
        setPeakAnimated(peak, false);
    }

    /**
     * Remove then add keeps a single registration on the supplied animator, which must not be
     * null.
     */
    public void setValueAnimator(ValueAnimator animator){
        this.animator = animator;
        animator.removeUpdateListener(this);
        animator.addUpdateListener(this);
    }
}

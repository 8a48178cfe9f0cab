/*
 * Draws a small trail elevation profile, plotting elevation against distance along the path as a
 * stroked line and then as a filled area down to the bottom edge. onDraw makes two passes over the
 * points: the first finds the elevation range and the total distance, and the second maps each
 * point into view coordinates. Horizontal positions are rounded to steps of distanceScale times
 * the width, and only the first point in each step is drawn.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.model.LatLngPath;
import eu.branevex.peakfinder.model.TrailPoint;
import eu.branevex.peakfinder.util.DensityUtils;
import c.d.b.d_2;

public class TrailElevationProfileMini extends View {
    private LatLngPath  profile         = new LatLngPath();
    /**
     * This is the fraction of the width per horizontal step; the default of about 1/150 gives at
     * most 151 distinct x positions, steps 0 to 150.
     */
    private float       distanceScale   = 0.006666667f;
    private Path        profilePath     = new Path();
    private Paint       paint           = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LatLngPath getPath() {
        return profile;
    }

    public TrailElevationProfileMini(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrArray = getContext().obtainStyledAttributes(
            attrs,
            StyleAttrs.TRAIL_ELEVATION_PROFILE_MINI
        );

        // Reads index 0 of StyleAttrs.TRAIL_ELEVATION_PROFILE_MINI, and the default stays when it
        // is unset.
        distanceScale = attrArray.getFloat(0, distanceScale);

        attrArray.recycle();
        loadPreviewData();
    }

    private void loadPreviewData() {
        // Sample data is loaded only in the layout editor, so previews show a curve.
        if (isInEditMode()) {
            profile = LatLngPath.createSample(10000);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty profile draws nothing.
        if (profile.size() == 0) {
            return;
        }

        final int w = getWidth();
        final int h = getHeight();
        int lastX = 0;
        int minElevVal = 999999;
        int maxElevVal = -999999;
        double totalDistVal = 0;
        double  dist = 0;

        for (int i = 0; i < profile.size(); i++) {
            TrailPoint pt   = profile.get(i);
            double  value   = pt.elevation;

            // The extremes are stored truncated to whole units.
            if (value < minElevVal) { minElevVal = (int) value; }
            if (value > maxElevVal) { maxElevVal = (int) value; }

            if (i > 0) {
                totalDistVal += DensityUtils.GeoUtils.distance(profile.get(i - 1), pt);
            }
        }

        profilePath.reset();

        for (int i = 0; i < profile.size(); i++) {
            TrailPoint  pt      = profile.get(i);

            if (i > 0) {
                dist += DensityUtils.GeoUtils.distance(profile.get(i - 1), pt);
            }

            // The fraction of total distance is rounded to a whole step and turned back into
            // pixels. With the default scale and w = 300, a point halfway along gives step 75 and
            // x = 75 * 0.006666667 * 300 = 150.
            int     scaledPos   = (int) Math.round((dist / totalDistVal) / distanceScale);
            // Scaling puts the lowest elevation at the bottom (y = h) and the highest at the top
            // (y = 0).
            int     value       = (int) ((pt.elevation - minElevVal) * h / (maxElevVal - minElevVal));
            int     x           = (int) (scaledPos * (distanceScale * w));
            int     y           = h - value;

            if (i == 0) {
                profilePath.moveTo(x, y);
                lastX   = x;
            } else {
                // A point in the same step as the last drawn point is dropped.
                if (x != lastX) {
                    profilePath.lineTo(x, y);

                    lastX   = x;
                }
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 2));
        canvas.drawPath(profilePath, paint);

        // Running the path to the bottom corners and closing it turns the line into the area
        // beneath it for the fill.
        profilePath.lineTo(w, h);
        profilePath.lineTo(0, h);
        profilePath.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(d_2.d(getResources().getColor(R.color.colorPrimary), 75));
        canvas.drawPath(profilePath, paint);
    }

    /**
     * This replaces the profile, which is drawn on the view's next redraw.
     */
    public void setPath(LatLngPath path) {
        this.profile = path;
    }
}

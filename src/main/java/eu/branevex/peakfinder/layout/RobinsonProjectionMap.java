/*
 * Draws a world map in the Robinson projection. A table of rows at 5-degree steps is interpolated
 * to turn latitude and longitude into offsets from the view centre, scaled so that longitude ±180
 * at the equator reaches the side edges and the poles reach the top and bottom. The static layers
 * (the oval outline with its fill, and the land masses with their holes erased) are rendered into
 * an offscreen bitmap whenever a changed layout or the finished continent load calls rebuildCache.
 * onDraw only copies that bitmap and paints markers on top, so adding or clearing markers never
 * rebuilds the cache. The view stays GONE from construction until the background load delivers the
 * continent shapes.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.ContinentPolygons;
import eu.branevex.peakfinder.model.LatLngPolygon;
import eu.branevex.peakfinder.model.NamedList;
import eu.branevex.peakfinder.model.PeakCollection;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * RobinsonProjectionMap - A Robinson Projection Map
 *
 * Draws the map outline and land masses.
 * Offers markers that can be placed with addMarker() and removed with clearMarkers().
 */
public class RobinsonProjectionMap extends View {

    /**
     * Rows of {X length factor, Y distance factor}, one per 5 degrees of latitude, from 0 at index
     * 0 to 90 at index 18. init fills them and only lookupRow reads them.
     */
    private ArrayList<double[]> robinsonTable = new ArrayList();
    /**
     * Starts empty, so a cache built before loading holds only the outline; the load callback
     * replaces it.
     */
    private ContinentPolygons shapes = new ContinentPolygons();

    /**
     * Holds the outline, sea fill and land. It is null until the view first has a nonzero size,
     * and each rebuild creates a new one at the full view size.
     */
    private Bitmap cachedBitmap = null;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint landPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused paths, reset before each ring is built.
     */
    private Path outlinePath = new Path();
    private Path shapePath = new Path();

    /**
     * Kept so the continent load can be cancelled when the view leaves the window.
     */
    private ContinentPolygons.ContinentsLoadTask loadTask = null;
    /**
     * Stored as latitude/longitude and projected again on every draw, so markers follow size
     * changes without a cache rebuild.
     */
    private ArrayList<LatLng> markers = new ArrayList<>();

    public RobinsonProjectionMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Duplicates are kept and simply drawn over each other.
     */
    public void addMarker(LatLng latLng) {
        markers.add(latLng);
        invalidate();
    }
    public void clearMarkers() {
        markers.clear();
        invalidate();
    }
    public int getMarkerCount() {
        return markers.size();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a continent load still pending once the view is detached.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Before the first rebuild there is no bitmap, so only the markers are painted.
        if (cachedBitmap != null) {
            canvas.drawBitmap(cachedBitmap, 0, 0, null);
        }
        canvas.save();
        {
            canvas.translate(w / 2f, h / 2f); // origin is now the middle of screen

            // Each marker is a 4 dp circle, filled translucently and then outlined, centred on its
            // projected offset from the translated origin.
            for (LatLng latLng : markers) {
                float[] point = projectLatLng(latLng);
                float newX = point[0];
                float newY = point[1];
                canvas.drawCircle(newX, newY, DisplayUtils.dpToPx(getContext(), 4), markerFillPaint);
                canvas.drawCircle(newX, newY, DisplayUtils.dpToPx(getContext(), 4), markerStrokePaint);
            }
        }
        // Undoes the centre translation for any later drawing on this canvas.
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float w = getWidth();
        float h = getHeight();

        // Only a real change of size or position rebuilds the bitmap; same-size relayouts reuse
        // it.
        if (changed) {
            rebuildCache();
        }
    }

    /**
     * Renders into a new bitmap, drawing relative to the centre just as project() returns offsets.
     * A zero width or height leaves the old cache in place. This is the case while the view is
     * still GONE after init, and the next changed layout then builds it.
     */
    private void rebuildCache() {
        int w = getWidth();
        int h = getHeight();
        if ( (w != 0) && (h != 0) ) {

            // Erases pixels to transparent; used to cut hole rings out of land that is already
            // drawn.
            Paint shapeClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shapeClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            cachedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(cachedBitmap);
            c.save();
            {
                c.translate(w/2f, h/2f); // origin is now the middle of screen
                // Half of this stroke width is kept inside every edge, so the outline stroke is
                // not cut off by the bitmap border.
                float outlineWidth = outlinePaint.getStrokeWidth();

                // build the Robinson Outline Path
                outlinePath.reset();
                // Left edge at longitude -180, one vertex per degree. It runs from the south pole
                // (bottom, since southern latitudes project to positive y) up to the north pole.
                for (int lat=-90; lat<=90; lat++) {
                    float[] planeCoordinate = project(lat, -180);
                    float newX = planeCoordinate[0];
                    float newY = planeCoordinate[1];
                    // Clamps into the bitmap less half the stroke. For example, longitude -180 at
                    // the equator projects to -w/2, which with a 3 px stroke becomes -w/2 + 1.5.
                    if (newX < (-w/2f +outlineWidth/2f)) { newX = -w/2f +outlineWidth/2f; }
                    if (newX > (w/2f) -outlineWidth/2f) {newX = (w/2f) -outlineWidth/2f;}
                    if (newY < (-h/2f+outlineWidth/2f)) {newY = -h/2f+outlineWidth/2f;}
                    if (newY > (h/2f) -outlineWidth/2f) {newY = (h/2f) -outlineWidth/2f;}
                    if (lat == -90) {
                        outlinePath.moveTo(newX, newY);
                    }
                    else {
                        outlinePath.lineTo(newX, newY);
                    }
                }
                // Right edge at longitude +180, running from north back to south, so both edges
                // form one closed oval.
                for (int lat=90; lat>=-90; lat--) {
                    float[] planeCoordinate = project(lat, 180);
                    float newX = planeCoordinate[0];
                    float newY = planeCoordinate[1];
                    if (newX < (-w/2f +outlineWidth/2f)) { newX = -w/2f +outlineWidth/2f; }
                    if (newX > (w/2f) -outlineWidth/2f) {newX = (w/2f) -outlineWidth/2f;}
                    if (newY < (-h/2f+outlineWidth/2f)) {newY = -h/2f+outlineWidth/2f;}
                    if (newY > (h/2f) -outlineWidth/2f) {newY = (h/2f) -outlineWidth/2f;}
                    outlinePath.lineTo(newX, newY);
                }
                outlinePath.close();
                // The stroke is drawn first and the fill on top of it, so the fill covers the
                // inner half of the stroke.
                c.drawPath(outlinePath, outlinePaint);
                c.drawPath(outlinePath, fillPaint);





                // Each PeakCollection is one land mass. Its outline is the outer ring, and its
                // holes are cut out of it afterwards.
                Iterator<NamedList> j = shapes.iterator();
                // Shapes are grouped in named lists, and every polygon of every list is drawn the
                // same way.
                while (j.hasNext()) {
                    Iterator<PeakCollection> k = j.next().iterator();
                    while (k.hasNext()) {
                        PeakCollection shape = k.next();

                        shapePath.reset();
                        // The bounds start inverted so that the first point sets all four of them.
                        int i = -1;
                        double minLatLon = 90;
                        double maxLatLon = -90;
                        double minLonLon = 180;
                        double maxLonLon = -180;
                        Iterator<LatLng> outlinePoints = shape.outline.iterator();
                        while (outlinePoints.hasNext()) {
                            LatLng latLng = outlinePoints.next();
                            i++;
                            double lat = latLng.latitude;
                            double lon = latLng.longitude;
                            // Points within 2 degrees of the date line are moved to the opposite
                            // edge: longitude 179 becomes -180 and -179 becomes 180. The bounds
                            // are taken after this move.
                            if (lon > 178) {
                                lon = -180;
                            }
                            if (lon < -178) {
                                lon = 180;
                            }
                            if (lon < minLonLon) {
                                minLonLon = lon;
                            }
                            if (lon > maxLonLon) {
                                maxLonLon = lon;
                            }
                            if (lat < minLatLon) {
                                minLatLon = lat;
                            }
                            if (lat > maxLatLon) {
                                maxLatLon = lat;
                            }

                            // Projects the adjusted longitude, whereas the hole rings below
                            // project their raw coordinates.
                            float[] pair = project(lat, lon);
                            float x = pair[0];
                            float y = pair[1];

                            if (i == 0) {
                                // starting point
                                shapePath.moveTo(x, y);
                            } else {
                                // middle or end-point
                                int numberOfPoints = shape.outline.size();

                                int indexOfFirstPointAfterFinal = numberOfPoints - 1;

                                // The ring closes on the point at index size - 1. An outline with
                                // a single point is never closed.
                                if (i == indexOfFirstPointAfterFinal) {
                                    shapePath.lineTo(x, y); // add last point for outline
                                    shapePath.close(); // close last point to first point by joining a line for outline and filling
                                } else {
                                    shapePath.lineTo(x, y);
                                }
                            }
                        }
                        // skip shapes that wrap around the date line in the north
                        if ( !((Math.abs(minLonLon-maxLonLon) > 180) && ( ((minLatLon+maxLatLon)/2d) > 20) ) ) {
                            // Not drawn when the longitude span exceeds 180 and the latitude
                            // midpoint is above 20. For example, a ring spanning -180 to 170
                            // between 60 and 80 north has span 350 and midpoint 70, so it is
                            // skipped, although its holes are still erased.
                            c.drawPath(shapePath, landPaint);
                        }
                        // Holes are erased after their land is drawn; in the other order the land
                        // would be painted back over them. The clear paint also removes the sea
                        // fill underneath, leaving transparent pixels.
                        Iterator<LatLngPolygon> holesIterator = shape.holes.iterator();
                        while (holesIterator.hasNext()) {
                            ArrayList<LatLng> hole = holesIterator.next();

                            shapePath.reset();
                            i = -1;
                            Iterator<LatLng> holeIterator = hole.iterator();
                            while (holeIterator.hasNext()) {
                                LatLng latLng = holeIterator.next();
                                i++;
                                float[] pair = projectLatLng(latLng);
                                float x = pair[0];
                                float y = pair[1];
                                if (i == 0) {
                                    // starting point
                                    shapePath.moveTo(x, y);
                                } else {
                                    // middle or end-point
                                    int numberOfPoints = hole.size();
                                    int indexOfFinalPoint = numberOfPoints - 1;
                                    if (i == indexOfFinalPoint) {
                                        shapePath.lineTo(x, y); // add last point for outline
                                        shapePath.close(); // close last point to first point by joining a line for outline and filling
                                    } else {
                                        shapePath.lineTo(x, y);
                                    }
                                }
                            }
                            c.drawPath(shapePath, shapeClearPaint);
                        }
                    }
                }
            }
            // Drops the centre translation; the local canvas is not used after this.
            c.restore();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Keeps height at 0.5072 × width. A fixed or match_parent width sets the height, so 1000
        // px wide gives 507 px. Otherwise a fixed or match_parent height sets the width, so 507 px
        // gives 999 px. If both are wrap_content, the spec sizes are used unchanged.
        if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT || layoutParams.width > 0) {
            // given width
            // wrap height
            h = (int) (w * .2536 * 2);
        } else if (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT || layoutParams.height > 0) {
            // given height
            // wrap width
            w = (int) (h / .5072);
        }

        setMeasuredDimension(w, h);
        // Passes the chosen size as exact specs, so the base class records the same dimensions.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        );
    }


    /**
     * Turns plane coordinates in -1..1 into pixel offsets from the centre using half the width and
     * height. Because the result depends on the current size, the cache must be rebuilt after a
     * resize.
     */
    private float[] project(double latitude, double longitude) {
        double[] planeCoordinate = projectToPlane(latitude, longitude);
        float x = (float) (getWidth() * planeCoordinate[0] / 2);
        float y = (float) (getHeight() * planeCoordinate[1] / 2);
        return new float[]{x, y};
    }
    private float[] projectLatLng(LatLng latLng) {
        return project(latLng.latitude, latLng.longitude);
    }

    // Constants for the Robinson projection formula
    double earthRadius = 6371000; // in meters
    double centralMeridian = 0.0;
    private double getXMax() {
        return earthRadius * 0.8487 * 1 * (Math.toRadians(180) - centralMeridian);
    }
    private double getYMax() {
        return (double) 1.3523 * earthRadius * 1;
    }
    /**
     * Interpolates between the two 5-degree rows around |latitude|, and negates Y for positive
     * latitudes so north lands at negative (upward) canvas y. Example: 42.5 sits halfway between
     * the 40 and 45 rows, giving X = 0.9216 - 0.5 × 0.0254 = 0.9089 and Y = -(0.4958 + 0.5 ×
     * 0.0613) ≈ -0.5265. A magnitude above 90 matches no pair and gets row 0.
     */
    private double[] lookupRow(double latitude) {
        // Linearly interpolate between table values
        boolean isNegative = (latitude>0)?true:false;
        latitude = Math.abs(latitude);
        for (int i=1; i<robinsonTable.size(); i++) {
            double ith_previous = (i-1) * 5;
            double ith = (i) * 5;
            // A latitude exactly on a boundary matches the lower pair first with fraction 1, so it
            // yields that row exactly.
            if ((latitude >= ith_previous) && (latitude <= ith)) {
                double[] previousRow = robinsonTable.get(i - 1);
                double[] ithRow = robinsonTable.get(i);
                double between = (latitude - ith_previous)/(ith - ith_previous);
                double returnX = previousRow[0] - ( between * (previousRow[0] - ithRow[0]));
                double returnY = previousRow[1] + ( between * (ithRow[1] - previousRow[1]));
                returnY = (isNegative)?-returnY:returnY;
                return new double[]{returnX,returnY};
            }
        }
        return robinsonTable.get(0);
    }
    /**
     * Applies the Robinson scale factors and divides by their values at longitude 180 and Y = 1,
     * so the radius cancels. With central meridian 0 the result is X·λ/π across and Y down. For
     * example, longitude 90 at the equator gives 0.5, which project() turns into w/4 right of
     * centre.
     */
    private double[] projectToPlane(double latitude, double longitude) {
        double[] coordinate = lookupRow(latitude);
        double X = coordinate[0];
        double Y = coordinate[1];

        double φ = Math.toRadians(latitude);
        double λ = Math.toRadians(longitude);

        centralMeridian = Math.toRadians(centralMeridian);
        double φ0 = centralMeridian;

        double x = 0.8487 * earthRadius * X * (λ - φ0);
        double y = 1.3523 * earthRadius * Y;

        // Normalize the coordinates to the map's extent (center is (0,0))
        double normalizedX = x/getXMax();
        double normalizedY = y/getYMax();

        return new double[]{normalizedX, normalizedY};
    }

    /**
     * Loads the table and the theme-dependent paints, then hides the view and starts the continent
     * load. Its callback swaps in the shapes, rebuilds the cache and shows the view.
     */
    private void init() {
        robinsonTable.add(new double[]{1.0000, 0.0000});
        robinsonTable.add(new double[]{0.9986, 0.0620});
        robinsonTable.add(new double[]{0.9954, 0.1240});
        robinsonTable.add(new double[]{0.9900, 0.1860});
        robinsonTable.add(new double[]{0.9822, 0.2480});
        robinsonTable.add(new double[]{0.9730, 0.3100});
        robinsonTable.add(new double[]{0.9600, 0.3720});
        robinsonTable.add(new double[]{0.9427, 0.4340});
        robinsonTable.add(new double[]{0.9216, 0.4958});
        robinsonTable.add(new double[]{0.8962, 0.5571});
        robinsonTable.add(new double[]{0.8679, 0.6176});
        robinsonTable.add(new double[]{0.8350, 0.6769});
        robinsonTable.add(new double[]{0.7986, 0.7346});
        robinsonTable.add(new double[]{0.7597, 0.7903});
        robinsonTable.add(new double[]{0.7186, 0.8435});
        robinsonTable.add(new double[]{0.6732, 0.8936});
        robinsonTable.add(new double[]{0.6213, 0.9394});
        robinsonTable.add(new double[]{0.5722, 0.9761});
        robinsonTable.add(new double[]{0.5322, 1.0000});

        boolean isDarkMode = MainActivity.isDarkMode(this.getContext());

        fillPaint.setColor(getResources().getColor(isDarkMode ? R.color.blackLt : R.color.grayLtr));
        fillPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setColor(isDarkMode ? getResources().getColor(R.color.blackLtr) : getResources().getColor(R.color.gray));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));

        gridPaint.setColor(isDarkMode ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.grayDk));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));

        if (isDarkMode) {
            landPaint.setColor(getResources().getColor(R.color.white));
        }
        else {
            landPaint.setColor(getResources().getColor(R.color.gray));
        }
        landPaint.setStyle(Paint.Style.FILL);
        // The alpha is set after the colour because setColor replaces the alpha as well.
        landPaint.setAlpha(140);


        markerFillPaint.setColor(getResources().getColor(isDarkMode ? R.color.black : R.color.colorPrimary));
        markerFillPaint.setStyle(Paint.Style.FILL);
        markerFillPaint.setAlpha(120);

        markerStrokePaint.setColor(isDarkMode ? getResources().getColor(R.color.white) : Color.WHITE);
        markerStrokePaint.setStyle(Paint.Style.STROKE);
        markerStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));

        if (loadTask != null) {
            loadTask.cancel(true); // stop loading land...
        }
        // The view stays GONE until the callback below makes it visible.
        setVisibility(View.GONE);
        loadTask = new ContinentPolygons.ContinentsLoadTask(getContext(), new ContinentPolygons.ContinentsLoadTask.ContinentsCallback() {
            @Override
            public void onContinentsLoaded(ContinentPolygons landMasses) {
                shapes = landMasses;
                // The size can still be zero here because the view was GONE. In that case
                // rebuildCache does nothing and the next changed layout builds the cache.
                rebuildCache();
                invalidate();
                setVisibility(View.VISIBLE);
            }
        });
        loadTask.execute();
    }
}

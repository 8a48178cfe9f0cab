/*
 * Draws a world map in the Robinson projection, with region shapes loaded in the background and
 * point markers drawn on top. A latitude goes through a 5-degree lookup table with linear
 * interpolation in interpolateTable. project scales the result into the range -1..1, and
 * projectToScreen stretches it to half the view size around the view's centre. Drawing the static
 * map is costly, so rebuildBitmap paints the outline and regions once into bitmapCache when the
 * layout changes or data arrives. onDraw only draws that bitmap and adds the markers, and the view
 * stays GONE until the loader delivers the regions.
 */
package eu.branevex.peakfinder.layouts;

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

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.MapData;
import eu.branevex.peakfinder.model.Region;
import eu.branevex.peakfinder.model.Ring;
import eu.branevex.peakfinder.model.Shape;
import eu.branevex.peakfinder.util.DensityUtils;

import java.util.ArrayList;

public class RobinsonProjectionMap extends View {

    /**
     * Each row holds the Robinson {parallel length, distance from equator} pair, one row per 5
     * degrees from 0 to 90, so row i stands for latitude i*5.
     */
    private ArrayList<double[]> table          = new ArrayList<>();
    private MapData             regions        = new MapData();
    /**
     * Stays null until the view has a non-zero size and rebuildBitmap has run; until then onDraw
     * shows only the markers.
     */
    private Bitmap              bitmapCache    = null;
    private Paint               outlinePaint   = new Paint();
    private Paint               fillPaint      = new Paint();
    private Paint               borderPaint    = new Paint();
    private Paint               regionPaint    = new Paint();
    private Paint               markerFillPaint    = new Paint();
    private Paint               markerStrokePaint    = new Paint();
    /**
     * outlinePath and regionPath are reused by every rebuild and reset before each new outline or
     * shape, so no Path is allocated per shape.
     */
    private Path                outlinePath    = new Path();
    private Path                regionPath     = new Path();
    /**
     * Kept so the load started in initialize can be cancelled when the view is detached.
     */
    private MapData.MapLoader loadTask       = null;
    /**
     * Markers are not part of bitmapCache, so adding or clearing one needs only a redraw, not a
     * rebuild.
     */
    private ArrayList<LatLng>   markers      = new ArrayList<>();

    // Projection constants
    double earthRadius      = 6371000;
    double centralMeridian  = 0;

    public RobinsonProjectionMap(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public void addMarker(LatLng pos) {
        markers.add(pos);

        invalidate();
    }

    public void clearMarkers() {
        markers.clear();

        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the background load started in initialize once the view leaves the window.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // This is skipped while no bitmap has been built yet; the markers still draw.
        if (bitmapCache != null) {
            canvas.drawBitmap(bitmapCache, 0, 0, null);
        }

        canvas.save();
        // Projected coordinates are relative to the map centre, so the origin is moved there, and
        // restore undoes the move afterwards.
        canvas.translate(w / 2f, h / 2f);

        for (LatLng latln : markers) {
            float[] screenPos = toScreenPoint(latln);
            float sx = screenPos[0];
            float sy = screenPos[1];
            // Each marker is a 4 dp circle filled with the translucent primary colour and then
            // outlined in white at the same radius.
            canvas.drawCircle(sx, sy, DensityUtils.dpToPx(getContext(), 4), markerFillPaint);
            canvas.drawCircle(sx, sy, DensityUtils.dpToPx(getContext(), 4), markerStrokePaint);
        }

        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int w = getWidth();
        int h = getHeight();

        // Only a change in bounds needs a new bitmap, because the cache must match the view size.
        if (changed) {
            rebuildBitmap();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w                           = MeasureSpec.getSize(widthMeasureSpec);
        int h                           = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams params   = getLayoutParams();
        // 2 * 0.2536 = 0.5072 is the height-to-width ratio, so a 1000 px wide view gets 507 px of
        // height.
        double  aspectRatio             = 2 * 0.2536;

        // If width is WRAP_CONTENT (or 0) and height is fixed or MATCH_PARENT, width follows
        // height; for example h = 507 gives w = 999. In every other case, except both sides
        // wrapping, height follows width. When both sides wrap, the spec sizes are kept unchanged.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width <= 0) {
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT || params.height > 0) {
                w = (int) (h / aspectRatio);
            }
        } else {
            h = (int) (w * aspectRatio);
        }

        setMeasuredDimension(w, h);

        // Passing EXACTLY specs makes View's own measuring record the same w and h instead of its
        // defaults.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Finds the 5-degree band that holds the absolute latitude and interpolates linearly between
     * the band's two rows. For latitude 7.5 the band is 5..10 with ratio 0.5, giving x = 0.9986 -
     * 0.5*(0.9986-0.9954) = 0.9970 and y = 0.0620 + 0.5*0.0620 = 0.0930. Positive latitudes get a
     * negated y, so northern points land above the centre on a canvas whose y grows downward. A
     * band edge such as 5 is taken by the lower band with ratio 1, and an absolute latitude above
     * 90 falls back to the equator row.
     */
    private double[] interpolateTable(double latitude) {
        double absLat   = Math.abs(latitude);
        boolean isNeg   = (latitude > 0 ? true : false);

        for (int i = 1; i < table.size(); i++) {
            double lower    = (i - 1) * 5;
            double upper    = i * 5;

            if (absLat >= lower && absLat <= upper) {
                double[] x1y1   = table.get(i - 1);
                double[] x1y2   = table.get(i);
                double   ratio  = (absLat - lower) / ((double) upper - (double) lower);

                return new double[] {
                    x1y1[0] - ratio * (x1y1[0] - x1y2[0]),
                    isNeg ? -(x1y1[1] + ratio * (x1y2[1] - x1y1[1])) : (x1y1[1] + ratio * (x1y2[1] - x1y1[1]))
                };
            }
        }

        return table.get(0);
    }

    private double getXMax() {
        return (earthRadius * 0.8487 * 1 * (Math.toRadians(180) - centralMeridian));
    }

    private double getYMax() {
        return (earthRadius * 1.3523 * 1);
    }

    /**
     * Returns normalised coordinates in -1..1. With the central meridian at 0, the earth radius
     * and the 0.8487 and 1.3523 factors appear both here and in getXMax/getYMax and cancel out.
     * That leaves x = xFactor * lon / pi and y = yFactor; for example, longitude 90 on the equator
     * gives x = 1 * (pi/2) / pi = 0.5.
     */
    private double[] project(double latitude, double longitude) {
        double[] xy     = interpolateTable(latitude);
        double x_y      = xy[0];
        double y_x      = xy[1];
        double r        = earthRadius;
        double lat      = Math.toRadians(latitude);
        double lon      = Math.toRadians(longitude);

        centralMeridian = Math.toRadians(centralMeridian);
        return new double[] { ((0.8487 * r * x_y * (lon - centralMeridian)) / getXMax()), (r * 1.3523 * y_x / getYMax()) };
    }

    /**
     * Multiplies by half the view width and height, so x = 1 lands on the right edge; for example,
     * x 0.5 in an 800 px wide view becomes 200 px right of centre.
     */
    private float[] projectToScreen(double lat, double lng) {
        double[] xy     = project(lat, lng);
        float   scaledX = (float) (xy[0] * getWidth() / 2);
        float   scaledY = (float) (xy[1] * getHeight() / 2);

        return new float[] { scaledX, scaledY };
    }

    private void initialize() {
        // Rows must stay in order at 5-degree steps, because interpolateTable derives each row's
        // latitude from its index.
        table.add(new double[] {1.0000, 0.0000});
        table.add(new double[] {0.9986, 0.0620});
        table.add(new double[] {0.9954, 0.1240});
        table.add(new double[] {0.9900, 0.1860});
        table.add(new double[] {0.9822, 0.2480});
        table.add(new double[] {0.9730, 0.3100});
        table.add(new double[] {0.9600, 0.3720});
        table.add(new double[] {0.9427, 0.4340});
        table.add(new double[] {0.9216, 0.4958});
        table.add(new double[] {0.8962, 0.5571});
        table.add(new double[] {0.8679, 0.6176});
        table.add(new double[] {0.8350, 0.6769});
        table.add(new double[] {0.7986, 0.7346});
        table.add(new double[] {0.7597, 0.7903});
        table.add(new double[] {0.7186, 0.8435});
        table.add(new double[] {0.6732, 0.8936});
        table.add(new double[] {0.6213, 0.9394});
        table.add(new double[] {0.5722, 0.9761});
        table.add(new double[] {0.5322, 1.0000});

        outlinePaint.setColor(Color.GRAY);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));

        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(Color.GRAY);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));

        regionPaint.setColor(Color.GRAY);
        regionPaint.setAntiAlias(true);
        regionPaint.setStyle(Paint.Style.FILL);
        regionPaint.setAlpha(140);

        markerFillPaint.setColor(getContext().getResources().getColor(R.color.colorPrimary));
        markerFillPaint.setAntiAlias(true);
        markerFillPaint.setStyle(Paint.Style.FILL);
        markerFillPaint.setAlpha(120);

        markerStrokePaint.setColor(Color.WHITE);
        markerStrokePaint.setAntiAlias(true);
        markerStrokePaint.setStyle(Paint.Style.STROKE);
        markerStrokePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // The view is hidden until the regions arrive, and the listener below shows it again.
        this.setVisibility(View.GONE);
        this.loadTask = new MapData.MapLoader(getContext(), new MapData.MapLoader.MapLoadListener() {
            @Override
            public void onMapLoaded(MapData regions) {
                RobinsonProjectionMap.this.regions = regions;
                // rebuildBitmap returns early while the view has no size; once the view is
                // visible, a layout pass that gives it new bounds rebuilds the bitmap through
                // onLayout.
                RobinsonProjectionMap.this.rebuildBitmap();
                RobinsonProjectionMap.this.invalidate();
                RobinsonProjectionMap.this.setVisibility(View.VISIBLE);
            }
        });

        loadTask.execute();
    }

    /**
     * Paints the static map into a new bitmap of the view's size. First comes the outline filled
     * white, then each region shape in translucent grey, then each shape's rings cleared to
     * transparency. While width or height is 0 it does nothing, and the previous cache (or none)
     * stays.
     */
    private void rebuildBitmap() {
        int         w        = getWidth();
        int         h        = getHeight();

        if (w == 0 || h == 0) {
            return;
        }

        Paint       circlePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);

        // CLEAR mode replaces pixels with full transparency instead of painting over them, so
        // rings cut holes through both the region fill and the white background.
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.bitmapCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvasCache = new Canvas(bitmapCache);

        canvasCache.save();
        // These are the same centred coordinates that projectToScreen and onDraw use.
        canvasCache.translate(w / 2f, h / 2f);

        // This is half the outline stroke; points are clamped this far inside the bitmap so the
        // stroke at the map edge is not cut off.
        float   offsetY     = (outlinePaint.getStrokeWidth() / 2f);
        float   offsetX     = (outlinePaint.getStrokeWidth() / 2f);

        // The outline walks the left edge (longitude -180) from south pole to north pole one
        // degree per step. The second loop then walks the right edge (longitude 180) back down,
        // and close joins the two edges.
        for (int lat = -90; lat <= 90; lat++) {
            float[] coords      = projectToScreen(lat, -180);
            float   mapX        = coords[0];
            float   mapY        = coords[1];

            if (mapX < -w / 2f + offsetX) {
                mapX = -w / 2f + offsetX;
            }

            if (mapX > w / 2f - offsetX) {
                mapX = w / 2f - offsetX;
            }

            if (mapY < -h / 2f + offsetY) {
                mapY = -h / 2f + offsetY;
            }

            if (mapY > h / 2f - offsetY) {
                mapY = h / 2f - offsetY;
            }

            // The first point starts a fresh outline and discards the one left from an earlier
            // rebuild.
            if (lat == -90) {
                outlinePath.reset();
                outlinePath.moveTo(mapX, mapY);
            } else {
                outlinePath.lineTo(mapX, mapY);
            }
        }

        for (int lat = 90; lat >= -90; lat--) {
            float[] coords      = projectToScreen(lat, 180);
            float   mapX        = coords[0];
            float   mapY        = coords[1];

            if (mapX < -w / 2f + offsetX) {
                mapX = -w / 2f + offsetX;
            }

            if (mapX > w / 2f - offsetX) {
                mapX = w / 2f - offsetX;
            }

            if (mapY < -h / 2f + offsetY) {
                mapY = -h / 2f + offsetY;
            }

            if (mapY > h / 2f - offsetY) {
                mapY = h / 2f - offsetY;
            }

            outlinePath.lineTo(mapX, mapY);
        }

        outlinePath.close();

        canvasCache.drawPath(outlinePath, outlinePaint);
        canvasCache.drawPath(outlinePath, fillPaint);

        for (Region region : regions) {
            for (Shape shape : region) {
                regionPath.reset();

                // i counts points from 0, so the first point starts the path and the last one
                // closes it; a shape with only one point gets just a moveTo.
                int             i = -1;
                int             last = shape.points.size() - 1;
                double          minLat = 90.0;
                double          maxLat = -90.0;
                double          minLng = 180.0;
                double          maxLng = -180.0;

                for (LatLng pt : shape.points) {
                    i++;

                    double  lat     = pt.latitude;
                    double  lng     = pt.longitude;
                    float[] coords  = null;

                    // Points within 2 degrees of the antimeridian are moved to the opposite edge,
                    // so 179 becomes -180 and -179 becomes 180.
                    if (lng > 178.0) {
                        lng = -180;
                    }

                    if (lng < -178.0) {
                        lng = 180;
                    }

                    // This bounding box of the adjusted points decides below whether the shape is
                    // drawn.
                    if (lng < minLng) { minLng = lng; }
                    if (lng > maxLng) { maxLng = lng; }
                    if (lat < minLat) { minLat = lat; }
                    if (lat > maxLat) { maxLat = lat; }

                    coords = projectToScreen(lat, lng);

                    float mapX = coords[0];
                    float mapY = coords[1];

                    if (i == 0) {
                        regionPath.moveTo(mapX, mapY);
                    } else {
                        if (i == last) {
                            regionPath.lineTo(mapX, mapY);
                            regionPath.close();
                        } else {
                            regionPath.lineTo(mapX, mapY);
                        }
                    }
                }

                // A shape is skipped when its longitudes span more than 180 degrees and the middle
                // of its latitude range is above 20. For example, points at latitudes 60..70 with
                // longitudes 170 and 179.5 (moved to -180) span 350 degrees with a middle of 65,
                // so the shape is not drawn. The same span centred on latitude 10 would still be
                // drawn.
                if (!(
                    (Math.abs(maxLng - minLng) > 180.0) &&
                    ((maxLat + minLat) / 2.0 > 20.0))) {
                    canvasCache.drawPath(regionPath, regionPaint);
                }

                // Rings are processed even when their shape was skipped, and their points are
                // projected without the antimeridian adjustment.
                for (Ring ring : shape.rings) {
                    regionPath.reset();

                    i       = -1;
                    last    = ring.size() - 1;

                    for (LatLng pt : ring) {
                        i++;

                        float[] coords  = toScreenPoint(pt);
                        float   mapX    = coords[0];
                        float   mapY    = coords[1];

                        if (i == 0) {
                            regionPath.moveTo(mapX, mapY);
                        } else {
                            if (i == last) {
                                regionPath.lineTo(mapX, mapY);
                                regionPath.close();
                            } else {
                                regionPath.lineTo(mapX, mapY);
                            }
                        }
                    }

                    // The CLEAR paint makes the ring area fully transparent in the cache.
                    canvasCache.drawPath(regionPath, circlePaint);
                }
            }
        }

        canvasCache.restore();
    }

    /**
     * Both the markers and the rings use this helper, so their positions are relative to the view
     * centre.
     */
    private float[] toScreenPoint(LatLng latln) {
        return projectToScreen(latln.latitude, latln.longitude);
    }
}

/*
 * Shows peaks and trails on a Google map around the user and reloads them as the camera moves.
 * onResume attaches the map fragment lazily. onMapReady registers this fragment for map click,
 * marker, polyline and camera events, applies the map type, places the camera, and starts location
 * tracking. When the camera settles, reloadPeaks either sends a map-object request on a
 * single-thread executor or, offline, sorts and trims locally loaded data. Both paths end in
 * updateMapOverlays, which removes listed ids and draws new markers and polylines. Replaceable
 * providers supply the queries, labels and map type, while location and compass callbacks keep a
 * location marker, magnetic declination and camera bearing current.
 */
package eu.branevex.peakfinder.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.model.GeoBounds;
import app.location.LocationTracker;
import app.location.OrientationSensor;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.branevex.peakfinder.AddPeakActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetPeakRequest;
import eu.branevex.peakfinder.request.GetMapObjectsRequest;
import eu.branevex.peakfinder.request.GetTrailRequest;
import eu.branevex.peakfinder.binding.PfMapFragmentBinding;
import eu.branevex.peakfinder.dialogs.PeakInfoDialog;
import eu.branevex.peakfinder.dialogs.TrailInfoDialog;
import eu.branevex.peakfinder.layout.FloatingActionButtonOnOff;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.MapTileProvider;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.MountainRange;
import eu.branevex.peakfinder.model.PeakInfoWindowAdapter;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.RouteOptions;
import eu.branevex.peakfinder.model.SearchResults;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.PermissionResults;
import eu.branevex.peakfinder.session.OfflineContent.LastLocations;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

public class PFMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapLongClickListener, LocationTracker.TrackerListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnPolylineClickListener, GoogleMap.OnCameraMoveListener {

    /**
     * Assigned only in onMapReady; most methods return early while it is still null.
     */
    private GoogleMap map;
    /**
     * Created by whichever of onFirstFix or onMovement runs first with no marker present; later
     * calls only move it.
     */
    private Marker myLocationMarker;
    private MapReadyListener mapReadyListener;
    private MapClickListener mapClickListener;
    private DisplayModeProvider displayModeProvider;
    private PeakQueryProvider peakQueryProvider;
    private MarkerFilterProvider markerFilterProvider;
    private PeakFilter peakFilter;
    private LabelModeProvider labelModeProvider;
    private TrailFilter trailFilter;
    private TrailQueryProvider trailQueryProvider;
    private LocationUpdateListener locationUpdateListener;
    private LocationObserver locationObserver;
    /**
     * Checked by requestLocationUpdates; when false the tracker is never started.
     */
    private boolean locationUpdatesEnabled = true;
    /**
     * Camera bearing in degrees, derived from compass azimuth plus declination and kept in [0,
     * 360) for the usual azimuth range.
     */
    private double bearing = 0;
    /**
     * Magnetic declination in degrees, refreshed on each location fix and added to the compass
     * azimuth.
     */
    private double declination = 0;
    private PfMapFragmentBinding binding;
    private LocationTracker locationTracker;
    private Handler handler;
    private SupportMapFragment mapFragment;
    private OrientationSensor compassSensor;
    private PeakInfoDialog peakDialog;
    private MapTileProvider tileProvider;
    /**
     * Starts true and turns false on a user gesture or setPendingFocus; it decides whether
     * onMapReady and onFirstFix move the camera to the user's location.
     */
    private boolean followLocation = true;
    /**
     * Peak to focus; 0 means none. onMapReady resets it after submitting the fetch, and the fetch
     * callback sets it again when an info window is wanted, so the next updateMapOverlays opens
     * that peak's dialog.
     */
    public int pendingPeakId = 0;
    /**
     * Same scheme as pendingPeakId, for a trail whose dialog is opened via onPolylineClick.
     */
    public long pendingTrailId = 0;
    private boolean animateCamera = true;
    private boolean showInfoWindow = false;
    /**
     * Offline tile overlay; non-null exactly while it is on the map, so updateMapType can add or
     * remove it once.
     */
    private TileOverlay overlay = null;
    /**
     * One worker thread, so map-object, peak and trail requests run one after another rather than
     * in parallel.
     */
    private ExecutorWrapper taskExecutor = ExecutorWrapper.newSingleThreadPool();
    /**
     * Visible bounds of the last reload, used by reloadPeaks to skip reloads for small camera
     * moves; null forces the next reload.
     */
    private GeoBounds lastLoadedArea = null;
    /**
     * Drawn markers; each tag holds its Peak, which supplies the ids sent back as idsShown and
     * matched for removal.
     */
    private ArrayList<Marker> peakMarkers = new ArrayList<>();
    private ArrayList<Polyline> trailLines = new ArrayList<>();
    /**
     * Mountain-range labels; tags hold MountainRange objects used for visibility by zoom and for
     * id collection.
     */
    private ArrayList<Polygon> peakLabels = new ArrayList<>();
    private ArrayList<GroundOverlay> peakLabelOverlays = new ArrayList<>();
    /**
     * Outline drawn only offline around cameraTarget; updateMapOverlays rebuilds it each time.
     */
    private Polygon centerCircle = null;
    /**
     * Kept so a newer focus request or onDestroy can cancel the running fetch.
     */
    private Future<?> peakLoadTask, trailLoadTask;
    /**
     * Current map-object request; cancelled by a newer reload, a user gesture or onDestroy.
     */
    private Future<?> mapLoadTask = null;
    /**
     * Set once in onCreate from network availability; it picks the offline branch in reloadPeaks
     * and the centre outline.
     */
    private boolean offlineMode = false;
    private GeoBounds cameraTarget = null;
    /**
     * Offline cache, loaded on first offline reload and reused by later reloads.
     */
    private ArrayList<Peak> peaks = null;
    private ArrayList<Trail> trails = null;
    /**
     * Reapplies the map type when connectivity or Wi-Fi state changes, ignoring broadcasts that
     * arrive while the fragment is detached.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getContext() == null) {
                return;
            }
            updateMapType();
        }
    };

    /**
     * Removes every trail polyline from the map, then empties the list so collected ids match what
     * is drawn.
     */
    private void clearTrailLines() {
        for (Polyline trail : trailLines) {
            trail.remove();
        }
        trailLines.clear();
    }

    /**
     * Builds and adds one peak marker, or returns null when context or map is null. Approved peaks
     * use the plain or summited icon. Unapproved peaks use the new-peak icon, or the new-summited
     * icon when summited. With a label, a text bitmap replaces the icon, anchored at its bottom
     * edge and at the horizontal point MarkerIcon reports; no title is set. Without a label, the
     * resource icon and the peak name as title are used.
     */
    public static Marker createPeakMarker(Context context, GoogleMap map, Peak peak, boolean withLabel, String label) {
        if (context == null) {
            return null;
        }
        if (map == null) {
            return null;
        }
        LatLng latLng = new LatLng(peak.lat, peak.lon);
        MarkerOptions opts = new MarkerOptions();
        int ico = eu.branevex.peakfinder.R.drawable.map_marker_peak_ico;
        if (!peak.approved) {
            ico = eu.branevex.peakfinder.R.drawable.map_marker_peak_ico_new_peak;
            if (peak.isSummited()) {
                ico = eu.branevex.peakfinder.R.drawable.map_marker_peak_ico_new_summited;
            }
        } else if (peak.isSummited()) {
            ico = eu.branevex.peakfinder.R.drawable.map_marker_peak_ico_summited;
        }
        if (withLabel) {
            // Blank or whitespace-only labels fall back to the peak name; for example "  " trims
            // to length 0 and shows the name.
            if (label == null || label.trim().length() <= 0) {
                label = peak.name;
            }
            MarkerIcon icon = new MarkerIcon(55.0, label, peak.isSummited());
            Bitmap bitmap = icon.createBitmap(context);
            float anchorX = icon.getAnchorX();
            opts.position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(anchorX, 1f);
        } else {
            opts.position(latLng).title(peak.name).icon(BitmapDescriptorFactory.fromResource(ico));
        }
        return map.addMarker(opts);
    }

    /**
     * Adds a 3 dp polyline in the trail's own colour through its path points; unapproved trails
     * get the dash pattern. Returns null when context or map is null.
     */
    public static Polyline createTrailLine(Context context, GoogleMap map, Trail trail) {
        if (context == null) {
            return null;
        }
        if (map == null) {
            return null;
        }
        List<PatternItem> patternItems = createDashPattern(context);
        PolylineOptions opts = new PolylineOptions().width(DisplayUtils.dpToPx(context, 3.0)).color(trail.color).addAll(trail.path.toLatLngs());
        if (!trail.approved) {
            opts.pattern(patternItems);
        }
        return map.addPolyline(opts);
    }

    /**
     * Sets only fill, stroke colour and a 2 dp stroke; callers add the points before passing the
     * options to addPolygon.
     */
    public static PolygonOptions buildCircleOptions(Context context) {
        PolygonOptions opts = new PolygonOptions();
        opts.fillColor(context.getResources().getColor(eu.branevex.peakfinder.R.color.colorPrimaryDimmedLt));
        opts.strokeColor(context.getResources().getColor(eu.branevex.peakfinder.R.color.colorPrimaryDimmed));
        opts.strokeWidth(DisplayUtils.dpToPx(context, 2.0));
        return opts;
    }

    /**
     * Loads map objects for the visible region. An unforced reload is skipped when the view centre
     * stays near the last loaded area (GeoBounds.isNear with 0.15) and the spans differ by less
     * than 1.3 times. For example, a 10 km span changing to 12 km gives a ratio of 1.2 and is
     * skipped, while 10 km to 14 km gives 1.4 and reloads. A forced call passes both checks.
     */
    private void reloadPeaks(boolean force) {
        if (getContext() == null || map == null) {
            return;
        }
        Log.w("PFMapFragment", "Zoom: " + map.getCameraPosition().zoom);
        GeoBounds bounds = new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds);

        if (lastLoadedArea != null) {
            // Larger span over smaller span, so the ratio is at least 1 whether the user zoomed in
            // or out; 8 km after 10 km gives 1.25.
            double sizeRatio = lastLoadedArea.minSpanMeters() / bounds.minSpanMeters();
            if (bounds.minSpanMeters() > lastLoadedArea.minSpanMeters()) {
                sizeRatio = bounds.minSpanMeters() / lastLoadedArea.minSpanMeters();
            }

            // Distance of the new centre from the last area, in units of half its smallest span;
            // it is only logged.
            double distRatio = lastLoadedArea.distanceToPoint(bounds.center()) / (lastLoadedArea.minSpanMeters() / 2.0);
            Log.w("PFMapFragment", "Bounds diameter ratio: " + sizeRatio);
            Log.w("PFMapFragment", "Distance from center ratio: " + distRatio);
            // Skip reloading while the view stays close to the last loaded area
            if (lastLoadedArea.isNear(bounds.center(), 0.15) && sizeRatio < 1.3) {
                Log.w("PFMapFragment", "Within refresh threshold");
                if (!force) {
                    return;
                }
                Log.w("PFMapFragment", "Forced reload");
            }
        }
        // The area is recorded before the request is sent; cancelling the request clears it again
        // so that the next check reloads.
        lastLoadedArea = bounds;

        // Online, each of the three queries is built fresh; a null query clears its layer at once,
        // and a non-null one carries the ids already drawn.
        if (!offlineMode) {
            RequestParams params = new RequestParams();
            params.peaks = peakQueryProvider.getPeakQuery();

            if (params.peaks != null) {
                params.peaks.idsShown = collectMarkerPeakIds();
            } else {
                clearPeakMarkers();
            }

            params.suggestions = markerFilterProvider.getMarkerFilter();

            if (params.suggestions != null) {
                params.suggestions.idsShown = collectMountainIds();
            } else {
                clearPeakLabels();
            }

            params.trails = trailQueryProvider.getTrailQuery();
            if (params.trails != null) {
                params.trails.idsShown = collectTrailIds();
            } else {
                clearTrailLines();
            }

            // Cancels the previous request so an older response cannot overwrite the objects for
            // the newer bounds.
            if (mapLoadTask != null) {
                mapLoadTask.cancel(true);
            }
            mapLoadTask = taskExecutor.submitWithResult(new GetMapObjectsRequest(getContext(), bounds, params, mapFragment.getView(), map.getCameraPosition().zoom, new BaseRequest.Callback<SearchResults>() {

                @Override
                public Context getErrorContext(Response errResponse) {
                    // The error path hides the spinner before the request layer shows its error in
                    // this fragment's context.
                    binding.loading.setVisibility(View.GONE);
                    return PFMapFragment.this.getContext();
                }

                @Override
                public void onResult(SearchResults results, Response response) {
                    binding.loading.setVisibility(View.GONE);
                    // Summaries become peaks to add, summary ids become peak ids to remove, trails
                    // become trails to add and timestamps fill the trail-id removal list.
                    updateMapOverlays(results.getSummaries(), results.getSummaryIds(), results.getTrails(), results.getTimestamps());
                }
            }));
            // Shown after submission; the result and error callbacks or a user gesture hide it.
            binding.loading.setVisibility(View.VISIBLE);
        } else {
            // Offline, cached lists are reused. On the first load, the OfflineMapData object is
            // built on a plain thread, while the lists are read and sortAndLimitResults runs on
            // the UI thread, where the map can be touched.
            if (peaks != null && trails != null) {
                sortAndLimitResults();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OfflineMapData mapData = new OfflineMapData(getContext());
                        // The fragment may have been detached while the data object was built;
                        // without an activity nothing is posted.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                peaks = mapData.getPeakItems(true, true);
                                trails = mapData.getTrails(true, true);
                                sortAndLimitResults();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Distinct mountain ids from both label lists; contains() removes duplicates when a range has
     * both a polygon and a ground overlay.
     */
    private ArrayList<Integer> collectMountainIds() {
        ArrayList<Integer> mountainIds = new ArrayList<>();
        for (Polygon polygon : peakLabels) {
            if (polygon.getTag() instanceof MountainRange) {
                MountainRange mountain = ((MountainRange) polygon.getTag());
                if (!mountainIds.contains(mountain.id)) {
                    mountainIds.add(mountain.id);
                }
            }
        }
        for (GroundOverlay overlay : peakLabelOverlays) {
            if (overlay.getTag() instanceof MountainRange) {
                MountainRange mountain = ((MountainRange) overlay.getTag());
                if (!mountainIds.contains(mountain.id)) {
                    mountainIds.add(mountain.id);
                }
            }
        }
        return mountainIds;
    }

    /**
     * Ids of drawn peak markers; markers whose tag is not a Peak are skipped.
     */
    private ArrayList<Integer> collectMarkerPeakIds() {
        ArrayList<Integer> peakIds = new ArrayList<>();
        for (Marker marker : peakMarkers) {
            Peak peak;
            if (marker.getTag() instanceof Peak) {
                peak = ((Peak) marker.getTag());
            } else if (marker.getTag() instanceof Peak) {
                peak = ((Peak) marker.getTag());
            } else {
                continue;
            }
            peakIds.add(peak.id);
        }
        return peakIds;
    }

    /**
     * Length of the pixels-per-meter vector; for example 0.3 and 0.4 px/m give 0.5. Returns 0 when
     * the map or view is null.
     */
    public static double computeScreenDiagonal(GoogleMap googleMap, View mapView) {
        double[] ppm = computePixelsPerMeter(googleMap, mapView);
        // Magnitude of both axes: sqrt(ppmX^2 + ppmY^2)
        return Math.sqrt(ppm[0] * ppm[0] + ppm[1] * ppm[1]);
    }

    // Returns { pixelsPerMeterX, pixelsPerMeterY } for the visible map area
    public static double[] computePixelsPerMeter(GoogleMap googleMap, View mapView) {
        // No map or view: both scales are reported as 0.
        if (googleMap == null || mapView == null) {
            return new double[]{0.0, 0.0};
        }
        int widthPx = mapView.getWidth();
        int heightPx = mapView.getHeight();

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        // Approximate real-world distance represented horizontally across the visible screen
        double metersAcrossWidth = DisplayUtils.GeoUtils.distance(bounds.getCenter().latitude, bounds.southwest.longitude, bounds.getCenter().latitude, bounds.northeast.longitude);
        // Approximate real-world distance represented vertically across the visible screen
        double metersAcrossHeight = DisplayUtils.GeoUtils.distance(bounds.southwest.latitude, bounds.getCenter().longitude, bounds.northeast.latitude, bounds.getCenter().longitude);

        // Example: a 1080 px wide view spanning 5400 m gives 0.2 px/m; a view not yet laid out has
        // width 0 and gives 0.
        double ppmX = widthPx / metersAcrossWidth;
        double ppmY = heightPx / metersAcrossHeight;
        return new double[]{ppmX, ppmY};
    }

    /**
     * Builds a 7 dp gap followed by a 10 dp dash; the map repeats this pair along unapproved
     * trails.
     */
    public static List<PatternItem> createDashPattern(Context context) {
        com.google.android.gms.maps.model.Dash wideItem = new com.google.android.gms.maps.model.Dash(DisplayUtils.dpToPx(context, 10.0));
        com.google.android.gms.maps.model.Gap narrowItem = new com.google.android.gms.maps.model.Gap(DisplayUtils.dpToPx(context, 7.0));
        return Arrays.asList(narrowItem, wideItem);
    }

    /**
     * Ids of drawn trails, in list order; polylines without a Trail tag are skipped.
     */
    private ArrayList<Long> collectTrailIds() {
        ArrayList<Long> trailIds = new ArrayList<>();
        for (Polyline trailLine : trailLines) {
            if (trailLine.getTag() instanceof Trail) {
                trailIds.add(((Trail) trailLine.getTag()).id);
            }
        }
        return trailIds;
    }

    /**
     * Starts the tracker with 1000L and 1f and this fragment as listener, which receives
     * onFirstFix and onMovement; a tracker created in onCreate is always present afterwards.
     */
    private void requestLocationUpdates() {
        if (!locationUpdatesEnabled) {
            return;
        }
        if (locationTracker != null) {
            locationTracker.start(1000L, 1f, this);
        }
    }

    /**
     * Applies one batch of changes: first removes markers and trails whose ids are listed, then
     * adds the given peaks and trails. It iterates over copies so entries can be removed from the
     * live lists during the loop. A marker whose tag is not a Peak keeps id 0 and is removed only
     * if 0 is listed.
     */
    private void updateMapOverlays(ArrayList<Peak> peaks, ArrayList<Integer> removedPeakIds, ArrayList<Trail> trails, ArrayList<Long> removedTrailIds) {
        if (getContext() == null) {
            return;
        }
        if (map == null) {
            return;
        }

        for (Marker currentMarker : new ArrayList<>(peakMarkers)) {
            int peakId = 0;
            Peak peak = null;
            if (currentMarker.getTag() instanceof Peak) {
                peak = ((Peak) currentMarker.getTag());
                peakId = peak.id;
            } else if (currentMarker.getTag() instanceof Peak) {
                peak = ((Peak) currentMarker.getTag());
                peakId = peak.id;
            }
            // Remove markers whose ids are listed for removal
            if (removedPeakIds.contains(peakId)) {
                currentMarker.remove();
                peakMarkers.remove(currentMarker);
            }
        }

        for (Peak peak : peaks) {
            // Label mode 0 uses the name, 1 the display name and 2 a description relative to the
            // last fix, empty without one. Any other mode leaves the label empty, so
            // createPeakMarker shows the name.
            boolean showLabel = labelModeProvider.isLabelEnabled();
            String label = "";
            if (labelModeProvider.getLabelMode() == 0) {
                label = peak.name;
            } else if (labelModeProvider.getLabelMode() == 1) {
                label = peak.getDisplayName(getContext());
            } else if (labelModeProvider.getLabelMode() == 2) {
                Location location = locationTracker.getLastLocation();
                if (location != null) {
                    label = peak.describeFrom(getContext(), new LatLng(location.getLatitude(), location.getLongitude()), 1);
                }
            }
            // Context and map were checked above, so createPeakMarker does not return null here.
            Marker marker = createPeakMarker(getContext(), map, peak, showLabel, label);
            marker.setTag(peak);
            // A marker matching the pending focus opens its dialog via onMarkerClick as soon as it
            // is created.
            if (showInfoWindow && pendingPeakId == peak.id) {
                onMarkerClick(marker);
                pendingPeakId = 0;
            }
            peakMarkers.add(marker);
        }

        // Cleared after the batch whether matched or not, so only the first batch after a focus
        // request can open the dialog.
        pendingPeakId = 0;

        for (Polyline trailLine : new ArrayList<>(trailLines)) {
            if (trailLine.getTag() instanceof Trail) {
                long trailId = ((Trail) trailLine.getTag()).id;
                // Remove trails whose ids are listed for removal
                if (removedTrailIds.contains(trailId)) {
                    trailLine.remove();
                    trailLines.remove(trailLine);
                }
            }
        }

        // Each trail is clickable to reach onPolylineClick and uses z-index 100000 so it draws
        // above other shapes at lower z-index.
        for (Trail trail : trails) {
            Polyline trailLine = createTrailLine(getContext(), map, trail);
            trailLine.setTag(trail);
            trailLine.setClickable(true);
            trailLine.setZIndex(100000f);
            trailLines.add(trailLine);
            if (showInfoWindow && pendingTrailId == trail.id) {
                onPolylineClick(trailLine);
                pendingTrailId = 0;
            }
        }

        pendingTrailId = 0;
        // The offline outline is removed and redrawn on every update so only one exists; online it
        // stays removed.
        if (centerCircle != null) {
            centerCircle.remove();
        }
        centerCircle = null;
        if (offlineMode && cameraTarget != null) {
            PolygonOptions circleOpts = buildCircleOptions(getContext());
            circleOpts.addAll(cameraTarget.corners());
            circleOpts.clickable(true);
            centerCircle = map.addPolygon(circleOpts);
        }
    }

    /**
     * Offline counterpart of the server request, building the same add and remove lists for
     * updateMapOverlays. Peaks get their distance to the view centre, then are sorted
     * nearest-first in NEAREST mode or highest-first otherwise. Only the top 50 are kept. For
     * example, with markers {3, 7} shown and a top 50 that holds 7 and 9, peak 9 is added, 3 is
     * removed and 7 stays.
     */
    private void sortAndLimitResults() {
        binding.loading.setVisibility(View.GONE);
        GeoBounds geoBounds = new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds);
        LatLng center = geoBounds.center();
        for (Peak p : peaks) {
            p.distance = DisplayUtils.GeoUtils.distance(p.getLatLng(), center);
        }

        // The removal list starts as every drawn id; with a null peak query it stays so, and all
        // peak markers are removed.
        ArrayList<Peak> peaks2 = new ArrayList<>();
        ArrayList<Integer> ids = collectMarkerPeakIds();
        RequestParams.PeakParams peakQuery = peakQueryProvider.getPeakQuery();
        if (peakQuery != null) {
            if (peakQueryProvider.getPeakQuery().mode == RequestParams.PeakParams.PeakMode.NEAREST) {
                Collections.sort(peaks, new Comparator<Peak>() {
                    @Override
                    public int compare(Peak p1, Peak p2) {
                        // Distances are truncated to whole meters before comparing, so peaks less
                        // than a meter apart in distance may compare equal.
                        return (int) p1.distance - (int) p2.distance;
                    }
                });
            } else {
                Collections.sort(peaks, new Comparator<Peak>() {

                    @Override
                    public int compare(Peak p1, Peak p2) {
                        return (int) p2.ele - (int) p1.ele;
                    }
                });
            }

            // Keep at most 50 peaks; markers already shown that fall out of them are removed
            ArrayList<Integer> shownIds = collectMarkerPeakIds();
            // Ids of the top 50, whether drawn or not, used below to decide which drawn markers
            // survive.
            ArrayList<Integer> loadedIds = new ArrayList<>();
            int cnt = 0;
            for (Peak p : peaks) {
                if (++cnt > 50) {
                    break;
                }
                loadedIds.add(p.id);
                // Already drawn, so it is kept without being added again.
                if (shownIds.contains(p.id)) {
                    continue;
                }
                peaks2.add(p);
            }
            ids.clear();
            for (Integer id : shownIds) {
                if (!loadedIds.contains(id)) {
                    ids.add(id);
                }
            }
        }
        // Trails follow the same scheme: with a null trail query every drawn trail is removed and
        // none added, otherwise the 50 nearest to the centre are kept.
        ArrayList<Trail> trails2 = new ArrayList<>();
        ArrayList<Long> trailIds = collectTrailIds();
        if (trailQueryProvider.getTrailQuery() != null) {
            for (Trail t : trails) {
                // Distance from the trail path to the view centre, truncated to an int for
                // sorting.
                t.distance = (int) t.path.distanceToPoint(center);
            }
            Collections.sort(trails, new Comparator<Trail>() {
                @Override
                public int compare(Trail p1, Trail p2) {
                    return p1.distance - p2.distance;
                }
            });
            ArrayList<Long> shownTrailIds = collectTrailIds();
            ArrayList<Long> loadedTrailIds = new ArrayList<>();
            int trailCnt = 0;
            for (Trail t : trails) {
                if (++trailCnt > 50) {
                    break;
                }
                loadedTrailIds.add(t.id);
                if (shownTrailIds.contains(t.id)) {
                    continue;
                }
                trails2.add(t);
            }
            trailIds.clear();
            for (Long id : shownTrailIds) {
                if (!loadedTrailIds.contains(id)) {
                    trailIds.add(id);
                }
            }
        }

        // Runs on the UI thread in both offline paths, as updateMapOverlays touches the map.
        updateMapOverlays(peaks2, ids, trails2, trailIds);
    }

    /**
     * A true result from applyMapStyle means the map style was set there. Online, the provider's
     * type is used and any tile overlay is dropped. Offline, the base map is turned off and one
     * tile overlay is added; a non-null overlay means it is already present, so repeat calls do
     * not stack overlays.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        if (MainActivity.applyMapStyle(getContext(), map, "PFMapFragment")) {
            return;
        }
        // Network state is checked on every call, unlike offlineMode, so the base map and tile
        // overlay follow connectivity changes.
        if (MainActivity.isNetworkAvailable(getContext())) {
            map.setMapType(displayModeProvider.getDisplayMode());
            if (overlay == null) {
                return;
            }
            overlay.remove();
            overlay = null;
            return;
        }

        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        if (overlay != null) {
            return;
        }
        // Offline: draw the map from the local tile provider
        TileOverlayOptions options = new TileOverlayOptions().tileProvider(tileProvider);
        overlay = map.addTileOverlay(options);
    }

    /**
     * Runs on every camera move so range labels follow the zoom level continuously.
     */
    private void updateLabelScale() {
        scaleLabels(peakLabels, peakLabelOverlays, map.getCameraPosition().zoom);
    }

    /**
     * Each label carrying a MountainRange is shown only when its range's containsZoom accepts the
     * zoom; untagged labels keep their visibility.
     */
    public static void scaleLabels(List<Polygon> labels, List<GroundOverlay> labelOverlays, float zoom) {
        for (Polygon label : labels) {
            if (label.getTag() instanceof MountainRange) {
                label.setVisible(((MountainRange) label.getTag()).containsZoom(zoom));
            }
        }
        for (GroundOverlay labelOverlay : labelOverlays) {
            if (labelOverlay.getTag() instanceof MountainRange) {
                labelOverlay.setVisible(((MountainRange) labelOverlay.getTag()).containsZoom(zoom));
            }
        }
    }

    /**
     * Removes everything drawn; the next reload then sees empty id lists and requests all objects
     * again.
     */
    private void clearMapOverlays() {
        clearPeakMarkers();
        clearPeakLabels();
        clearTrailLines();
        if (centerCircle != null) {
            centerCircle.remove();
        }
        centerCircle = null;
    }

    /**
     * Both label lists are cleared so collectMountainIds sends no stale ids.
     */
    private void clearPeakLabels() {
        for (Polygon label : peakLabels) {
            label.remove();
        }
        peakLabels.clear();

        for (GroundOverlay overlay : peakLabelOverlays) {
            overlay.remove();
        }
        peakLabelOverlays.clear();
    }

    private void clearPeakMarkers() {
        for (Marker marker : peakMarkers) {
            marker.remove();
        }
        peakMarkers.clear();
    }

    /**
     * Handles results of activities started here: 50 from a long click, 49 from viewing a peak, 51
     * from approving and 54 from updating. Each needs RESULT_OK. Code 49 clears all overlays, 51
     * and 54 remove the affected peak's marker, and all four end in a forced reload. Unknown codes
     * return without reloading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 50) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
        } else if (requestCode == 49) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            clearMapOverlays();
        } else if (requestCode == 51) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (data == null) {
                return;
            }
            // A missing extra defaults to 0, which matches no marker unless one is tagged with id
            // 0.
            int peakId = data.getIntExtra("peak_id", 0);
            removePeakMarker(peakId);
        } else if (requestCode == 54) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (data == null) {
                return;
            }
            int peakId = data.getIntExtra("peak_id", 0);
            removePeakMarker(peakId);
        } else {
            return;
        }
        reloadPeaks(true);
    }

    @Override
    public void onCameraMove() {
        updateLabelScale();
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void onMovement(Location location, double speed, long duration) {
        // GeomagneticField takes latitude, longitude, altitude in meters and time in milliseconds;
        // its declination is in degrees east of true north.
        GeomagneticField gmf = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        declination = gmf.getDeclination();
        if (locationObserver != null) {
            locationObserver.onLocation(location);
        }
        if (getContext() == null) {
            return;
        }
        Marker existing = myLocationMarker;
        if (existing == null) {
            Bitmap iconBitmap = MarkerBitmaps.createIconBitmap(getContext(), false);
            MarkerOptions opts = new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .title(getString(eu.branevex.peakfinder.R.string.My_location))
                    .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
            myLocationMarker = map.addMarker(opts);
        } else {
            existing.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        locationTracker = new LocationTracker(getContext());
        compassSensor = new OrientationSensor(getContext(), false);
        if (getContext() != null) {
            peakDialog = new PeakInfoDialog(getContext());
        }
        tileProvider = new MapTileProvider(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        if (getContext() != null) {
            offlineMode = !MainActivity.isNetworkAvailable(getContext());
        }

        // The receiver is registered only when an activity is present, which is why onDestroy guards the
        // unregister call.
        if (getActivity() != null) {
            getActivity().registerReceiver(connectivityReceiver, filter);
        }

        // Default display mode is terrain; updateMapType applies it while online.
        displayModeProvider = new DisplayModeProvider() {
            @Override
            public int getDisplayMode() {
                return GoogleMap.MAP_TYPE_TERRAIN;
            }
        };

        peakQueryProvider = new PeakQueryProvider() {

            @Override
            public RequestParams.PeakParams getPeakQuery() {
                // Default query asks for nearest peaks, using the summit height from MainActivity
                // and 50, with an empty id list.
                return new RequestParams.PeakParams(RequestParams.PeakParams.PeakMode.NEAREST, false, false, false, 0, MainActivity.getSummitHeight(), 50, new ArrayList<Integer>());
            }
        };

        // Default labels use mode 0, the plain peak name, and are always on.
        labelModeProvider = new LabelModeProvider() {
            @Override
            public int getLabelMode() {
                return 0;
            }

            @Override
            public boolean isLabelEnabled() {
                return true;
            }
        };

        markerFilterProvider = new MarkerFilterProvider() {
            @Override
            public RequestParams.SuggestionParams getMarkerFilter() {
                // A null filter makes every reload clear the mountain-range labels.
                return null;
            }
        };

        trailQueryProvider = new TrailQueryProvider() {

            @Override
            public RequestParams.TrailParams getTrailQuery() {
                // A default trail query is never null, so trails are loaded by default.
                return new RequestParams.TrailParams();
            }
        };
    }

    @Override
    @SuppressLint("ResourceType")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires the location button, compass listener and rotation toggle.
        binding = PfMapFragmentBinding.inflate(inflater);
        binding.myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a fix the button does nothing; it is also hidden until onFirstFix shows
                // it.
                Location loc = locationTracker.getLastLocation();
                if (map == null || loc == null) {
                    return;
                }
                LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                // With live rotation on, the camera jumps to the fix at zoom 10 instead of
                // animating.
                if (binding.realtimeRotate.isChecked()) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10f));
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10f));
                }
            }
        });
        binding.myLocation.hide();
        compassSensor.setListener(new OrientationSensor.OrientationListener() {
            @Override
            public void onOrientationChanged(double azimuth, double pitch, double roll) {
                // Adds declination to turn magnetic azimuth into a true bearing; for example -10
                // plus 3 gives -7, and (-7 + 360) % 360 gives 353.
                azimuth += declination;
                bearing = (azimuth + 360) % 360;
                if (map == null) {
                    return;
                }
                // Rebuilds the camera from its current state, changing only the bearing, so
                // target, zoom and tilt are kept.
                CameraPosition position = CameraPosition
                        .builder(map.getCameraPosition())
                        .bearing((float) bearing)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        });
        binding.realtimeRotate.setToggleListener(new FloatingActionButtonOnOff.ToggleListener() {
            @Override
            public void onToggled(View view, boolean isOn) {
                // The toggle starts or stops compass updates, which drive onOrientationChanged
                // above.
                OrientationSensor sensor = compassSensor;
                if (isOn) {
                    sensor.start();
                } else {
                    sensor.stop();
                }
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationTracker != null) {
            locationTracker.stop();
        }
        if (mapLoadTask != null) {
            mapLoadTask.cancel(true);
        }
        if (compassSensor != null) {
            compassSensor.stop();
        }
        if (peakLoadTask != null) {
            peakLoadTask.cancel(true);
        }
        if (trailLoadTask != null) {
            trailLoadTask.cancel(true);
        }
        if (getActivity() != null) {
            try {
                getActivity().unregisterReceiver(connectivityReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Public entry for when providers change: it applies the display mode and forces a reload past
     * the distance threshold.
     */
    public void refreshPeaks() {
        // The filter's map type is applied with the filter.
        updateMapType();
        reloadPeaks(true);
    }

    /**
     * Receives only the first fix, from onFirstFix.
     */
    public interface LocationUpdateListener {
        void onLocationUpdate(Location location);
    }

    public interface DisplayModeProvider {
        int getDisplayMode();
    }

    public interface TrailQueryProvider {
        RequestParams.TrailParams getTrailQuery();
    }

    /**
     * Returns null to turn peak loading off and clear peak markers on the next reload.
     */
    public interface PeakQueryProvider {
        RequestParams.PeakParams getPeakQuery();
    }

    public interface MarkerFilterProvider {
        RequestParams.SuggestionParams getMarkerFilter();
    }

    /**
     * Consulted on marker click; the peak dialog opens only when accepts returns false.
     */
    public interface PeakFilter {
        boolean accepts(Peak peak);
    }

    /**
     * Consulted on trail click; the trail dialog opens only when accepts returns false.
     */
    public interface TrailFilter {
        boolean accepts(Trail trail);
    }

    /**
     * Mode values 0, 1 and 2 pick the label text in updateMapOverlays; isLabelEnabled chooses the
     * text bitmap over the icon.
     */
    public interface LabelModeProvider {
        public int getLabelMode();

        public boolean isLabelEnabled();
    }

    public interface MapClickListener {
        void onPointSelected(LatLng latLng);
    }

    public interface MapReadyListener {
        void onMapReady(GoogleMap map);
    }

    /**
     * Receives every later fix, from onMovement.
     */
    public interface LocationObserver {
        void onLocation(Location location);
    }

    @Override
    public void onCameraIdle() {
        reloadPeaks(false);
    }

    /**
     * Removes the first marker whose peak id matches and returns true right away, so the live list
     * is modified only once the loop is about to exit. Returns false when no marker matches.
     */
    public boolean removePeakMarker(int peakId) {
        for (Marker marker : peakMarkers) {
            if (marker.getTag() instanceof Peak) {
                if (((Peak) marker.getTag()).id == peakId) {
                    marker.remove();
                    peakMarkers.remove(marker);
                    return true;
                }
            } else if (marker.getTag() instanceof Peak) {
                if (((Peak) marker.getTag()).id == peakId) {
                    marker.remove();
                    peakMarkers.remove(marker);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores camera and dialog preferences and stops location following even when the id is null
     * or malformed. A well-formed id such as "trail:42" sets pendingTrailId to 42, and the type
     * match ignores case. A non-numeric id such as "peak:abc" is logged and leaves the pending ids
     * unchanged. onMapReady reads the values, so this takes effect only if it runs before the map
     * is ready.
     */
    public void setPendingFocus(String id, boolean animate, boolean showInfoWindow) {
        this.followLocation = false;
        this.animateCamera = animate;
        this.showInfoWindow = showInfoWindow;
        if (id == null) {
            return;
        }

        if (!id.contains(":")) {
            return;
        }
        // Format: "peak:<id>" or "trail:<id>"
        String[] parts = id.split(":", -1);
        String type = parts[0];
        String itemId = parts[1];

        if (Objects.equals(type.toLowerCase(), "peak")) {
            try {
                pendingPeakId = Integer.parseInt(itemId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (Objects.equals(type.toLowerCase(), "trail")) {
            try {
                pendingTrailId = Long.parseLong(itemId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Replacing a provider affects the next reload; refreshPeaks applies it at once.
     */
    public void setDisplayModeProvider(DisplayModeProvider provider) {
        this.displayModeProvider = provider;
    }

    public void setMarkerFilterProvider(MarkerFilterProvider provider) {
        this.markerFilterProvider = provider;
    }

    public void setMapClickListener(MapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setPeakFilter(PeakFilter filter) {
        this.peakFilter = filter;
    }

    public void setTrailFilter(TrailFilter filter) {
        this.trailFilter = filter;
    }

    public void setLabelModeProvider(LabelModeProvider provider) {
        this.labelModeProvider = provider;
    }

    public void setPeakQueryProvider(PeakQueryProvider provider) {
        this.peakQueryProvider = provider;
    }

    public void setTrailQueryProvider(TrailQueryProvider provider) {
        this.trailQueryProvider = provider;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMap.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnPolylineClickListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnMapLongClickListener(this);
        map.setInfoWindowAdapter(new PeakInfoWindowAdapter(getContext(), locationTracker));

        updateMapType();

        if (getContext() != null) {
            Location loc = LastLocations.readLastLocation(getContext());
            if (followLocation && loc != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 10f));
            }
        }

        if (!followLocation && getContext() != null) {
            if (pendingPeakId > 0) {
                if (peakLoadTask != null) {
                    peakLoadTask.cancel(true);
                }
                peakLoadTask = taskExecutor.submitWithResult(new GetPeakRequest(getContext(), pendingPeakId, new PictureSettings(), new BaseRequest.Callback<Peak>() {
                    @Override
                    public Context getErrorContext(Response errResponse) {
                        return null;
                    }

                    @Override
                    public void onResult(Peak peak, Response response) {
                        // Zoom 13 on the peak; whether the camera animates depends on the flag
                        // from setPendingFocus.
                        if (map != null) {
                            if (animateCamera) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(peak.getLatLng(), 13f));
                            } else {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(peak.getLatLng(), 13f));
                            }
                        }
                        if (showInfoWindow) {
                            // Re-arms the pending id so the marker created by the reload after
                            // this camera move opens its dialog.
                            pendingPeakId = peak.id;
                        }
                    }
                }));
                // Cleared right after submission; only the callback above sets it again.
                pendingPeakId = 0;
            } else if (pendingTrailId > 0) {
                if (trailLoadTask != null) {
                    trailLoadTask.cancel(true);
                }
                trailLoadTask = taskExecutor.submitWithResult(new GetTrailRequest(getContext(), pendingTrailId, new RouteOptions(), new BaseRequest.Callback<Trail>() {
                    @Override
                    public Context getErrorContext(Response errResponse) {
                        return null;
                    }

                    @Override
                    public void onResult(Trail trail, Response response) {
                        if (map != null) {
                            if (animateCamera) {
                                // Fits the trail's bounding box with 50 dp padding on each side.
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(trail.path.toBounds().toLatLngBounds(), DisplayUtils.dpToPx(getContext(), 50.0)));
                            } else {
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(trail.path.toBounds().toLatLngBounds(), DisplayUtils.dpToPx(getContext(), 50.0)));
                            }
                        }
                        if (showInfoWindow) {
                            pendingTrailId = trail.id;
                        }
                    }
                }));
                // Cleared after submission, as with the peak; the callback re-arms it when a
                // dialog is wanted.
                pendingTrailId = 0;
            }
        }

        if (mapReadyListener != null) {
            mapReadyListener.onMapReady(googleMap);
        }

        if (getActivity() != null) {
            if (MainActivity.isGpsEnabled(getActivity())) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdates();
                } else {
                    // The permission result arrives in onRequestPermissionsResult; tracking starts
                    // there only for request code 90.
                    MainActivity.requestLocationPermissionsFrom(getActivity());
                }
            } else {
                //display gps disabled message
                Toast.makeText(getActivity(), getString(eu.branevex.peakfinder.R.string.GPS_turned_off), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResults results = new PermissionResults(permissions, grantResults);
        if (requestCode == 90) {
            if (results.grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) && results.grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                requestLocationUpdates();
            } else {
                Toast.makeText(getContext(), getString(eu.branevex.peakfinder.R.string.Permissions_not_granted), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map fragment is attached once into the binding's map container
        if (this.mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(binding.map.getId(), mapFragment).commit();
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mapClickListener != null) {
            mapClickListener.onPointSelected(latLng);
        }
    }

    /**
     * Only a user gesture stops location following and cancels the
     * pending map-object request, hiding the spinner only when a request exists.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            return;
        }
        this.followLocation = false;
        if (mapLoadTask != null) {
            if (mapLoadTask.cancel(true)) {
                lastLoadedArea = null;
            }
            binding.loading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!(marker.getTag() instanceof Peak)) {
            return false;
        }
        Peak peak = new Peak();
        if (marker.getTag() instanceof Peak) {
            peak = ((Peak) marker.getTag());
        } else if (marker.getTag() instanceof Peak) {
            peak = new Peak((Peak) marker.getTag());
        }
        boolean accepts = true;
        if (peakFilter != null) {
            accepts = !peakFilter.accepts(peak);
        }

        if (getContext() != null && accepts) {
            if (peakDialog == null) {
                peakDialog = new PeakInfoDialog(getContext());
            }
            peakDialog.bindPeak(peak);
            peakDialog.setActionListener(new PeakInfoDialog.PeakActionListener() {
                @Override
                public boolean onView(int peakId) {
                    // Request code 49: a successful result clears all overlays and forces a reload
                    // in onActivityResult.
                    startActivityForResult(PeakActivity.newIntent(getContext(), peakId), 49);
                    return true;
                }

                @Override
                public boolean onApprove(int peakId) {
                    // Request code 51: a successful result removes this peak's marker and forces a
                    // reload.
                    startActivityForResult(AddPeakActivity.createEditIntent(getContext(), peakId), 51);
                    return true;
                }

                @Override
                public boolean onRemove(int peakId) {
                    // Removal and unapproval act at once, without a result round trip: the marker
                    // goes and a forced reload fetches the current state.
                    removePeakMarker(peakId);
                    reloadPeaks(true);
                    return true;
                }

                @Override
                public boolean onUnapprove(int peakId) {
                    removePeakMarker(peakId);
                    reloadPeaks(true);
                    return true;
                }

                @Override
                public boolean onUpdate(int peakId) {
                    // Request code 54, handled like 51.
                    startActivityForResult(AddPeakActivity.createEditIntent(getContext(), peakId), 54);
                    return true;
                }
            });
            peakDialog.show();
        }
        return true;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        if (map == null) {
            return;
        }
        Toast.makeText(getContext(), getString(eu.branevex.peakfinder.R.string.Add_peak), Toast.LENGTH_SHORT).show();
        AddPeakActivity.InputData input = new AddPeakActivity.InputData();
        input.lat = latLng.latitude;
        input.lon = latLng.longitude;
        startActivityForResult(input.toIntent(getContext()), 50);
    }

    @Override
    public void onFirstFix(Location location) {
        GeomagneticField gmf = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        declination = gmf.getDeclination();
        binding.myLocation.show();
        if (map != null && followLocation) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f));
        }
        if (locationUpdateListener != null) {
            locationUpdateListener.onLocationUpdate(location);
        }

        if (getContext() == null) {
            return;
        }

        Marker existing = myLocationMarker;
        if (existing == null) {
            Bitmap iconBitmap = MarkerBitmaps.createIconBitmap(getContext(), false);
            MarkerOptions opts = new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .title(getString(eu.branevex.peakfinder.R.string.Your_location))
                    .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
            myLocationMarker = map.addMarker(opts);
        } else {
            existing.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        if (polyline.getTag() instanceof Trail) {
            Trail t = (Trail) polyline.getTag();
            boolean accepts = true;
            if (trailFilter != null) {
                accepts = !trailFilter.accepts(t);
            }

            if (getContext() != null && accepts) {
                TrailInfoDialog dlg = new TrailInfoDialog(getContext(), t);
                dlg.show();
            }
        }
    }
}

/*
 * Shows a map of the peaks nearest the device, turns it by compass heading, and records a summit
 * when the device comes within 150 of a stored peak. onCreate sets up the views and asks for the
 * map. onMapReady loads the offline peak storage and the summit policy on the shared executor,
 * then goes back to the UI thread to check GPS and permissions and start location updates.
 * onFirstFix makes sure the stored peaks cover the fix, downloading peaks first if needed, and
 * then calls startOfflineMode. onMovement then follows the user, redraws markers and runs summit
 * checks, each after its own distance threshold.
 */
package eu.branevex.peakfinder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.location.LocationTracker;
import app.location.OrientationSensor;
import app.model.GeoBounds;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetPeaksInAreaRequest;
import eu.branevex.peakfinder.broadcast.OfflineSummitNewMessage;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.OfflineNotifications;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.PermissionResults;
import eu.branevex.peakfinder.session.SummitedPeaks;
import eu.branevex.peakfinder.layout.FloatingActionButtonOnOff;
import eu.branevex.peakfinder.layout.ProgressScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

/**
 * The activity registers itself as the map-ready callback, both camera listeners and the location
 * tracker listener, so those entry points arrive here.
 */
public class RadarActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, LocationTracker.TrackerListener {
    private ProgressScreen progressScreen;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private FloatingActionButtonOnOff fab;
    private LocationTracker locationProvider;
    private OrientationSensor orientationSensor;
    private Handler uiHandler;
    /**
     * Holds the running peak download so that a later first fix or onDestroy can cancel it.
     */
    private Future<?> downloadTask;
    private boolean cameraMoving = false;
    private Marker myLocationMarker = null;
    /**
     * Markers and circles carry their Peak2 as the tag, which is how redrawPeaks matches them to
     * peaks by id.
     */
    private ArrayList<Marker> peakMarkers = new ArrayList<>();
    private ArrayList<Circle> peakCircles = new ArrayList<>();
    /**
     * These are the positions where the camera last followed the user, where peaks were last
     * redrawn and where the summit check last ran; onMovement compares each new fix against them.
     */
    private Location lastCameraLocation = null;
    private Location lastRedrawLocation = null;
    private Location lastCheckLocation = null;
    /**
     * Degrees from GeomagneticField, recomputed on every fix and added to the sensor azimuth so
     * the heading is measured from true north.
     */
    private double declination = 0.0;
    private boolean offlineMode = false;

    /**
     * Both stay null until the storage task in onMapReady posts its results, which is why
     * redrawPeaks checks them first.
     */
    private FileStorage.OfflineMapData peakStorage;
    private SummitedPeaks alertPolicy;

    private final ExecutorWrapper executor = ExecutorWrapper.getInstance();

    /**
     * Sizes the camera box from the distance to the nearest stored peak so that peak appears on
     * screen. For example, a peak 300 away gives areaSize 1200 and GeoBounds gets 600. A peak 100
     * away gives 400, which is raised to 500, so GeoBounds gets 250. With no peak, GeoBounds gets
     * a fixed 1500.
     */
    private GeoBounds getSearchArea(Location center) {
        Peak2 nearest = peakStorage.findNearestPeak(center.getLatitude(), center.getLongitude());
        if (nearest == null) {
            return new GeoBounds(center.getLatitude(), center.getLongitude(), 1500);
        } else {
            double areaSize = DisplayUtils.GeoUtils.distance(center.getLatitude(), center.getLongitude(), nearest.lat, nearest.lon) * 2 * 2;
            if (areaSize < 500) {
                areaSize = 500;
            }
            return new GeoBounds(center.getLatitude(), center.getLongitude(), (int) (areaSize / 2));
        }
    }

    /**
     * Both fine and coarse location must be granted. If either is missing, the request goes
     * through MainActivity and the answer comes back in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        progressScreen.setInfoText(getString(R.string.Please_grant_permissions));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MainActivity.requestLocationPermissionsFrom(this);
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * When GPS is off, this opens the system location settings with request code 29, and
     * onActivityResult continues the flow when the user returns. Otherwise it goes straight to the
     * permission check.
     */
    private void checkGpsEnabled() {
        Log.d(getClass().getSimpleName(), "map ready");
        if (!MainActivity.isGpsEnabled(getApplicationContext())) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 29);
            Toast.makeText(getApplicationContext(), getString(R.string.Please_enable_GPS), Toast.LENGTH_SHORT).show();
        } else {
            checkPermissions();
        }
    }

    /**
     * Does nothing until the map is ready. Otherwise it fits the search area around l, with 5 dp
     * of padding.
     */
    private void centerCamera(Location l) {
        if (map == null) {
            return;
        }
        GeoBounds searchArea = getSearchArea(l);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(searchArea.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), 5)));
    }

    /**
     * Reached from onFirstFix, either right away or after a downloaded peak set is saved. It
     * starts a summit check at once, because onMovement only starts one after the user has moved
     * more than 10.
     */
    private void startOfflineMode() {
        offlineMode = true;
        new Thread(peakChecker).start();
        progressScreen.setInfoText(getString(R.string.Offline_peaks_ready));
        progressScreen.hide();
        fab.show();
        // Turns the magnetic azimuth into a true bearing. If the device is tilted past 55 degrees
        // of pitch or 45 of roll, it shows a warning in place of the progress screen.
        orientationSensor.setListener(new OrientationSensor.OrientationListener() {
            @Override
            public void onOrientationChanged(double azimuth, double pitch, double roll) {
                if (map == null || locationProvider.getLastLocation() == null) {
                    return;
                }
                azimuth += declination;
                if (Math.abs(pitch) > 55 || Math.abs(roll) > 45) {
                    progressScreen.showMessage(getString(R.string.Device_tilted));
                } else {
                    progressScreen.hide();
                }
                // Keeps the angle in the range 0 to 359. An azimuth of -10 with 3 of declination
                // gives (-7 + 360) % 360 = 353, and 365 becomes 5.
                double angle = (azimuth + 360) % 360;

                // In follow mode only the bearing changes; the target, zoom and tilt are copied
                // from the current camera.
                if (fab.isChecked()) {
                    CameraPosition currentPosition = CameraPosition
                            .builder(map.getCameraPosition())
                            .bearing((float) angle)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(currentPosition));
                } else {
                    int myLookLength = (int) (new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds).maxSpanMeters() / 4);
                    DisplayUtils.GeoUtils.destination(new LatLng(locationProvider.getLastLocation().getLatitude(), locationProvider.getLastLocation().getLongitude()), angle, myLookLength);
                }
            }
        });
        // The order matters here. Sensors start, the camera fits the nearest peak, and markers are
        // drawn while a last location exists. The click then flips the button through the toggle
        // listener set in onCreate.
        orientationSensor.start();
        centerCamera(locationProvider.getLastLocation());
        redrawPeaks();
        fab.performClick();
    }

    /**
     * Runs on a fresh thread each time. It takes the stored peak nearest the last fix and ignores
     * it if it is more than 150 away, the same radius as the circles drawn on the map. The
     * broadcast and notification go out only when addPeak returns true and save(false) succeeds.
     */
    private Runnable peakChecker = new Runnable() {
        @Override
        public void run() {
            Location lastLocation = locationProvider.getLastLocation();
            // With no fix yet there is nothing to compare, so the check ends quietly.
            if (lastLocation == null) {
                return;
            }

            Peak2 test = peakStorage.findNearestPeak(lastLocation.getLatitude(), lastLocation.getLongitude());
            if (test != null) {
                double peakDistance = DisplayUtils.GeoUtils.distance(test.lat, test.lon, lastLocation.getLatitude(), lastLocation.getLongitude());
                if (peakDistance > 150) {
                    return;
                }
                Calendar today = Calendar.getInstance();
                if (alertPolicy.addPeak(test, today, peakDistance)) {
                    if (alertPolicy.save(false)) {
                        OfflineSummitNewMessage message = new OfflineSummitNewMessage(test, today, peakDistance);
                        sendBroadcast(message.toIntent());
                        OfflineNotifications.showOfflineSummitNotification(getApplicationContext(), new PeakDate(test, today, peakDistance));
                    }
                }
            }
        }
    };

    /**
     * Once started, the tracker calls back into onFirstFix and then onMovement on this activity.
     */
    private void requestLocationUpdates() {
        Log.d(getClass().getSimpleName(), "permission granted");
        progressScreen.setInfoText(getString(R.string.Acquiring_your_location));
        locationProvider.start(5000, 5, this);
    }

    /**
     * Scratch list that is refilled on each redraw. After the pruning below it holds only the
     * peaks that still need new markers.
     */
    private ArrayList<Peak2> peaks = new ArrayList<>();
    /**
     * Keeps markers for at most the 40 peaks nearest the last fix. Markers that are already shown
     * get a fresh label with distance, direction and summit flag. Peaks that fall out of the top
     * 40 lose their marker and circle, and peaks that join get both. For example, if the old set
     * is {A,B,C} and the new one is {B,C,D}, then B and C are relabeled, A is removed and D is
     * added.
     */
    private void redrawPeaks() {
        // onMapReady sets map before the storage task finishes, so early calls from onMovement or
        // startOfflineMode return here.
        if (map == null || peakStorage == null || alertPolicy == null) {
            return;
        }

        Log.d(getClass().getSimpleName(), "Redraw map");

        peaks.clear();
        peaks.addAll(peakStorage.getPeaks(true, true));

        // Sorts nearest first by distance truncated to int. It needs a non-null last location,
        // which holds because redraws only happen after a fix.
        Collections.sort(peaks, new Comparator<Peak2>() {
            @Override
            public int compare(Peak2 o1, Peak2 o2) {
                return (int) DisplayUtils.GeoUtils.distance(o1.lat, o1.lon, locationProvider.getLastLocation().getLatitude(), locationProvider.getLastLocation().getLongitude()) - (int) DisplayUtils.GeoUtils.distance(o2.lat, o2.lon, locationProvider.getLastLocation().getLatitude(), locationProvider.getLastLocation().getLongitude());
            }
        });
        while (peaks.size() > 40) {
            peaks.remove(peaks.size() - 1);
        }

        // remove old
        ArrayList<Integer> presentIds = new ArrayList<>();
        ArrayList<Integer> toDelete = new ArrayList<>();
        ArrayList<Integer> existingIds = new ArrayList<>();

        // Ids of the new top-40 set, without duplicates.
        for (int i = 0; i < peaks.size(); i ++) {
            Peak2 p = peaks.get(i);
            if (!presentIds.contains(p.id)) {
                presentIds.add(p.id);
            }
        }

        // Walks every peak marker already shown and records its id. It rebuilds the icon with the
        // current distance and direction, and the x anchor comes from the icon so the label's
        // bottom edge sits on the peak.
        for (Marker m: peakMarkers) {
            if (m.getTag() instanceof Peak2) {
                Peak2 p = (Peak2) m.getTag();
                if (existingIds.contains(p.id) == false) {
                    existingIds.add(p.id);
                }
                // redraw
                Distance distance = Distance.of((int) DisplayUtils.GeoUtils.distance(locationProvider.getLastLocation().getLatitude(), locationProvider.getLastLocation().getLongitude(), p.lat, p.lon));
                String direction = DisplayUtils.bearingDirection(locationProvider.getLastLocation().getLatitude(), locationProvider.getLastLocation().getLongitude(), p.lat, p.lon, getApplicationContext());
                LatLng coordinates = new LatLng(p.lat, p.lon);
                MarkerIcon mi = new MarkerIcon(55, p.name + " (" + distance.format(getApplicationContext(), 1) + " " + direction + ")", alertPolicy.hasPeak(p.id));
                Bitmap bitmap = mi.createBitmap(getApplicationContext());
                float anchor = mi.getAnchorX();
                m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                m.setAnchor(anchor, 1f);
            }
        }

        // A peak is deleted when it is drawn now but no longer in the top set.
        for (int dbId: existingIds) {
            if (!presentIds.contains(dbId)) {
                toDelete.add(dbId);
            }
        }

        // pending redrawing
        for (int i = 0; i < peaks.size(); i ++) {
            Peak2 p = peaks.get(i);
            if (existingIds.contains(p.id)) {
                peaks.remove(i --);
            }
        }

        // Removes each stale marker from the map and from the list. The same i-- step applies to
        // this loop and the one for circles.
        for (int i = 0; i < peakMarkers.size(); i ++) {
            Marker m = peakMarkers.get(i);
            if (m.getTag() instanceof Peak2) {
                Peak2 p = (Peak2) m.getTag();
                if (toDelete.contains(p.id)) {
                    m.remove();
                    peakMarkers.remove(i --);
                }
            }
        }
        for (int i = 0; i < peakCircles.size(); i ++) {
            Circle c = peakCircles.get(i);
            if (c.getTag() instanceof Peak2) {
                Peak2 p = (Peak2) c.getTag();
                if (toDelete.contains(p.id)) {
                    c.remove();
                    peakCircles.remove(i --);
                }
            }
        }

        // add new
        for (Peak2 p: peaks) {
            Distance distance = Distance.of((int) DisplayUtils.GeoUtils.distance(locationProvider.getLastLocation().getLatitude(), locationProvider.getLastLocation().getLongitude(), p.lat, p.lon));
            String direction = DisplayUtils.bearingDirection(locationProvider.getLastLocation().getLatitude(), locationProvider.getLastLocation().getLongitude(), p.lat, p.lon, getApplicationContext());
            LatLng coordinates = new LatLng(p.lat, p.lon);

            MarkerIcon mi = new MarkerIcon(55, p.name + " (" + distance.format(getApplicationContext(), 1) + " " + direction + ")", alertPolicy.hasPeak(p.id));
            Bitmap bitmap = mi.createBitmap(getApplicationContext());
            float anchor = mi.getAnchorX();

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(coordinates)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(anchor, 1);

            // The tag lets the next redraw recognise this marker by its peak id.
            Marker lastAddedMarker = map.addMarker(markerOptions);
            lastAddedMarker.setTag(p);
            peakMarkers.add(lastAddedMarker);

            // The radius of 150 metres matches the distance at which peakChecker records a summit.
            Circle circle = map.addCircle(new CircleOptions()
                            .center(coordinates)
                            .radius(150)
                            .fillColor(getResources().getColor(R.color.colorPrimaryDimmedLt))
                            .strokeColor(getResources().getColor(R.color.colorPrimaryDimmed))
                            .strokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 1))
                    );
            circle.setTag(p);
            peakCircles.add(circle);
        }
    }

    /**
     * The marker is created on the first call only. Later calls just move it, so there is never
     * more than one location marker.
     */
    private void updateMyLocationMarker(double lat, double lon) {
        if (map == null) {
            return;
        }

        if (myLocationMarker == null) {
            Bitmap bitmap = MarkerBitmaps.createIconBitmap(this, false);
            LatLng coordinates = new LatLng(lat, lon);

            myLocationMarker = map.addMarker(new MarkerOptions()
                .title(getString(R.string.My_location))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .position(coordinates)
            );
        } else {
            myLocationMarker.setPosition(new LatLng(lat, lon));
        }
    }

    /**
     * Three separate thresholds are checked against three baselines. The camera follows after more
     * than 15 of movement, but only while the button is checked and the map exists. Peaks redraw
     * after more than 15, and a summit check starts after more than 10.
     */
    @Override
    public void onMovement(Location location, double bearing, long moveTime) {
        Log.d(getClass().getSimpleName(), "New location: " + location.getLatitude() + ", " + location.getLongitude());

        GeomagneticField gmf = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        declination = gmf.getDeclination();

        updateMyLocationMarker(location.getLatitude(), location.getLongitude());

        // The first fix here only sets the baseline; nothing moves until a later fix is far enough
        // from it.
        if (lastCameraLocation == null) {
            lastCameraLocation = new Location(location);
        } else {
            // The baseline changes only when the camera actually moves, so while follow mode is
            // off the distance keeps growing from the last followed position.
            if (DisplayUtils.GeoUtils.distance(lastCameraLocation, location) > 15) {
                if (fab.isChecked() && map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    lastCameraLocation = new Location(location);
                }
            }
        }

        if (lastRedrawLocation == null) {
            lastRedrawLocation = new Location(location);
        } else {
            if (DisplayUtils.GeoUtils.distance(lastRedrawLocation, location) > 15) {
                redrawPeaks();
                lastRedrawLocation = new Location(location);
            }
        }

        if (lastCheckLocation == null) {
            lastCheckLocation = new Location(location);
        } else {
            if (DisplayUtils.GeoUtils.distance(lastCheckLocation, location) > 10) {
                new Thread(peakChecker).start();
                lastCheckLocation = new Location(location);
            }
        }
    }

    @Override
    public void onCameraIdle() {
        cameraMoving = false;
    }

    /**
     * File loading runs on the executor, off the UI thread. The results go back through uiHandler
     * so the fields are set and the GPS and permission flow starts on the main thread. This
     * ordering makes sure peakStorage exists before any fix can reach onFirstFix.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // Falls back to the terrain map type when applyMapStyle reports that no style was applied.
        if (!MainActivity.applyMapStyle(this, googleMap, "RadarActivity")) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                final FileStorage.OfflineMapData offlineStorage = new FileStorage.OfflineMapData(getApplicationContext(), true, true);
                final SummitedPeaks policy = new SummitedPeaks(getApplicationContext());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        peakStorage = offlineStorage;
                        alertPolicy = policy;
                        checkGpsEnabled();
                    }
                });
            }
        });
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        cameraMoving = true;
    }

    /**
     * The toolbar up arrow behaves the same as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Request code 29 comes from checkGpsEnabled. If GPS is still off when the user returns, the
     * activity closes, because the radar cannot work without a fix.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 29: {
                // user returned from location settings
                if (MainActivity.isGpsEnabled(getApplicationContext())) {
                    checkPermissions();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.Please_enable_GPS), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // A Handler created without arguments binds to the looper of the current thread, here the
        // main thread, so work posted to it touches views safely.
        uiHandler = new Handler();

        progressScreen = (ProgressScreen) findViewById(R.id.progressScreen);
        locationProvider = new LocationTracker(RadarActivity.this);
        orientationSensor = new OrientationSensor(getApplicationContext(), false);

        // The button stays hidden until startOfflineMode. When it is checked, the camera jumps to
        // the last fix and all map gestures are turned off so only the heading and movement code
        // drive the view. When unchecked, gestures come back. If there is no fix yet, a toggle
        // does nothing.
        fab = (FloatingActionButtonOnOff) findViewById(R.id.fab);
        fab.hide();
        fab.setToggleListener(new FloatingActionButtonOnOff.ToggleListener() {
            @Override
            public void onToggled(View view, boolean newState) {
                Location location = locationProvider.getLastLocation();
                if (location == null) {
                    return;
                }
                if (newState) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    map.getUiSettings().setAllGesturesEnabled(false);
                } else {
                    map.getUiSettings().setAllGesturesEnabled(true);
                }
            }
        });

        progressScreen.showMessage(getString(R.string.Initializing_map));
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync later calls onMapReady, which starts the rest of the setup chain.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Stops the location and orientation callbacks and cancels any running download, interrupting
     * its thread, so nothing reaches a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationProvider != null) {
            locationProvider.stop();
        }
        if (orientationSensor != null) {
            orientationSensor.stop();
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Request code 90 is the only one handled. If every permission was granted, updates start; if
     * any was refused, the activity shows a toast and closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResults results = new PermissionResults(permissions, grantResults);
        switch (requestCode) {
            case 90: {
                if (results.allPermissionsGranted()) {
                    requestLocationUpdates();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.Please_grant_permissions), Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Sets declination and the location marker the same way onMovement does, then decides whether
     * the offline peaks can be used as they are. If storage is empty, or isNear fails for the fix
     * with 0.4, a new set is needed.
     */
    @Override
    public void onFirstFix(Location location) {
        GeomagneticField gmf = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        declination = gmf.getDeclination();

        updateMyLocationMarker(location.getLatitude(), location.getLongitude());

        Log.d(getClass().getSimpleName(), "location acquired");
        progressScreen.setInfoText(getString(R.string.Location_acquired));

        progressScreen.setInfoText(getString(R.string.Checking_offline_map_validity));
        if (peakStorage.getAllPeaks().size() == 0 || !peakStorage.isNear(location.getLatitude(), location.getLongitude(), 0.4)) {
            if (MainActivity.isNetworkAvailable(getApplicationContext())) {
                // The download area is the fix expanded by 80 * 1000.
                GeoBounds area = new GeoBounds();
                area.includeLocation(location);
                area.expand(80 * 1000);

                // Only one download runs at a time; an earlier one is cancelled before a new one
                // is submitted.
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                }
                // An error response shows its message and closes the activity. A result is saved
                // with saveAutomatic and then read back through a fresh OfflineMapData. Only if
                // saving succeeded does peakStorage switch to it and offline mode start; otherwise
                // the activity closes with an error toast.
                downloadTask = executor.submitWithResult(new GetPeaksInAreaRequest(getApplicationContext(), area, new BaseRequest.Callback<PeakTrip>() {
                    @Override
                    public Context getErrorContext(Response errorResponse) {
                        Toast.makeText(getApplicationContext(), errorResponse.message, Toast.LENGTH_SHORT).show();
                        finish();
                        return null;
                    }

                    @Override
                    public void onResult(PeakTrip peakTrip, Response response) {
                        progressScreen.setInfoText(RadarActivity.this.getString(R.string.Saving_offline_map));
                        boolean saved = FileStorage.OfflineMapData.saveAutomatic(RadarActivity.this.getApplicationContext(), peakTrip);
                        final FileStorage.OfflineMapData offlineMapData = new FileStorage.OfflineMapData(RadarActivity.this.getApplicationContext());
                        if (saved) {
                            peakStorage = offlineMapData;
                            startOfflineMode();
                        } else {
                            Toast.makeText(
                                    RadarActivity.this.getApplicationContext(),
                                    RadarActivity.this.getString(R.string.Error_saving_offline_map),
                                    Toast.LENGTH_SHORT
                            ).show();
                            finish();
                        }
                    }
                }));
                progressScreen.setInfoText(getString(R.string.Downloading_offline_map));
            } else {
                Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.Offline_map_need_to_be_updated_No_internet_connection),
                    Toast.LENGTH_LONG
                ).show();
                finish();
            }
        } else {
            startOfflineMode();
        }
    }
}

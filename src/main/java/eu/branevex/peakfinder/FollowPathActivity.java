/*
 * Shows one or more trails on a Google Map and guides the user along them using live location and
 * compass data. Startup runs as a chain: onCreate requests the map, onMapReady checks GPS and
 * location permission (through the settings screen or the permission callbacks), and
 * startLocationTracking then creates the tracker and compass and loads trails, either by id
 * through a request or from a JSON temp file. showTrails installs the trails, draws them and fits
 * the camera. After that, each location fix goes through onMovement, which picks a look-ahead
 * point on the trail list and refreshes the info panel and target marker, while compass callbacks
 * rotate the location marker and the waymark compass; trails, the current look-ahead index, last
 * location, heading and declination are fields shared by all these callbacks.
 */
package eu.branevex.peakfinder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.location.FileCleaner;
import app.location.LocationTracker;
import app.location.OrientationSensor;
import app.model.GeoBounds;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetTrailRequest;
import eu.branevex.peakfinder.binding.ActivityFollowPathBinding;
import eu.branevex.peakfinder.dialogs.ColoredButtonDialog;
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.GeoPoint;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.RouteOptions;
import eu.branevex.peakfinder.model.SlopeMath;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.TrailList;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.PermissionResults;
import eu.branevex.peakfinder.session.Settings;
import eu.branevex.peakfinder.session.FileStorage.TempFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowPathActivity extends PFActivity implements OnMapReadyCallback, LocationTracker.TrackerListener {

    /**
     * onRequestPermissionsResult reacts only to this code; results with any other code are
     * ignored.
     */
    private static int permissionRequestCode = 1;
    /**
     * Passed to the GPS settings screen so that onActivityResult can recognise the return from it.
     */
    private static int gpsRequestCode = 2;

    private ActivityFollowPathBinding binding;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private LocationTracker locationProvider;
    private OrientationSensor compass;
    /**
     * Kept so that onDestroy can cancel a trail download that is still running.
     */
    private Future<?> trailLoadTask;
    // reference store to trail markers (only those added to the map). The array is
    // cleared when the map data changes and all items are destroyed
    private ArrayList<Polyline> trailMarkers = new ArrayList<>();
    private Marker myLocationMarker = null;
    private Marker targetMarker = null;
    private Location lastLocation = null;
    /**
     * Look-ahead index on the trail list that the user is heading to; null until a location has
     * been matched, and reset to null when the direction is reversed.
     */
    private TrailList.TrailIndex currentPosition = null;
    /**
     * Set only for file input, so that onDestroy can delete the file handed over by
     * fileTrailIntent.
     */
    private File tempFile = null;
    private TrailList trails = new TrailList();
    private RouteOptions loadOptions = new RouteOptions(true, false, null);

    // device heading from the compass
    private double heading = 0;
    // map declination based on last location fix
    private double declination = 0;

    /**
     * Returns the union of every trail's path bounds, plus the current location marker when
     * includeTarget is true and that marker exists. With no trails and no marker, the bounds stay
     * as freshly constructed.
     */
    private GeoBounds buildBounds(boolean includeTarget) {
        GeoBounds bounds = new GeoBounds();
        for(Trail trail : trails) {
            bounds.includeBounds(trail.path.toBounds());
        }
        if(includeTarget && myLocationMarker != null) {
            bounds.includePoint(myLocationMarker.getPosition());
        }
        return bounds;
    }

    /**
     * Intent to show follow path for a trail
     */
    public static Intent trailIntent(Context ctx, long trailId) {
        // The id is read back under the same "trailId" key in startLocationTracking, which then
        // loads the trail through GetTrailRequest.
        Intent intent = new Intent(ctx, FollowPathActivity.class);
        intent.putExtra("trailId", trailId);
        return intent;
    }

    /**
     * Intent that will load an array of trails and show navigation info from it
     */
    public static Intent fileTrailIntent(Context ctx, ArrayList<Trail> trails) throws IOException {
        // Serialises each trail with toJson into one JSON array and writes it to a temp file with
        // a ".pf" suffix. Only the absolute path travels in the intent under "file";
        // startLocationTracking parses it back into Trail objects, and onDestroy deletes it. Any
        // IOException from the write reaches the caller.
        JSONArray arr = new JSONArray();
        for(Trail trail : trails) {
            arr.put(trail.toJson());
        }
        File file = TempFiles.writeTempBytes(ctx, arr.toString().getBytes(), ".pf");
        Intent intent = new Intent(ctx, FollowPathActivity.class);
        intent.putExtra("file", file.getAbsolutePath());
        return intent;
    }

    private void ensureLocationPermission() {
        // Both fine and coarse location must already be granted to start tracking right away.
        // Otherwise the request is made, and the answer comes back through
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            startLocationTracking();

        } else {
            // request permission
            MainActivity.requestLocationPermissionsFrom(this);
        }
    }

    private void updateTrailInfo() {
        // Nothing is shown until a look-ahead index exists, which showTrails or onMovement set.
        if(currentPosition == null) {
            return;
        }

        // Despite its name, this holds the trail index nearest the user's position. It anchors
        // both the remaining-route totals and the current-segment row.
        TrailList.TrailIndex distanceToTrailStart = trails.nearestIndex(lastLocation.getLatitude(), lastLocation.getLongitude());
        GeoPath.PathStatistics remainingStats = new GeoPath.PathStatistics();
        if(distanceToTrailStart != null) {
            // Totals (length, duration, elevation gain) of the trail list from the nearest trail
            // and point onward, as computed by getPathSlice. They feed the three summary views
            // below.
            remainingStats = trails.getPathSlice(distanceToTrailStart.trailIndex, distanceToTrailStart.pointIndex);

            if(lastLocation != null) {
                GeoPoint currentPosition = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude());
                GeoPoint nearestTrailPoint = trails.pointAt(trails.nearestIndex(lastLocation.getLatitude(), lastLocation.getLongitude()));
                if(nearestTrailPoint != null) {
                    double dist = DisplayUtils.GeoUtils.distance(currentPosition, nearestTrailPoint);
                    // further than 500m from the trail
                    if(dist > 500) {
                        double elevationDiff = nearestTrailPoint.alt - currentPosition.alt;
                        double trailTime = SlopeMath.pathDistanceFactor(dist, elevationDiff);
                        String info = Distance.of((int)dist).format(getApplicationContext(), 1) + " | " +DisplayUtils.DurationFormatter.formatDuration(trailTime) + " | " + ElevationFormatter.fromMeters(elevationDiff).format(getApplicationContext());
                    }
                }
            }
            binding.distance.setText(Distance.of((int)remainingStats.lengthMeters).format(getApplicationContext(), 1));
            binding.duration.setText(DisplayUtils.DurationFormatter.formatDuration(remainingStats.duration));
            binding.elevationGain.setText(ElevationFormatter.fromMeters((int)remainingStats.elevationGain).format(getApplicationContext()));

            // current segment
            Trail currTrail = trails.get(distanceToTrailStart.trailIndex);
            if(currTrail != null) {
                GeoPath path = currTrail.path;
                GeoPath.PathStatistics segmentStats = path.computeStats(distanceToTrailStart.pointIndex, path.size());
                binding.currSegRow.setVisibility(View.VISIBLE);
                binding.currSegWaymark.setWaymark(currTrail.getWaymark());
                // An empty trail name is replaced by a localised placeholder.
                binding.currSegName.setText(currTrail.name.length() == 0?getString(R.string.Unnamed_trail):currTrail.name);
                String freeText = Distance.of((int)segmentStats.lengthMeters).format(getApplicationContext(), 1) + " | " +
                  DisplayUtils.DurationFormatter.formatDuration(segmentStats.duration) + " | " +
                  ElevationFormatter.fromMeters((int)segmentStats.elevationGain).format(getApplicationContext());
                binding.currSegText.setText(freeText);
            } else {
                binding.currSegRow.setVisibility(View.GONE);
            }

        } else {
            binding.currSegRow.setVisibility(View.GONE);
        }
        // From here on, the look-ahead index drives the compass waymark, the next two waymark
        // previews and the target marker.
        GeoPoint nextTrailPoint = trails.pointAt(currentPosition);
        if(nextTrailPoint != null) {
            Trail usedTrail = trails.get(currentPosition.trailIndex);
            // The two following trails feed the preview waymarks; each preview view is hidden when
            // get returns null for its index.
            Trail nextTrail = trails.get(currentPosition.trailIndex + 1);
            Trail nextNextTrail = trails.get(currentPosition.trailIndex + 2);

            // A blank Marker is used when there is no trail at the current index, so the compass
            // view still receives a waymark.
            binding.waymarkCompass.setWaymark(usedTrail != null?usedTrail.getWaymark():new eu.branevex.peakfinder.model.Marker());
            if(nextTrail != null) {
                binding.nextWaymark.setVisibility(View.VISIBLE);
                binding.nextWaymark.setWaymark(nextTrail.getWaymark());
            } else {
                binding.nextWaymark.setVisibility(View.GONE);
            }

            if(nextNextTrail != null) {
                binding.nextNextWaymark.setVisibility(View.VISIBLE);
                binding.nextNextWaymark.setWaymark(nextNextTrail.getWaymark());
            } else {
                binding.nextNextWaymark.setVisibility(View.GONE);
            }
            if(usedTrail != null) {
                // The target dot sits on the look-ahead point and takes the colour of the trail
                // that contains it.
                drawTargetMarker(nextTrailPoint.lat, nextTrailPoint.lng, usedTrail.getWaymark().color);
            }
        }
    }

    private void startLocationTracking() {
        // Tracker and compass exist only after location access is settled. onResume and onPause
        // start and stop them only when they are non-null.
        locationProvider = new LocationTracker(this);
        compass = new OrientationSensor(this, false);
        compass.setListener(new OrientationSensor.OrientationListener() {
            @Override
            public void onOrientationChanged(double azimut, double pitch, double roll) {
                // Adds the declination from the last fix (set in onMovement) to the compass
                // azimuth. For example, azimuth 80 and declination 5 give heading 85; with a
                // camera bearing of 30, the location marker is rotated by 55.
                heading = azimut + declination;
                if(myLocationMarker != null) {
                    myLocationMarker.setRotation((float)heading - (float)map.getCameraPosition().bearing);
                    if(currentPosition != null) {
                        GeoPoint nextTrailPoint = trails.pointAt(currentPosition);
                        if(nextTrailPoint != null) {
                            double currentAngle = DisplayUtils.GeoUtils.bearing(myLocationMarker.getPosition().latitude, myLocationMarker.getPosition().longitude,
                              nextTrailPoint.lat, nextTrailPoint.lng);
                            // Difference between where the device points and the bearing to the
                            // look-ahead point. Heading 85 and target bearing 100 give -15, which
                            // the waymark compass displays.
                            double angleDiff = (heading - currentAngle);
                            binding.waymarkCompass.setAngle(angleDiff);
                        }
                    }
                }
            }
        });
        // Called directly because tracker and compass were created after the activity had already
        // resumed. This starts location updates and the compass, and refits the camera.
        onResume();
        // show content
        if(getIntent().hasExtra("trailId")) {
            binding.progressScreen.showMessage(getString(R.string.Downloading_data));
            final long trailId = getIntent().getLongExtra("trailId", 0);
            // Runs the trail download on the executor; the Future is kept so onDestroy can cancel
            // it.
            trailLoadTask = executor.submit(new GetTrailRequest(getApplicationContext(), trailId, loadOptions, new BaseRequest.Callback<Trail>() {
                @Override
                public Context getErrorContext(Response errorResponse) {
                    // A failed load shows a toast and closes the screen; returning null means no
                    // context is handed back for further error display.
                    Toast.makeText(getApplicationContext(), getString(R.string.Trail_not_found), Toast.LENGTH_SHORT).show();
                    finish();
                    return null;
                }

                @Override
                public void onResult(Trail result, Response response) {
                    // Wraps the single loaded trail in a list so both input paths share
                    // showTrails.
                    showTrails(new ArrayList<Trail>(Collections.singletonList(result)));
                }
            }));
        } else if(getIntent().hasExtra("file")) {
            String fileName = getIntent().getStringExtra("file");
            if(fileName == null) {
                // A missing path becomes an empty one, so reading fails and the screen closes
                // through the catch below.
                fileName = "";
            }
            tempFile = new File(fileName);
            JSONArray trail = new JSONArray();
            // file has to be a valid trail file
            try {
                String txt = FileCleaner.readText(tempFile);
                // When readText gives null, the array stays empty and the screen opens with no
                // trails.
                if(txt != null) {
                    trail = new JSONArray(txt);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.Error_reading_data), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            for(int i = 0; i < trail.length(); i++) {
                try {
                    // Elements that do not parse as a trail are skipped with a stack trace,
                    // without dropping the rest of the file.
                    JSONObject obj = trail.getJSONObject(i);
                    Trail newTrail = new Trail(obj);
                    trails.add(newTrail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Passes the field's own list; showTrails copies it into a new TrailList.
            showTrails(trails);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void refreshTrailMarkers() {
        // remove old markers
        for(Polyline marker : trailMarkers) {
            marker.remove();
        }
        trailMarkers.clear();

        for(Trail trail : trails) {
            // One polyline per trail, in the trail's colour, 3 dp wide.
            Polyline pline = map.addPolyline(new PolylineOptions()
                    .addAll(trail.path.toLatLngs())
                    .color(trail.color)
                    .width(DisplayUtils.dpToPx(getApplicationContext(), 3)));
            trailMarkers.add(pline);
        }
    }


    private void showTrails(ArrayList<Trail> trails) {
        // Replaces the trail list, so all later lookups (nearestIndex, pointAfterDistance,
        // reverse) work on these trails.
        this.trails = new TrailList(trails);
        refreshTrailMarkers();
        // hide progress content
        binding.progressScreen.hide();
        // compute map bounds to fit all trail points
        GeoBounds bounds = buildBounds(false);
        // add last location as well
        Location lastLocation = OfflineContent.LastLocations.readLastLocation(getApplicationContext());
        if(lastLocation != null) {
            this.lastLocation = lastLocation;
            bounds.include(lastLocation.getLatitude(), lastLocation.getLongitude());
            updateLocationMarker(lastLocation);
            // Uses the same look-ahead value of 20 as onMovement, so the initial target matches
            // the one later fixes would choose.
            this.currentPosition = this.trails.pointAfterDistance(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    20);
            updateTrailInfo();
        }

        // moveCamera needs the map, which is already set because this path starts from onMapReady;
        // 50 dp of padding keeps lines off the screen edges.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), 50)));

        if(Settings.shouldShowPathFollowPopup(getApplicationContext())) {

            // Safety notice with no cancel-by-outside-touch: Continue only closes the dialog,
            // Cancel closes the whole screen. The show time is recorded right away so that
            // Settings can decide when to show it again.
            ColoredButtonDialog warningDialog = new ColoredButtonDialog(this)
                .withTitle(getString(R.string.Safe_usage))
                .withMessage(getString(R.string.Peak_Finder_does_not_guarantee_accuracy_and_validity_of_trail_data_If_you_find_any_incorrect_data_please_cpntact_us_at_pfsupportemail))
                .withPositiveButton(getString(R.string.to_Continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .withNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            warningDialog.setCancelable(false);
            warningDialog.show();
            Settings.setPathFollowPopupShowTime(getApplicationContext(), System.currentTimeMillis(), true);

        }
    }

    private void drawTargetMarker(double lat, double lng, int color) {
        // Draws a filled dot in the trail colour with a white ring, into a square bitmap 12 dp
        // wide.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int bitmapSize = DisplayUtils.dpToPx(getApplicationContext(), 12);
        int strokeWidth = DisplayUtils.dpToPx(getApplicationContext(), 1.5);
        Bitmap pin = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        // translate to center to draw from the center
        canvas.translate(bitmapSize / 2f, bitmapSize / 2f);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Shrinks the radius by half the stroke width so the ring stays inside the bitmap. If
        // bitmapSize is 24 px and strokeWidth 3 px, the radius is 12 - 1.5 = 10.5, and the
        // stroke's outer edge reaches exactly 12.
        float radius = (float)(bitmapSize / 2.0f - (strokeWidth/2.0f));
        canvas.drawCircle(0, 0, radius, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(0, 0, radius, paint);

        // The marker is created once; later calls only swap its icon (the colour may change with
        // the trail) and move it. Its rotation is set only at creation.
        if(targetMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title(getString(R.string.Target))
                    .infoWindowAnchor(.5f, .5f)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(pin));

            targetMarker = map.addMarker(markerOptions);
            targetMarker.setRotation((float)heading - (float)map.getCameraPosition().bearing);
        } else {
            targetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pin));
            targetMarker.setPosition(new LatLng(lat, lng));
        }
    }

    private void updateMyLocationMarker(double lat, double lng) {
        // The location marker is created with its icon and initial rotation on first use; later
        // calls only move it, and the compass listener keeps its rotation up to date.
        if(myLocationMarker == null) {
            Bitmap pin = MarkerBitmaps.createIconBitmap(getApplicationContext(), true);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .infoWindowAnchor(.5f, .5f)
                    .anchor(0.5f, 0.5f)
                    .title(getString(R.string.My_location))
                    .icon(BitmapDescriptorFactory.fromBitmap(pin));

            myLocationMarker = map.addMarker(markerOptions);
            myLocationMarker.setRotation((float)heading - (float)map.getCameraPosition().bearing);
        } else {
            myLocationMarker.setPosition(new LatLng(lat, lng));
        }
    }

    private void updateLocationMarker(Location location) {
        updateMyLocationMarker(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onMovement(Location location, double distanceSinceLastRecord, long recordTimestamp) {
        // Declination is refreshed on every fix because the compass listener adds it to each new
        // azimuth.
        lastLocation = location;
        declination = DisplayUtils.GeoUtils.magneticDeclination(lastLocation);
        updateLocationMarker(location);
        // Look-ahead index on the trail list, found with the value 20. When no index is found, the
        // previous target is kept.
        TrailList.TrailIndex nextPos = trails.pointAfterDistance(location.getLatitude(), location.getLongitude(), 20);
        if(nextPos != null) {
            // The info panel and target marker are redrawn only when the look-ahead index changes,
            // so fixes that resolve to the same point cause no UI work.
            if(currentPosition == null || !currentPosition.isSameAs(nextPos)) {
                currentPosition = nextPos;
                updateTrailInfo();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Falls back to the terrain map type when no custom style is applied.
        if(!MainActivity.applyMapStyle(this, googleMap, "FollowPathActivity")) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        // With GPS off, the system location settings open, and onActivityResult continues the
        // chain. Otherwise the permission check follows directly.
        if(!MainActivity.isGpsEnabled(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Please_enable_GPS), Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), gpsRequestCode);
        } else {
            ensureLocationPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if request code is from the GPS settings. Check for GPS status.
        // The user should leave the settings and return to the map (with GPS hopefully on)
        super.onActivityResult(requestCode, resultCode, data);

        // Only the return from the GPS settings screen matters here. GPS still being off closes
        // the screen.
        if(requestCode == gpsRequestCode) {
            if(MainActivity.isGpsEnabled(getApplicationContext())) {
                ensureLocationPermission();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.Please_enable_GPS), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFollowPathBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Toolbar toolbar = binding.toolbar;
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Hidden until updateTrailInfo has a nearest trail to describe.
        binding.currSegRow.setVisibility(View.GONE);
        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        if(mapFragment != null){
            // Everything after layout (GPS check, permissions, tracking, trail loading) waits for
            // onMapReady.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu entry gets item id Menu.NONE, which is how onOptionsItemSelected
        // recognises it.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Revert_direction);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(locationProvider != null) {
            locationProvider.stop();
        }
        if(compass != null) {
            compass.stop();
        }
        if(trailLoadTask != null) {
            trailLoadTask.cancel(true);
        }

        // The temp file survives a configuration change, because the recreated activity gets the
        // same intent and reads the file again.
        if(tempFile != null && !isChangingConfigurations()) {
            tempFile.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if(item.getItemId() == Menu.NONE) {
            currentPosition = null;
            trails.reverse();
            // recalculate
            if(lastLocation != null) {
                onMovement(lastLocation, 0, 0);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped while paused and restarted in onResume, so no location or sensor callbacks
        // arrive in the background.
        if(locationProvider != null) {
            locationProvider.stop();
        }
        if(compass != null) {
            compass.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResults permissionResults = new PermissionResults(permissions, grantResults);

        if(requestCode == permissionRequestCode) {
            if(permissionResults.allPermissionsGranted()) {
                // all requested permissions are granted
                startLocationTracking();
            } else {
                // all or some weren't granted
                Toast.makeText(getApplicationContext(), getString(R.string.Permission_not_granted), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(locationProvider != null) {
            // launch location pooling
            locationProvider.start(5000, 5, this);
        }

        if(compass != null) {
            compass.start();
        }
        // zoom to fit bounds of all displayed trails
        if(map != null) {
            // Camera choice: with no location marker, fit all trails. With a marker that is
            // already visible, leave the camera alone. Otherwise fit the trails together with the
            // marker.
            GeoBounds bounds;
            // don't change bounds if the view currently contains user position
            if(myLocationMarker == null) {
                bounds = buildBounds(false);
            } else {
                GeoBounds currentCameraBounds = new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds);
                bounds = buildBounds(true);
                if(currentCameraBounds.containsPoint(myLocationMarker.getPosition())) {
                    return;
                }
            }
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), 50)));

        }
    }

    @Override
    public void onFirstFix(Location location) {
        // The first fix takes the same path as later movements, using zero distance and timestamp.
        onMovement(location, 0, 0);
    }

}

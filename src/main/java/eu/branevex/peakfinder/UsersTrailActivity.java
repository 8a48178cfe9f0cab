/*
 * Shows one user trail, fetched by id, on a Google map with a list of segment rows, and tracks the
 * device with a marker that turns with the compass heading. onCreate reads the request from the
 * launching intent and asks for the map; the download starts only in onMapReady, and its result is
 * stored in trailData and shown by showTrailData. After that, the rows in binding.cont hold the
 * segments: getSegments, redrawOverlays and mergeSegmentRows all read them back from the rows, and
 * loadRowsFromTrailData rebuilds them from trailData. The nested TrailRequest, TrailResult and
 * TrailResultContract let another screen open this one and read its result through the Activity
 * Result API.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContract;

import app.location.LocationTracker;
import app.location.FileCleaner;
import app.location.OrientationSensor;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.binding.UsersTrailBinding;
import eu.branevex.peakfinder.fragment.PFMapFragment;
import eu.branevex.peakfinder.layout.HikePlannerSegmentRow;
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserTrailRequest;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersTrailActivity extends PFActivity implements OnMapReadyCallback, LocationTracker.TrackerListener{
    private UsersTrailBinding binding;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private LocationTracker locationTracker;
    private OrientationSensor compassSensor;
    /**
     * Handle to the running download; it is cancelled before a new one is submitted and again in
     * onDestroy.
     */
    private Future<?> loadTask;
    private UserTrail trailData;
    /**
     * Created on the first location update that arrives after the map is ready, then only moved.
     */
    private Marker locationMarker = null;
    /**
     * Map objects drawn for the current rows, kept so clearOverlays can remove them before each
     * redraw.
     */
    private ArrayList<com.google.android.gms.maps.model.Polyline> segmentOverlays = new ArrayList<>();
    private ArrayList<Marker> routeOverlays = new ArrayList<>();
    /**
     * Magnetic declination in degrees at the last known position; it stays 0 until the first fix,
     * so the heading is uncorrected until then.
     */
    private double declination = 0;
    private TrailRequest request = new TrailRequest();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = UsersTrailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        locationTracker = new LocationTracker(this);
        compassSensor = new OrientationSensor(this, false);
        binding.progressScreen.show();

        // Example: a magnetic bearing of 350 with a declination of 4 turns the marker to 354.
        compassSensor.setListener(new OrientationSensor.OrientationListener() {
            @Override
            public void onOrientationChanged(double bearing, double tilt, double deviation) {
                // Correct the magnetic heading by the local declination
                double bear = bearing + declination;

                if (locationMarker != null)
                    locationMarker.setRotation((float)(bear));
            }
        });

        // Keeps the follow button out of the swipe container's touch handling.
        binding.swipeUpContainer.addTouchExcludedView(binding.follow);
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        binding.progressScreen.setInfoText(getString(R.string.Downloading_data));
        // Replaces the default request with the id and options carried by the intent; a missing id
        // becomes 0.
        request = new TrailRequest(getIntent());

        binding.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Passes the current rows' segments, so a follow started while rows are joined
                    // uses the joined segments; any failure only shows a toast.
                    startActivity(FollowPathActivity.fileTrailIntent(UsersTrailActivity.this, getSegments()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.Error_saving_data),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Joining works on the rows now shown, while unchecking rebuilds the rows from trailData;
        // both change the rows, so the map is redrawn afterwards.
        binding.joinConsecutiveSegments.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                mergeSegmentRows();
            else
                loadRowsFromTrailData();

            redrawOverlays();
        });

        // The download starts in onMapReady, so if the fragment is not found, no trail is loaded.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap p1) {
        googleMap = p1;
        // Terrain is the fallback when no custom style was applied.
        if (!MainActivity.applyMapStyle(this, googleMap, "UsersTrailAct"))
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        binding.progressScreen.showMessageResource(R.string.Downloading_data);

        SnapshotOptions options = new SnapshotOptions();
        options.userOptions = new UserOptions(10000);
        options.snapshotArea = -1;
        // Asks for coincident trails, which showTrailData links and the rows can select.
        options.coincidentTrails = true;
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = executor.submit(new GetUserTrailRequest(getApplicationContext(), request.id, options, new BaseRequest.Callback<UserTrail>() {
            @Override
            public Context getErrorContext(Response response) {
                loadingDialog.hide();
                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                UsersTrailActivity.this.finish();
                return null;
            }

            @Override
            public void onResult(UserTrail trail, Response response) {
                loadingDialog.hide();

                trailData = trail;
                showTrailData();
            }
        }));
    }

    private void showTrailData() {
        trailData.linkCoincidentTrails(true);
        binding.progressScreen.hide();
        binding.name.setText(trailData.getDisplayName(getApplicationContext()));
        // A description made only of whitespace counts as empty and hides the view.
        if (trailData.description.trim().length() == 0) {
            binding.description.setVisibility(View.GONE);
            binding.description.setText("");
        }
        else {
            binding.description.setVisibility(View.VISIBLE);
            binding.description.setText(trailData.description);
        }

        // Sums the statistics of every segment so the camera can fit the bounds of the whole
        // trail, with 40 dp of padding.
        GeoPath.PathStatistics stats = new GeoPath.PathStatistics();
        for (Trail segment : trailData.getPath())
            stats.add(segment.path.getStats());

        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(stats.bounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), 40.0)));
        // Rows must be built before redrawOverlays, because the overlays are read back from the
        // rows.
        loadRowsFromTrailData();

        redrawOverlays();
    }

    private void loadRowsFromTrailData() {
        binding.cont.removeAllViews();

        for (final Trail segment : trailData.getPath())
            addSegmentRow(segment);
    }

    private HikePlannerSegmentRow addSegmentRow(Trail segment) {
        HikePlannerSegmentRow row = new HikePlannerSegmentRow(this);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The row gets its own Trail, built from the given segment, and attaches the shared click
        // and coincident-trail listeners.
        row.setSegment(new Trail(segment));
        binding.cont.addView(row);
        row.setOnClickListener(rowClickListener);
        row.setOnCoincidentTrailSelectedListener(coincidentTrailListener);

        return row;
    }

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof HikePlannerSegmentRow) {
                HikePlannerSegmentRow row = (HikePlannerSegmentRow) view;
                // Tapping a row moves the camera to that segment's start point without changing
                // the zoom.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(row.getSegment().getStartPoint()));
            }
        }
    };

    private HikePlannerSegmentRow.OnCoincidentTrailSelectedListener coincidentTrailListener = new HikePlannerSegmentRow.OnCoincidentTrailSelectedListener() {
        @Override
        public void onCoincidentTrailSelected(HikePlannerSegmentRow row) {
            // Choosing a coincident trail in a row changes what is drawn, so all overlays are
            // rebuilt.
            redrawOverlays();
        }
    };

    // Joins consecutive rows that share the same waymark into a single segment
    private void mergeSegmentRows() {
        // Walks the rows and keeps appending each following row's path to previous while their
        // waymark specs match, then replaces the rows with the joined segments. Example with
        // waymarks A, A, B: i=0 starts previous from row 0; j=1 matches and is appended; j=2
        // differs, so A+A is stored and i becomes 1, which the loop raises to 2; row 2 is the last
        // child, so B is stored alone, giving two rows.
        ArrayList<Trail> segments = new ArrayList<>();
        Trail previous = null;

        for (int i = 0; i < binding.cont.getChildCount(); i++) {
            View view = binding.cont.getChildAt(i);

            if (!(view instanceof HikePlannerSegmentRow))
                continue;
            HikePlannerSegmentRow currentRow = (HikePlannerSegmentRow)view;
            String currentWaymark, previousWaymark;

            if (previous == null) {
                // The first row of a run starts from a new Trail with empty coincident lists, so
                // joined segments carry no coincident trails.
                previous = new Trail(currentRow.getSegment());
                previous.setCoincidentTrailIds(new ArrayList<>());
                previous.setCoincidentTrails(new ArrayList<>());
            }

            // A run that starts at the last child has nothing to join and is stored as it is.
            if (i == binding.cont.getChildCount() - 1) {
                segments.add(previous);
                break;
            }
            for (int j = i + 1; j < binding.cont.getChildCount(); j++) {
                view = binding.cont.getChildAt(j);
                if (!(view instanceof HikePlannerSegmentRow))
                    continue;
                HikePlannerSegmentRow nextRow = (HikePlannerSegmentRow)view;
                currentWaymark = nextRow.getSegment().getWaymark().getSpec();
                previousWaymark = previous.getWaymark().getSpec();

                // Objects.equals treats two null specs as equal, so segments without a spec are
                // joined too.
                if (!Objects.equals(currentWaymark, previousWaymark)) {
                    segments.add(previous);
                    previous = null;
                    // Setting i to j-1 makes the outer loop's i++ resume at row j, which starts
                    // the next run.
                    i = j - 1;
                    break;
                }

                try {
                    // If appending fails, the error is printed and that row's path is left out
                    // while the run continues.
                    previous.path.append(nextRow.getSegment().path);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When the run reaches the last child, it is stored and i is set to j so the outer
                // loop ends.
                if (j == binding.cont.getChildCount() - 1) {
                    segments.add(previous);
                    i = j;
                }
            }
        }

        binding.cont.removeAllViews();
        for (Trail segment : segments)
            addSegmentRow(segment);
    }

    /**
     * Returns the rows' segments in display order, skipping any child that is not a segment row.
     */
    public ArrayList<Trail> getSegments() {
        ArrayList<Trail> segments = new ArrayList<>();
        for (int i = 0; i < binding.cont.getChildCount(); i++) {
            View view = binding.cont.getChildAt(i);
            if (!(view instanceof HikePlannerSegmentRow))
                continue;

            HikePlannerSegmentRow row = (HikePlannerSegmentRow)view;
            segments.add(row.getSegment());
        }

        return segments;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationTracker != null)
            locationTracker.stop();
        if (compassSensor != null)
            compassSensor.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates come back through onFirstFix and onMovement while the screen is in front.
        if (locationTracker != null)
            locationTracker.start(1000, 1f, this);
        if (compassSensor != null)
            compassSensor.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationTracker != null)
            locationTracker.stop();
        if (compassSensor != null)
            compassSensor.stop();
        // Cancels the download if it is still running.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public void onFirstFix(Location loc) {
        // The first fix is handled like a move with no distance or time, so declination and the
        // marker are set at once.
        onMovement(loc, 0, 0);
    }

    @Override
    public void onMovement(Location loc, double distance, long time) {
        // The field model needs the position and the current time; getDeclination gives degrees,
        // positive east of true north.
        GeomagneticField field = new GeomagneticField(
                (float)loc.getLatitude(),
                (float)loc.getLongitude(),
                (float)loc.getAltitude(),
                System.currentTimeMillis()
        );
        declination = field.getDeclination();
        updateLocationMarker(loc.getLatitude(), loc.getLongitude());
    }

    private void clearOverlays() {
        for (com.google.android.gms.maps.model.Polyline segment : segmentOverlays)
            segment.remove();
        // Both lists are cleared after their map objects are removed, so a later redraw never
        // removes an object twice.
        segmentOverlays.clear();

        for (Marker marker : routeOverlays)
            marker.remove();
        routeOverlays.clear();
    }

    private void redrawOverlays() {
        clearOverlays();
        ArrayList<Trail> segments = new ArrayList<>();
        // Reads the segments from the rows, so joined rows and coincident choices show on the map.
        for (int i = 0; i < binding.cont.getChildCount(); i++) {
            View view = binding.cont.getChildAt(i);
            if (!(view instanceof HikePlannerSegmentRow))
                continue;
            HikePlannerSegmentRow row = (HikePlannerSegmentRow)view;
            segments.add(row.getSegment());
        }

        for (Trail segment : segments) {
            com.google.android.gms.maps.model.Polyline overlay = PFMapFragment.createTrailLine(getApplicationContext(), googleMap, segment);
            segmentOverlays.add(overlay);
        }

        // Markers for all segments are built together, sorted by time.
        ArrayList<Marker> trailMarkers = HikePlannerActivity.createTrailMarkers(
                getApplicationContext(),
                googleMap,
                segments,
                HikePlannerActivity.SortMode.TIME
        );
        routeOverlays.addAll(trailMarkers);
    }

    private void updateLocationMarker(double latitude, double longitude) {
        // Fixes that arrive before the map is ready are dropped; the next update creates the
        // marker.
        if (googleMap == null)
            return;

        if (locationMarker == null) {
            Bitmap bmp = MarkerBitmaps.createIconBitmap(getApplicationContext(), true);
            // The centre anchor makes the compass rotation turn the icon around the position.
            MarkerOptions markerOptions = new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(latitude, longitude))
                    .title(getString(R.string.Your_location))
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp));
            locationMarker = googleMap.addMarker(markerOptions);
        }
        else
            locationMarker.setPosition(new LatLng(latitude, longitude));
    }

    /**
     * Launch arguments: the trail id and optional snapshot options, carried in the intent extras
     * "id" and "returnOptions".
     */
    public static class TrailRequest {
        public int id = 0;
        public SnapshotOptions options = null;

        public TrailRequest() {

        }

        public TrailRequest(int id, SnapshotOptions options) {
            this.id = id;
            this.options = options;
        }

        public TrailRequest(Intent intent) {
            id = intent.getIntExtra("id", 0);
            String optionsStr = intent.getStringExtra("returnOptions");
            if (optionsStr != null) {
                try {
                    // Options that are not valid JSON are printed and left null.
                    options = new SnapshotOptions(new JSONObject(optionsStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Writes the same extras that the Intent constructor reads, aimed at this activity.
         */
        private Intent toIntent(Context context) {
            Intent intent = new Intent(context, UsersTrailActivity.class);
            intent.putExtra("id", id);
            if (options != null)
                intent.putExtra("returnOptions", options.toJson().toString());
            return intent;
        }
    }

    public static class TrailResult {
        private UserTrail trail = null;
        private boolean updated = false;
        private boolean removed = false;

        private TrailResult() {

        }

        /**
         * Reads the trail from the JSON file named by the "filePath" extra; a missing path,
         * unreadable file or bad JSON leaves trail null.
         */
        private TrailResult(Intent intent) {
            String filePath = intent.getStringExtra("filePath");
            if (filePath != null) {
                File file = new File(filePath);
                try {
                    String data = FileCleaner.readText(file);
                    if (data != null) {
                        try {
                            trail = new UserTrail(new JSONObject(data));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Both flags keep false when the extra is absent.
            updated = intent.getBooleanExtra("updated", updated);
            removed = intent.getBooleanExtra("removed", removed);
        }
    }

    public static class TrailResultContract extends ActivityResultContract<TrailRequest, TrailResult> {
        @Override
        public Intent createIntent(Context context, TrailRequest trailRequest) {
            // A null request launches with the defaults: id 0 and no options.
            if (trailRequest == null)
                trailRequest = new TrailRequest();
            return trailRequest.toIntent(context);
        }

        @Override
        public TrailResult parseResult(int i, Intent intent) {
            // A result other than OK, or one without an intent, yields null instead of a
            // TrailResult.
            if (i != Activity.RESULT_OK || intent == null)
                return null;
            return new TrailResult(intent);
        }
    }
}

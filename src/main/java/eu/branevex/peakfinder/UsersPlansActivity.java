package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.location.GpsLocationFinder;
import app.location.ViewHelper;
import app.model.GeoBounds;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetMapObjectsRequest;
import eu.branevex.peakfinder.binding.ActivityUsersPlansBinding;
import eu.branevex.peakfinder.dialogs.AddPlanDialog;
import eu.branevex.peakfinder.dialogs.ScrollContentDialog;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.PlanCluster;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.SearchResults;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.model.TrackSegment;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

/**
 * Map screen of plan markers. A trek plan gets a marker at its track start. A plan with peaks also
 * joins one cluster marker per peak, so one plan can sit in several clusters.
 */
public class UsersPlansActivity extends PFActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener 
{

    private ActivityUsersPlansBinding binding;
    private ProgressBar progressBar;

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private GpsLocationFinder locationTracker;

    private ArrayList<Marker> markers = new ArrayList<>();
    private Polygon trekLine = null;

    private LatLng lastSearchCenter = null;
    private Future<?> planLoadFuture = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityUsersPlansBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        
        // The toolbar setup here is the same as in UsersRecordsAndPlansActivity.
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        progressBar = findViewById(R.id.loading);

        FloatingActionButton addPlan = findViewById(R.id.addPlan);
        addPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddPlanDialog(UsersPlansActivity.this, new AddPlanDialog.PlanAccessChecker() {
                    @Override
                    public boolean isAscentAllowed() 
                    {
                        // Both plan types use request code 60, which onActivityResult checks
                        // before reloading.
                        startActivityForResult(AddRecordActivity.createIntent(UsersPlansActivity.this,
                                Record.RecordType.ASCENT_PLAN), 60);
                        return true;
                    }

                    @Override
                    public boolean isTrekAllowed() 
                    {
                        startActivityForResult(AddRecordActivity.createIntent(UsersPlansActivity.this,
                                Record.RecordType.TREK_PLAN), 60);
                        return true;
                    }
                }).show();
            }
        });

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for request 60 that returns RESULT_OK triggers a reload; cancelled or
        // unrelated results change nothing.
        if (requestCode == 60 && resultCode == Activity.RESULT_OK) {
            
            lastSearchCenter = null;
            loadPlans();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The tracker is only created once the map arrives in onMapReady, so it can still be
        // null here.
        if (locationTracker != null) {
            locationTracker.stop();
        }
    }

    /**
     * Collects the ids of every record held by a cluster marker, for the load request. A plan
     * spread over several peak clusters appears once per cluster, so the list can hold duplicates.
     */
    private ArrayList<Integer> getShownRecordIds() 
    {
        ArrayList<Integer> ids = new ArrayList<>();

        for (Marker m : markers) 
        {
            if (m.getTag() instanceof PlanCluster)     
                for (Record record : ((PlanCluster) m.getTag()).records)     
                    ids.add(record.id); 
        }
        return ids;
    }

    private void loadPlans() {

        if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        
        // Nothing can load until onMapReady has stored the map.
        if (map == null)
            return;

        if (lastSearchCenter != null) 
        {
            // Skip reloading while the map has moved less than 500 m
            double dist = DisplayUtils.GeoUtils.distance(map.getProjection().getVisibleRegion().latLngBounds.getCenter(), lastSearchCenter);
            if (dist < 500) 
            {
                Log.w(getClass().getSimpleName(), "Distance from previous too short: " + Math.round(dist) + "m");
                return;
            }
        }

        // The new center is stored before the request is sent, so the next call measures its 500 m
        // from here.
        lastSearchCenter = map.getProjection().getVisibleRegion().latLngBounds.getCenter();

        if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        LatLngBounds searchedBounds = map.getProjection().getVisibleRegion().latLngBounds;

        // An earlier load still in flight is cancelled with interruption before a new one starts.
        if (planLoadFuture != null) {
            planLoadFuture.cancel(true);
        }

        progressBar.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams(null, null, null, null, new RequestParams.UsersPlansParams(25, getShownRecordIds()));
        planLoadFuture = executor.submitWithResult(new GetMapObjectsRequest(getApplicationContext(), new GeoBounds(searchedBounds), params,
                mapFragment.getView(), map.getCameraPosition().zoom, new BaseRequest.Callback<SearchResults>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        // The spinner is hidden on the error path too, so it never stays visible
                        // after a failure.
                        progressBar.setVisibility(View.GONE);
                        lastSearchCenter = null;
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(SearchResults result, Response response) {
                        progressBar.setVisibility(View.GONE);

                        ArrayList<Record> plans = result.getSections();
                        
                        ArrayList<Integer> overlappingPlanIds = result.getSectionIds();

                        // Drop the listed records from existing clusters and remove clusters left empty
                        for (int i = 0; i < markers.size(); i++) {
                            if (markers.get(i).getTag() instanceof PlanCluster) {
                                PlanCluster plan = (PlanCluster) markers.get(i).getTag();
                                if (plan != null) {
                                    for (int j = 0; j < plan.records.size(); j++) {
                                        if (overlappingPlanIds.contains(plan.records.get(j).id)) {
                                            plan.records.remove(j);
                                            j--;
                                        }
                                    }
                                    
                                    if (plan.records.size() == 0) {
                                        markers.get(i).remove();
                                        markers.remove(i);
                                        i--;
                                    }
                                }
                            }
                        }

                        // The list is consumed from the end. Every path through the body must
                        // remove the plan, or the loop never ends.
                        while (plans.size() > 0) {
                            
                            Record plan = plans.get(plans.size()-1);
                            
                            if (plan.isPlan()) {
                                // Without peaks, an ascent plan is dropped with no marker. A trek
                                // plan gets one marker at its track start, showing the user's
                                // avatar or a default picture.
                                if (plan.getPeakIds().size() == 0) {
                                    if (plan.getType() == Record.RecordType.ASCENT_PLAN) {
                                        plans.remove(plan);
                                        continue;
                                    }
                                    
                                    PlanCluster planCluster = new PlanCluster(plan);

                                    Bitmap userPic = BitmapFactory.decodeResource(UsersPlansActivity.this.getResources(), R.drawable.no_user_150);
                                    
                                    if (plan.getUser() != null && plan.getUser().profilePicture != null)
                                        userPic = plan.getUser().profilePicture;
                                    int microPoiSize = DisplayUtils.dpToPx(getApplicationContext(), 30.0);
                                    int borderWidth = DisplayUtils.dpToPx(getApplicationContext(), 1.0);
                                    Bitmap microPoi = EagleEyeActivity.createUserBitmap(getApplicationContext(), microPoiSize, userPic, borderWidth, Color.LTGRAY);

                                    Marker trekStartMarker = map.addMarker(new MarkerOptions()
                                            .title("")
                                            .position(plan.getTrackOr(new Track2()).getFirstSegment().getFirst().toLatLng())
                                            .icon(BitmapDescriptorFactory.fromBitmap(microPoi))
                                            .anchor(0.5f, 0.5f));

                                    trekStartMarker.setTag(planCluster);

                                    markers.add(trekStartMarker);

                                } else {
                                    
                                    // A trek plan with peaks also gets its own start marker,
                                    // besides joining the peak clusters below.
                                    if (plan.getType() == Record.RecordType.TREK_PLAN) {
                                        
                                        PlanCluster planCluster = new PlanCluster(plan);
                                        Bitmap userPic = BitmapFactory.decodeResource(UsersPlansActivity.this.getResources(), R.drawable.no_user_150);
                                        
                                        if (plan.getUser() != null && plan.getUser().profilePicture != null)
                                            userPic = plan.getUser().profilePicture;
                                        int microPoiSize = DisplayUtils.dpToPx(getApplicationContext(), 30.0);
                                        int borderWidth = DisplayUtils.dpToPx(getApplicationContext(), 1.0);
                                        Bitmap microPoi = EagleEyeActivity.createUserBitmap(getApplicationContext(), microPoiSize, userPic, borderWidth, Color.LTGRAY);

                                        Marker trekStartMarker = map.addMarker(new MarkerOptions()
                                                .title("")
                                                .position(plan.getTrackOr(new Track2()).getFirstSegment().getFirst().toLatLng())
                                                .icon(BitmapDescriptorFactory.fromBitmap(microPoi))
                                                .anchor(0.5f, 0.5f));

                                        trekStartMarker.setTag(planCluster);

                                        markers.add(trekStartMarker);
                                    }

                                    // Starts with every peak of the plan. Each peak that already
                                    // has a cluster is struck off, and the rest get new clusters.
                                    ArrayList<Integer> missingClusters = new ArrayList<>(plan.getPeakIds());

                                    // Add the plan to clusters that already exist for its peaks
                                    for (int id : plan.getPeakIds()) {
                                        for (Marker m : markers) {
                                            if (m.getTag() instanceof PlanCluster) {
                                                PlanCluster cluster = (PlanCluster) m.getTag();
                                                if (cluster.peakId == id) {
                                                    // The Integer cast makes remove() drop the value id
                                                    // rather than the element at index id.
                                                    missingClusters.remove((Integer) id);
                                                    cluster.records.add(plan);
                                                    // Stops at the first cluster for this peak, so the
                                                    // plan joins at most one existing cluster per peak.
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Create new clusters for the remaining peaks
                                    for (int id : missingClusters) {
                                        PlanCluster planCluster = new PlanCluster(plan);
                                        Peak2 peak = plan.getPeak(id);
                                        // A peak the plan can't resolve gets no marker, and the
                                        // plan is simply missing from that spot.
                                        if (peak == null)
                                            continue;

                                        planCluster.peakId = id;
                                        MarkerIcon icon = new MarkerIcon(55.0, peak.name, false);
                                        Bitmap iconBitmap = icon.createBitmap(getApplicationContext());

                                        Marker waypointMarker = map.addMarker(new MarkerOptions()
                                                .title("")
                                                .position(peak.getLatLng())
                                                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                                                .anchor(icon.getAnchorX(), 1));

                                        waypointMarker.setTag(planCluster);

                                        markers.add(waypointMarker);
                                    }
                                }
                            }
                            
                            plans.remove(plan);
                        }

                        // Every cluster is re-sorted by start date, earliest first, after each
                        // load. showTrack and the dialog header both read records.get(0), so they
                        // see the earliest plan.
                        for (Marker m : markers) {
                            if (m.getTag() instanceof PlanCluster)
                                Collections.sort(((PlanCluster) m.getTag()).records, new Comparator<Record>() {
                                    @Override
                                    public int compare(Record t0, Record t1) {
                                        return t0.getDateBeginOr(Calendar.getInstance()).compareTo(t1.getDateBeginOr(Calendar.getInstance()));
                                    }
                                });
                        }
                    }
                }));
    }

    private ScrollContentDialog bottomSheet = null;

    /**
     * Shared by all rows in the plans sheet. Each row's tag is the Record set in showPlansDialog.
     * The sheet is dismissed after a click whether or not a plan was opened.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            UserRowSimple row = (UserRowSimple) view;
            
            if (view.getTag() instanceof Record) {
                Record plan = (Record) row.getTag();
                startActivity(RecordActivity.createIntent(UsersPlansActivity.this, plan.id));
            }

            if (bottomSheet != null) {
                bottomSheet.dismiss();
                bottomSheet = null;
            }
        }
    };

    /**
     * Builds a bottom sheet with one row per plan in the cluster. An empty cluster shows nothing.
     */
    private void showPlansDialog(PlanCluster plans) {

        if (plans.records.size() == 0)
            return;

        // Kept in a field so rowClickListener can dismiss it.
        bottomSheet = new ScrollContentDialog(this);

        // A peak cluster is headed by the peak name, and has no header when the peak can't be
        // found. Any other cluster uses the title of its first, earliest-starting record.
        if (plans.isPeakCluster()) {
            Peak peak = plans.getPeak();
            if (peak != null)
                bottomSheet.setTitle(peak.getDisplayName(getApplicationContext()));
        } else 
            bottomSheet.setTitle(plans.records.get(0).name);

        for (Record plan : plans.records) 
        {
            UserRowSimple row = new UserRowSimple(this);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setUser(plan.getUser());

            
            row.getDescriptionView().setVisibility(View.VISIBLE);
            row.getDescriptionView().setText(DisplayUtils.DurationFormatter.formatRange(plan.getDateBegin(),
                    plan.getDateEnd(), MainActivity.dateFormat, MainActivity.dayMonthFormat));

            row.setTag(plan);
            row.setOnClickListener(rowClickListener);
            ViewHelper.applyClickEffect(row);
            bottomSheet.contentLayout.addView(row);
        }

        bottomSheet.show();
    }

    @Override
    public void onSessionReady() {
        
        // Without a login the screen closes at once, after a toast.
        if (!LoggedUser.isLoggedIn(getApplicationContext())) 
        {
            Toast.makeText(getApplicationContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCameraIdle() {

        // Repeated calls are cheap: loadPlans returns early while the map center stays within 500
        // m of the last load.
        loadPlans();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Terrain is used only when no map style could be applied.
        if (!MainActivity.applyMapStyle(this, map, "UsersPlansAct"))
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);

        // The camera starts at the last saved location, if there is one. A later GPS fix moves it
        // again.
        Location lastLocation = OfflineContent.LastLocations.readLastLocation(getApplicationContext());
        if (lastLocation != null) 
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 12));

        locationTracker = new GpsLocationFinder(this);
        locationTracker.start(20, 20.0, new GpsLocationFinder.Callback() 
        {
            // Timeouts and errors are ignored, so the camera stays wherever it was.
            @Override
            public void onTimeout() {

            }

            @Override
            public void onLocation(Location location) 
            {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), 10));
            }

            @Override
            public void onError(String message) 
            {

            }
        });
    }

    @Override
    public void onCameraMoveStarted(int reason) {

        // Stopping the tracker here ends the GPS-driven camera moves. onDestroy stops it again
        // only when it is non-null.
        if (locationTracker != null && locationTracker.isRunning())
            locationTracker.stop();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        
        // Only cluster markers react. The track is drawn before the sheet opens. Returning true
        // for every marker applies to non-cluster markers too.
        if (marker.getTag() instanceof PlanCluster) 
        {
            PlanCluster plans = (PlanCluster) marker.getTag();
            if (plans.hasTrack())
                showTrack(plans);
            
            showPlansDialog(plans);
        }
        
        
        return true;
    }

    /**
     * At most one track line is shown: the previous one is always removed first. Passing null only
     * clears it.
     */
    private void showTrack(PlanCluster plans) {

        if (trekLine != null) {
            trekLine.remove();
            trekLine = null;
        }
        
        if (plans != null && plans.records.size() > 0) {

            // Only the earliest record's first segment is drawn, and only for a trek plan whose
            // first segment has points.
            Record plan = plans.records.get(0);
            if (plan.getType() == Record.RecordType.TREK_PLAN) {
                if (plan.getTrack().size() > 0 && plan.getTrack().get(0).size() > 0) {
                    TrackSegment segment = plan.getTrack().get(0);
                    PolygonOptions opts = new PolygonOptions()

                            .addAll(segment.getLatLngs())
                            .strokeColor(getResources().getColor(R.color.colorPrimary))
                            .strokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 3.0d))
                            .fillColor(getResources().getColor(R.color.colorPrimaryDimmedLt));

                    trekLine = map.addPolygon(opts);
                }
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

        
        // Tapping the map clears the drawn track.
        showTrack(null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

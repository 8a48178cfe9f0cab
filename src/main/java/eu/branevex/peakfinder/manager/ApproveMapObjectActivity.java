/*
 * Shows a map for reviewing peaks and trails: each time the camera stops moving, the visible
 * region and the three filter switches of the settings dialog go out as one GetMapObjectsRequest,
 * and the reply is merged into markers and polylines. The markers and circles lists mirror what
 * has been drawn, so ids already shown can be sent with the next request and older copies dropped
 * when fresh ones arrive. A goto query parameter on the launching link, such as "peak:42" or
 * "trail:7", moves the camera to that object once it is fetched. Tapping a peak marker opens a
 * dialog whose actions open other screens or reload the map.
 */
package eu.branevex.peakfinder.manager;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sollanex.layout.SwitchRow;

import app.model.GeoBounds;
import app.location.BitmapUtils;

import eu.branevex.peakfinder.AddPeakActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PFActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetPeakRequest;
import eu.branevex.peakfinder.request.GetMapObjectsRequest;
import eu.branevex.peakfinder.request.GetTrailRequest;
import eu.branevex.peakfinder.binding.ManagerApproveMapObjectBinding;
import eu.branevex.peakfinder.dialogs.PeakInfoDialog;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.RouteOptions;
import eu.branevex.peakfinder.model.SearchResults;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.PermissionResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

/**
 * Serves as its own map-ready, camera-idle and marker-click listener; the camera and marker
 * listeners are registered only inside onMapReady, so neither can run before map is set.
 */
public class ApproveMapObjectActivity extends PFActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

        /**
         * Its view is passed with every objects request; map stays null until onMapReady, which is
         * why loading and drawing return early while it is unset.
         */
        private SupportMapFragment mapFragment;
        private GoogleMap map;

        private ManagerApproveMapObjectBinding binding;

        private ProgressBar progressBar;

        /**
         * Created once in onCreate and reused, so switch states persist for the activity's
         * lifetime and are read afresh on every load.
         */
        private SettingsDialog settingsDialog;

        /**
         * Futures of running requests, kept so a newer request or onDestroy can cancel the
         * previous one; peaksTask is the viewport load, while peakTask and trailTask are the goto
         * lookups.
         */
        private Future<?> peaksTask;
        private Future<?> trailTask;
        private Future<?> peakTask;

        /**
         * Every marker and polyline added here, tagged with the Peak or Trail it shows; removing
         * one needs both remove() on the overlay and removal from its list, or the two fall out of
         * step.
         */
        private ArrayList<Marker> markers = new ArrayList<>();
        private ArrayList<Polyline> circles = new ArrayList<>();

        boolean firstLoad = true;
        /**
         * Starts as an empty string but can become null when the link has no goto parameter, so
         * the check below tests both.
         */
        private String gotoParam = "";

        /**
         * Keeps the switch states seen when the dialog was last opened, so closing it triggers a
         * reload only when a filter really changed.
         */
        private static class SettingsDialog extends AlertDialog {
                public SwitchRow unapprovedPeaksSwitch;
                public SwitchRow peaksPicturesSwitch;
                public SwitchRow unapprovedTrailsSwitch;

                public boolean initialPeaksOnly = false, initialPicturesOnly = false, initialTrailsOnly = false;

                protected SettingsDialog(Context context) {
                        super(context);
                        inflateSettings();
                }

                private void inflateSettings() {
                        // A throwaway FrameLayout is given as parent with attachToRoot false so
                        // the layout's root parameters resolve without attaching anything; setView
                        // has to happen before the dialog is first shown.
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.manager_approve_map_objects_settings, new FrameLayout(getContext()), false);
                        setView(view);
                        unapprovedPeaksSwitch = view.findViewById(R.id.unapprovedPeaksOnly);
                        peaksPicturesSwitch = view.findViewById(R.id.peaksWithSuggetsionPicturesOnly);
                        unapprovedTrailsSwitch = view.findViewById(R.id.unapprovedTrailsOnly);

                        initialPeaksOnly = unapprovedPeaksSwitch.isChecked();
                        initialPicturesOnly = peaksPicturesSwitch.isChecked();
                        initialTrailsOnly = unapprovedTrailsSwitch.isChecked();
                }

                /**
                 * True when any switch differs from the snapshot; turning "unapproved peaks" on
                 * gives true, while turning it on and back off before closing gives false.
                 */
                public boolean hasChanges() {
                        return initialPeaksOnly != unapprovedPeaksSwitch.isChecked() ||
                                initialPicturesOnly != peaksPicturesSwitch.isChecked() ||
                                initialTrailsOnly != unapprovedTrailsSwitch.isChecked();
                }

                /**
                 * The snapshot is retaken after every super.show(), so hasChanges compares against
                 * this opening and not against the first inflate.
                 */
                @Override
                public void show() {
                        super.show();
                        initialPeaksOnly = unapprovedPeaksSwitch.isChecked();
                        initialPicturesOnly = peaksPicturesSwitch.isChecked();
                        initialTrailsOnly = unapprovedTrailsSwitch.isChecked();
                }
        }

        /**
         * Requests the peaks and trails inside the current viewport with the current filters;
         * nothing happens until both the map and the settings dialog exist.
         */
        private void loadMapObjects() {
                if (map == null) {
                        return;
                }

                if(settingsDialog==null){
                        return;
                }

                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                GeoBounds area = new GeoBounds(bounds);

                RequestParams requestParams = new RequestParams(null, null, null, null, null);

                requestParams.peaks = new RequestParams.PeakParams();
                // Ids of peaks already drawn travel with the request, and the reply's id list
                // later says which of those markers to replace.
                requestParams.peaks.idsShown = collectPeakIds();
                requestParams.peaks.mode = RequestParams.PeakParams.PeakMode.NEAREST;
                requestParams.peaks.unapprovedOnly = settingsDialog.unapprovedPeaksSwitch.isChecked();
                requestParams.peaks.withSuggestionPicturesOnly = settingsDialog.peaksPicturesSwitch.isChecked();
                requestParams.trails = new RequestParams.TrailParams();
                requestParams.trails.unapprovedOnly = settingsDialog.unapprovedTrailsSwitch.isChecked();

                // Attempts to cancel the previous viewport load, so a quick series of camera moves
                // leaves only the newest request running.
                if(peaksTask!=null){peaksTask.cancel(true);}

                // The area, map view and current zoom describe the viewport; both callbacks hide
                // the progress bar made visible below, so it clears on success and on error alike.
                peaksTask = executor.submitWithResult(new GetMapObjectsRequest(getApplicationContext(), area, requestParams,
                        mapFragment.getView(), map.getCameraPosition().zoom, new BaseRequest.Callback<SearchResults>() {
                        @Override
                        public Context getErrorContext(Response response) {
                                progressBar.setVisibility(View.GONE);
                                return getApplicationContext();
                        }

                        @Override
                        public void onResult(SearchResults result, Response response) {
                                progressBar.setVisibility(View.GONE);
                                showMapObjects(result.getSummaries(), result.getSummaryIds(),  result.getTrails(), result.getTimestamps());
                        }
                }));

                progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Only Peak-tagged markers count; a marker tagged with Peak2 contributes no id.
         */
        private ArrayList<Integer> collectPeakIds() {
                ArrayList<Integer> peakIds = new ArrayList<>();
                for (Marker marker : markers) {
                        if (marker.getTag() instanceof Peak) {
                                peakIds.add(((Peak) marker.getTag()).id);
                        }
                }

                return peakIds;
        }

        /**
         * Merges one reply into the overlays: markers whose peak id is in idsShown are dropped
         * before the returned peaks are drawn, so a peak sent again replaces its marker instead of
         * duplicating it; polylines whose Trail id is in trailTimes are dropped before the
         * returned trails are drawn.
         */
        private void showMapObjects(ArrayList<Peak> peaks, ArrayList<Integer> idsShown, ArrayList<Trail> trails, ArrayList<Long> trailTimes) {
                if (map == null) {
                        return;
                }

                // Loops over a copy because entries are removed from markers inside the loop; a
                // marker tagged with neither Peak nor Peak2 gets id 0 and is removed only if
                // idsShown contains 0.
                for (Marker marker : new ArrayList<>(markers)) {
                        int markerId = 0;
                        if (marker.getTag() instanceof Peak) {
                                markerId = ((Peak) marker.getTag()).id;
                        } else if (marker.getTag() instanceof Peak2) {
                                markerId = ((Peak2) marker.getTag()).id;
                        }

                        if (idsShown.contains(markerId)) {
                                marker.remove();
                                markers.remove(marker);
                        }
                }

                for (Peak peak : peaks) {
                        LatLng coordinates = new LatLng(peak.lat, peak.lon);
                        String peakName = peak.getDisplayName(getApplicationContext());
                        // The display name is drawn into the marker bitmap; the anchor below puts
                        // the bitmap's bottom edge on the coordinate, with the horizontal point
                        // taken from the icon.
                        MarkerIcon icon = new MarkerIcon(55.0, peakName, peak.getIconType());
                        Bitmap circleTemplate = icon.createBitmap(getApplicationContext());

                        MarkerOptions options = new MarkerOptions().position(coordinates)
                                .icon(BitmapDescriptorFactory.fromBitmap(circleTemplate))
                                .anchor(icon.getAnchorX() , 1.0F);

                        Marker marker = map.addMarker(options);
                        marker.setTag(peak);
                        markers.add(marker);
                }

                // Also a copy, for the same reason as the marker loop: circles is modified while
                // iterating.
                for (Polyline circle : new ArrayList<>(circles)) {
                        if (circle.getTag() instanceof Trail && trailTimes.contains(((Trail) circle.getTag()).id)) {
                                circle.remove();
                                circles.remove(circle);
                        }
                }

                // Unapproved trails repeat a 7 dp gap then a 10 dp dash, while approved ones stay
                // solid; if dpToPx converts at 2 px per dp, that is a 14 px gap and a 20 px dash
                // on a 6 px wide line.
                Dash circlePattern = new Dash(DisplayUtils.dpToPx(getApplicationContext(), 10.0));
                List<PatternItem> patternDotted = Arrays.asList(new Gap(DisplayUtils.dpToPx(getApplicationContext(), 7.0)), circlePattern);

                for (Trail trail : trails) {
                        PolylineOptions polyline = new PolylineOptions().width(DisplayUtils.dpToPx(getApplicationContext(), 3.0)).color(trail.color)
                                .addAll(trail.path.toLatLngs());
                        if(!trail.approved){
                                polyline.pattern(patternDotted);
                        }
                        Polyline polylineOverlay = map.addPolyline(polyline);

                        polylineOverlay.setTag(trail);
                        polylineOverlay.setClickable(true);
                        // A very high z-index draws trail lines above overlays with lower z-index.
                        polylineOverlay.setZIndex(100000.0F);

                        circles.add(polylineOverlay);
                }
        }

        /**
         * Runs after every pan or zoom settles; onMapReady starts no load itself, so objects first
         * appear when the camera first becomes idle.
         */
        @Override
        public void onCameraIdle() {
                loadMapObjects();
        }

        /**
         * Listeners are installed before the goto link is parsed, so the early returns on
         * malformed input still leave normal loading working.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // When no map style could be applied, a fixed type is used instead.
                if(!MainActivity.applyMapStyle(this, map, "ApproveMapObjAct")){
                        map.setMapType(3);
                }

                map.setOnCameraIdleListener(this);
                map.setOnMarkerClickListener(this);

                // Any exception while reading the launching link is only printed, and the activity
                // carries on with no goto target.
                try{
                        Intent intent = getIntent();
                        Uri link = intent.getData();

                        if (link != null) {

                                gotoParam = link.getQueryParameter("goto");

                                firstLoad = false;
                        }

                }
                catch (Exception e){
                        e.printStackTrace();
                }


                // Examples: "peak:42" splits into "peak" and "42" and fetches peak 42; "trail:abc"
                // fails Long.parseLong and returns; "peak:" splits to just ["peak"] because split
                // drops trailing empty strings, so the length check returns.
                if(gotoParam != null && !Objects.equals(gotoParam, "")){
                        if(gotoParam.contains(":")){
                                String[] params = gotoParam.split(":");

                                if (params.length < 2) {
                                        return;
                                }

                                // The type is lowercased before comparing, so "Peak:42" also
                                // matches; any type other than peak or trail is ignored.
                                String type = params[0];
                                String id = params[1];

                                firstLoad = false;

                                // Goto action:
                                if(Objects.equals(type.toLowerCase(), "peak")) {

                                        int peakId;
                                        try {
                                                peakId = Integer.parseInt(id);
                                        } catch (NumberFormatException e) {
                                                return;
                                        }

                                        if (peakTask != null) {
                                                peakTask.cancel(true);
                                        }

                                        peakTask = executor.submitWithResult(new GetPeakRequest(getApplicationContext(), peakId, new PictureSettings(), new BaseRequest.Callback<Peak>() {

                                                @Override
                                                public Context getErrorContext(Response response) {
                                                        return null;
                                                }

                                                @Override
                                                public void onResult(Peak peak, Response response) {
                                                        // Centres the peak at zoom 13; no marker is added
                                                        // here, because the camera move ends in
                                                        // onCameraIdle, which loads objects for the new
                                                        // area.
                                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(peak.getLatLng(), 13));
                                                }
                                        }));

                                        // The shared loading dialog gets a cancel handler that
                                        // stops this lookup; it is only prepared here.
                                        loadingDialog.setMessage(getString(R.string.Downloading_data));
                                        loadingDialog.setCancelable(true);
                                        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                        // Cancel loading action:
                                                        if (peakTask != null) {
                                                                peakTask.cancel(true);
                                                        }
                                                }
                                        });
                                }
                                // Goto action:
                                else if (Objects.equals(type.toLowerCase(), "trail")) {
                                        long trailId;
                                        try {
                                                trailId = Long.parseLong(id);
                                        } catch (NumberFormatException e) {
                                                return;
                                        }

                                        if (trailTask != null) {
                                                trailTask.cancel(true);
                                        }

                                        RouteOptions routeOptions = new RouteOptions();

                                        trailTask = executor.submitWithResult(new GetTrailRequest(getApplicationContext(), trailId, routeOptions, new BaseRequest.Callback<Trail>() {
                                                @Override
                                                public Context getErrorContext(Response response) {
                                                        return null;
                                                }

                                                // Fits the trail's bounding box into the view with
                                                // 20 dp padding, and the resulting camera move
                                                // triggers a load of that area.
                                                @Override
                                                public void onResult(Trail trail, Response response) {

                                                        // Zoom to trail bounds:
                                                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(trail.path.toBounds().toLatLngBounds(),
                                                                DisplayUtils.dpToPx(getApplicationContext(), 20.0)));

                                                }
                                        }));

                                        loadingDialog.setMessage(getString(R.string.Downloading_data));
                                        loadingDialog.setCancelable(true);
                                        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                        // Cancel loading action:
                                                        if (trailTask != null) {
                                                                trailTask.cancel(true);
                                                        }
                                                }
                                        });
                                }
                        }
                }
        }



        /**
         * Only Peak-tagged markers open the info dialog: view opens the peak screen, approve and
         * update both open the edit screen, and remove and unapprove reload the visible objects.
         * Returning false lets the map's default marker behaviour, centring and the info window,
         * run as well.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
                if (marker.getTag() instanceof Peak) {
                        Peak peak = (Peak) marker.getTag();
                        new PeakInfoDialog(this, peak, new PeakInfoDialog.PeakActionListener() {
                                @Override
                                public boolean onView(int peakId) {
                                        startActivityForResult(PeakActivity.newIntent(ApproveMapObjectActivity.this, peakId), 49);
                                        return true;
                                }

                                @Override
                                public boolean onApprove(int peakId) {
                                        startActivityForResult(AddPeakActivity.createEditIntent(ApproveMapObjectActivity.this, peakId), 50);
                                        return true;
                                }

                                @Override
                                public boolean onUpdate(int peakId) {
                                        startActivityForResult(AddPeakActivity.createEditIntent(ApproveMapObjectActivity.this, peakId), 50);
                                        return true;
                                }

                                @Override
                                public boolean onRemove(int peakId) {
                                        loadMapObjects();
                                        return true;
                                }

                                @Override
                                public boolean onUnapprove(int peakId) {
                                        loadMapObjects();
                                        return true;
                                }
                        }).show();
                }
                return false;
        }

        @Override
        public boolean onSupportNavigateUp() {
                onBackPressed();
                return true;
        }

        /**
         * Order matters: the settings dialog is built before getMapAsync, so once onMapReady
         * installs the listeners, loadMapObjects never finds it null.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                binding = ManagerApproveMapObjectBinding.inflate(getLayoutInflater());
                setContentView(binding.getRoot());
                progressBar = binding.progress;

                setSupportActionBar(binding.toolbar);
                if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                // First permissions check
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                        // Asked once on creation; the outcome is only reported by a toast in
                        // onRequestPermissionsResult, whose check uses the same request code 90.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                90);
                }

                settingsDialog = new SettingsDialog(ApproveMapObjectActivity.this);
                settingsDialog.setCancelable(true);
                // OK and cancel (back or a touch outside) both reload only when hasChanges reports
                // a changed switch.
                settingsDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                if (settingsDialog.hasChanges()) {
                                        loadMapObjects();
                                }
                        }
                });
                settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                if (settingsDialog.hasChanges()) {
                                        loadMapObjects();
                                }
                        }
                });

                // Get the SupportMapFragment and request notification when the map is ready to be used.
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                // Without a map fragment in the layout, onMapReady never runs and no objects are
                // loaded.
                if(mapFragment!= null){
                        mapFragment.getMapAsync(this);
                }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Item id 0 is what onOptionsItemSelected checks to open the settings; the item is
                // read back as the last entry of the menu.
                menu.add(0, 0, 0, R.string.Settings);
                MenuItem settings = menu.getItem(menu.size() - 1);
                int iconSize = DisplayUtils.dpToPx(getApplicationContext(), 20.0);

                // The drawable is scaled to an area of iconSize squared, for example 40 px gives
                // 1600 square pixels, then tinted white and always kept in the toolbar.
                Bitmap icon = BitmapUtils.scaleToArea(
                        BitmapFactory.decodeResource(getResources(), R.drawable.settings_ico),
                        iconSize * iconSize);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), icon);
                DrawableCompat.setTint(iconDrawable, Color.WHITE);
                settings.setIcon(iconDrawable);
                settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                return true;
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();

                // Attempts to cancel any of the three requests still running when the activity is
                // destroyed.
                if (peaksTask != null) { peaksTask.cancel(true); }
                if (peakTask != null) { peakTask.cancel(true); }
                if (trailTask != null) { trailTask.cancel(true); }

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                if (item.getItemId() == android.R.id.home) {
                        onBackPressed();
                }
                else if (item.getItemId() == 0) {
                        // Guarded because calling show() again while open would retake the
                        // snapshot mid-edit and hide changes from hasChanges.
                        if(!settingsDialog.isShowing()){
                                settingsDialog.show();
                        }
                }
                // Returns true for every item, including ones it does not handle.
                return true;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                               int[] grantResults) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                PermissionResults results = new PermissionResults(permissions, grantResults);

                if (requestCode == 90) {
                        // A missing coarse or fine permission gives the same short toast; nothing
                        // else changes.
                        if (!results.grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                                || !results.grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                Toast.makeText(getApplicationContext(), getString(R.string.Permissions_not_granted), Toast.LENGTH_SHORT).show();
                        }
                }
        }
}

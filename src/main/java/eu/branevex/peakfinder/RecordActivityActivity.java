/*
 * Runs a live ascent or trek recording screen: a map shows the user's position, heading, recorded
 * track and chosen peaks while location fixes arrive by broadcast from LocationService. Setup runs
 * from onCreate through onMapReady, the GPS and permission checks and onFirstLocation, which
 * offers a stored record or opens the peak picker; only after one of those does restoreToggles
 * reveal the controls. The start button moves recordState between not started, recording and
 * paused, and onNewLocation appends points to trackSegments only while recording. A one-second
 * timerTask updates the timers and the ongoing notification and auto-saves every 300 seconds, and
 * finishRecording offers upload, save or delete.
 */
package eu.branevex.peakfinder;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import ui.dialog.TintedAlertDialog;
import app.model.GeoBounds;
import app.location.BitmapUtils;
import app.location.IntListJson;
import app.location.OrientationSensor;
import app.location.PendingIntentFlags;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetItemsByIdsRequest;
import eu.branevex.peakfinder.request.LocationUpdateRequest;
import eu.branevex.peakfinder.broadcast.BroadcastMessage;
import eu.branevex.peakfinder.broadcast.EnvironmentValuesMessage;
import eu.branevex.peakfinder.broadcast.LocationMessage;
import eu.branevex.peakfinder.broadcast.PurchaseSuccessfulMessage;
import eu.branevex.peakfinder.binding.RecordActivityBinding;
import eu.branevex.peakfinder.dialogs.AddRecordDialog;
import eu.branevex.peakfinder.dialogs.ProductPickerDialog;
import eu.branevex.peakfinder.dialogs.SavedRecordDialog;
import eu.branevex.peakfinder.dialogs.UnitsDialog;
import eu.branevex.peakfinder.fragment.PFMapFragment;
import eu.branevex.peakfinder.layout.ProgressScreen;
import eu.branevex.peakfinder.model.GeoFix;
import eu.branevex.peakfinder.model.MapTileProvider;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.model.TrackPoint;
import eu.branevex.peakfinder.model.TrackSegment;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.services.LocationService;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.EnvironmentSensors;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.PermissionResults;
import eu.branevex.peakfinder.session.Temperature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as both the map-ready callback and the marker-click listener for the map it hosts.
 */
public class RecordActivityActivity extends PFActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Passed to applyMapStyle and used for most of the log lines.
     */
    private static final String TAG = "RecordActivity";

    private RecordActivityBinding binding;
    private SupportMapFragment mapFragment;
    /**
     * Kept in a field so a purchase broadcast can recolor its continue button while it is showing.
     */
    private NewSegmentDialog newSegmentDialog;
    private ProgressScreen progressScreen;

    private GoogleMap googleMap;
    /**
     * Tile provider that is added as the accuracyCircle overlay only when no map style applies and
     * the network is unavailable.
     */
    private MapTileProvider locationIcon;
    /**
     * Null whenever the overlay is not on the map; updateLocationMarker relies on that to add or
     * remove the overlay only once.
     */
    private TileOverlay accuracyCircle = null;
    /**
     * Created on the first fix; while it is null, back navigation just closes the screen and the
     * orientation listener skips rotating.
     */
    private Marker headingMarker;

    /**
     * Markers and polylines for the record's own peaks and track; updatePeakMarkers removes all of
     * them and rebuilds them from peaksOnRecord and trackSegments.
     */
    private ArrayList<Marker> peakMarkers = new ArrayList<>();
    private ArrayList<Polyline> trackPolylines = new ArrayList<>();

    /**
     * Map objects for offline peaks and trails, removed and rebuilt by updateNearbyMarkers.
     */
    private ArrayList<Marker> nearbyPeakMarkers = new ArrayList<>();
    private ArrayList<Polyline> nearbyTrailPolylines = new ArrayList<>();

    /**
     * Offline data loaded on a background thread when the matching settings switch turns on, and
     * emptied when it turns off.
     */
    private ArrayList<Peak2> nearbyPeaks = new ArrayList<>();
    private ArrayList<Trail> nearbyTrails = new ArrayList<>();

    private BroadcastReceiver eventReceiver;

    private OrientationSensor orientationSensor;

    /**
     * Handles to background requests, so a newer request, or onDestroy for eagleEyeFuture, can
     * cancel the pending one.
     */
    private Future<?> peakDownloadFuture;
    private Future<?> eagleEyeFuture;

    private AddRecordDialog peakSelector;
    private UnitsDialog settingsPanel;

    /**
     * Position at the last nearby-marker refresh; another refresh happens only after moving more
     * than 1000 m from it.
     */
    private Location lastMapLocation = null;

    /**
     * GPS altitude plus the user's altitude offset; magneticDeclination, in degrees, turns the
     * sensor azimuth into a true heading.
     */
    private double currentAltitude = 0;
    private double magneticDeclination = 0;

    //0 = not started
    //1 = recording
    //-1 = paused
    private int recordState = 0;
    /**
     * Set on resume so that the first fix after a pause is checked for a gap before being
     * appended; cleared on pause or once that check has been passed.
     */
    private boolean resumedFromPause = false;

    /**
     * True between onPause and onResume; updatePeakMarkers does nothing while it is set.
     */
    private boolean inBackground = false;

    /**
     * Time of the last successful location upload; starting at 0 makes the first recorded fix
     * upload.
     */
    private long lastEagleEyeUpdate = 0;
    
    /**
     * Record metadata written to OfflineContent.SavedRecord by auto save and by the finish dialog.
     */
    private Record.RecordType recordType = Record.RecordType.ASCENT;
    private String recordName = "";
    private ArrayList<PeakDate> peaksOnRecord = new ArrayList<>();
    /**
     * Starts with no segments; showPeakPicker and the saved-record path each append an empty
     * segment for new points to go into.
     */
    private Track2 trackSegments = new Track2();

    /**
     * Latest values from EnvironmentValuesMessage, copied into each new TrackPoint;
     * barometricAltitude holds the temperature value from that message.
     */
    private int barometricPressure = 0;
    private double barometricAltitude = 0;
    private double humidityPercent = 0;

    /**
     * Timer bookkeeping in milliseconds: pausedDuration sums every finished pause and
     * pauseStartTime marks the start of the current one.
     */
    private long recordStartTime = 0;
    private long elapsedTime = 0;
    private long pausedDuration = 0;
    private long pauseStartTime = 0;

    /**
     * Posted to handler on the first start and then reposts itself every second until onDestroy
     * removes all handler callbacks.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Totals across segments only differ from the segment figures once a second segment
            // exists, so they stay hidden while there is one segment.
            if(trackSegments.size()>1){
                if(binding.timeTotal.getVisibility() != View.VISIBLE){
                    binding.timeTotal.setVisibility(View.VISIBLE);
                }
                if(binding.distanceTotal.getVisibility() != View.VISIBLE) {
                    binding.distanceTotal.setVisibility(View.VISIBLE);
                }
                if(binding.elevationGainTotal.getVisibility() != View.VISIBLE) {
                    binding.elevationGainTotal.setVisibility(View.VISIBLE);
                }
            } else {
                if(binding.timeTotal.getVisibility() != View.GONE) {
                    binding.timeTotal.setVisibility(View.GONE);
                }
                if(binding.distanceTotal.getVisibility() != View.GONE) {
                    binding.distanceTotal.setVisibility(View.GONE);
                }
                if(binding.elevationGainTotal.getVisibility() != View.GONE) {
                    binding.elevationGainTotal.setVisibility(View.GONE);
                }
            }

            // Example: started at t=0 with 60000 ms of pauses in all and now at t=600000, this
            // gives 540000 ms, shown as 540 seconds.
            elapsedTime = System.currentTimeMillis() - recordStartTime - pausedDuration;

            // While paused the clock is frozen at pauseStartTime, so the displayed time stops
            // growing until resume adds the pause to pausedDuration.
            if(recordState == -1){
                elapsedTime = -recordStartTime - pausedDuration + pauseStartTime;
            }

            int elapsedSec = (int) (elapsedTime / 1000.0);

            final String timeString = MainActivity.formatDuration(elapsedSec);
            // The total covers the durations of all segments, including those restored from a
            // saved record.
            final String totalTimeString = MainActivity.formatDuration(trackSegments.getTotalDuration());

            binding.timer.setText(timeString);
            binding.timeTotal.setText(totalTimeString);

            // Auto save runs when the elapsed seconds are a multiple of 300, for example at 300,
            // 600 and 900 s, and also at 0 on the first tick; it is skipped while LocationService
            // has no fix.
            if(elapsedSec % 300 == 0){
                //Auto save
                if(LocationService.getLastLocation()!=null){
                    Log.w("RecordActivity","Auto save");

                    OfflineContent.SavedRecord savedRecord = new OfflineContent.SavedRecord(getApplicationContext());
                    savedRecord.type = recordType;
                    savedRecord.name = recordName;
                    savedRecord.peaks = peaksOnRecord;
                    savedRecord.track = trackSegments;

                    // A failed save is only logged; the next five-minute mark tries again.
                    if(savedRecord.save(getApplicationContext(), true)) {
                        Log.w("RecordActivity","Saved successfully");
                    } else {
                        Log.e("RecordActivity","Failed to save");
                    }
                }
            }

            String notificationTitle = getString(R.string.Record_activity);

            if(recordType == Record.RecordType.ASCENT) {
                notificationTitle = getString(R.string.Record_ascent);
            } else if(recordType == Record.RecordType.TREK) {
                notificationTitle = getString(R.string.Record_trek);
            }

            // The notification shows figures for the last segment only; the zeros stay when no
            // segment exists.
            int distance = 0;
            int elevationGain = 0;
            int elevationLoss = 0;

            TrackSegment lastSegment = trackSegments.getLastSegment();

            if(lastSegment != null) {
                distance = lastSegment.getDistance();
                elevationGain = (int) lastSegment.getTotalAscent();
                elevationLoss = (int) lastSegment.getTotalDescent();
            }

            String notificationMessage = timeString + ", " + "\n" +
                    getString(R.string.Distance)+": "+Distance.of(distance).format(getApplicationContext(),1) + ", " +
                    getString(R.string.Elevation_gain_loss)+" "+ ElevationFormatter.fromMeters(elevationGain).getRoundedValue(getApplicationContext()) + "/" +
                    ElevationFormatter.fromMeters(elevationLoss).format(getApplicationContext());

            //Show notification
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getApplicationContext(), "recordActivity")
                    .setSmallIcon(R.drawable.record_activity_notif_ico)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(notificationTitle).bigText(notificationMessage))
                    .setOngoing(true)
                    .setDefaults(4)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setLights(MainActivity.accentColor, 800, 800);

            // The builder above is ongoing, so it cannot be swiped away, and defaults value 4 is
            // the lights default. Actions depend on state: paused offers resume and finish,
            // recording offers pause, and not started offers none. Every PendingIntent uses
            // request code 0, but their distinct actions keep them apart, and FLAG_UPDATE_CURRENT
            // updates an existing one in place.
            if(recordState == -1) {
                // These broadcasts come back to eventReceiver, which clicks the start or stop
                // button as if it had been tapped on screen.
                Intent resumeIntent = new Intent("eu.branevex.peakfinder.resumeActivityRecord");
                PendingIntent resumePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, resumeIntent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                Intent finishIntent = new Intent("eu.branevex.peakfinder.finishActivityRecord");
                PendingIntent finishPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, finishIntent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                notifBuilder.addAction(0, getString(R.string.word_do_Resume), resumePendingIntent);
                notifBuilder.addAction(0, getString(R.string.word_to_Finish), finishPendingIntent);
            } else if (recordState == 1) {
                Intent pauseIntent = new Intent("eu.branevex.peakfinder.pauseActivityRecord");
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pauseIntent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                notifBuilder.addAction(0, getString(R.string.word_to_Pause), pausePendingIntent);
            }

            // Id 2 makes each tick replace the same notification; onDestroy cancels it.
            NotificationManagerCompat.from(getApplicationContext()).notify(2, notifBuilder.build());

            //Repeat runnable every second
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Starts from the track's bounds and widens them with each valid peak and with the current
     * position marker, so zoom-to-fit shows all three.
     */
    private GeoBounds computeBounds(){
        GeoBounds bounds = trackSegments.getBounds();
        for(PeakDate peakDate : peaksOnRecord){
            if(!peakDate.isInvalid()) {
                bounds.includePoint(peakDate.getPeak().getLatLng());
            }
        }

        if(headingMarker!=null){
            bounds.includePoint(headingMarker.getPosition());
        }

        return bounds;
    }

    /**
     * Reads the peak ids written by createPeaksIntent, downloads those peaks and opens the peak
     * picker with them as presets; with no ids, unreadable JSON, a failed download or a cancelled
     * download, the picker opens empty.
     */
    private void loadPeaks(){
        ArrayList<Integer> ids = new ArrayList<>();
        if(getIntent().hasExtra("peakIds")){
            String peakIdsString = getIntent().getStringExtra("peakIds");
            if(peakIdsString != null) {
                try {
                    ids = IntListJson.toIntList(new JSONArray(peakIdsString));
                } catch (JSONException e) {
                    // On a parse failure ids keeps its empty list, so the branch below opens an
                    // empty picker.
                    e.printStackTrace();
                }
            }
        }

        if(ids.size() == 0){
            showPeakPicker(new ArrayList<Peak>());
        } else {
            // Only one peak download runs at a time; a pending one is cancelled first.
            if(peakDownloadFuture!=null){
                peakDownloadFuture.cancel(true);
            }

            peakDownloadFuture = executor.submit( new GetItemsByIdsRequest(getApplicationContext(), ids, new PictureSettings(), new BaseRequest.Callback<Peak[]>() {
                @Override
                public Context getErrorContext(Response response) {
                    // The cancel listener is removed before cancel() so it does not fire as well
                    // and open a second picker.
                    loadingDialog.setOnCancelListener(null);
                    loadingDialog.cancel();
                    Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_download_peak_data), Toast.LENGTH_SHORT).show();
                    showPeakPicker(new ArrayList<Peak>());
                    return null;
                }

                @Override
                public void onResult(Peak[] result, Response response) {
                    // Same listener removal as in the error branch; the downloaded peaks become
                    // preset rows.
                    loadingDialog.setOnCancelListener(null);
                    loadingDialog.cancel();
                    ArrayList<Peak> peakList = new ArrayList<>(Arrays.asList(result));
                    showPeakPicker(peakList);
                }
            }));
            loadingDialog.setMessage(getString(R.string.Downloading_peak_data));
            loadingDialog.show();
            loadingDialog.setCancelable(true);
            // When the user cancels the loading dialog, the download is aborted and the picker
            // opens without presets.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    loadingDialog.setOnCancelListener(null);
                    if(peakDownloadFuture != null){
                        peakDownloadFuture.cancel(true);
                    }
                    showPeakPicker(new ArrayList<Peak>());
                }
            });
        }
    }

    /**
     * Wraps a single id so that both factories share the same extra format.
     */
    public static Intent createPeakIntent(Context ctx, int peakId){
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(peakId);
        return createPeaksIntent(ctx,ids);
    }

    /**
     * Stores the ids as a JSON array string under peakIds, the form loadPeaks parses back; an
     * empty list leads to an empty picker.
     */
    public static Intent createPeaksIntent(Context ctx, ArrayList<Integer> peakIds){
        JSONArray peakIdsArray = new JSONArray();
        for(Integer pId : peakIds){
            peakIdsArray.put(pId.intValue());
        }
        Intent intent = new Intent(ctx, RecordActivityActivity.class);
        intent.putExtra("peakIds", peakIdsArray.toString());

        return intent;
    }

    /**
     * Both fine and coarse location must already be granted to start the service; otherwise
     * MainActivity asks for them.
     */
    private void checkLocationPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //Have GPS permission
            startLocationService();
        } else {
            MainActivity.requestLocationPermissionsFrom(this);
        }
    }

    /**
     * Resets LocationService's shared fix state before starting it, and starts the service only
     * when it is not already running, so a running service is reused.
     */
    private void startLocationService(){
        LocationService.lastLocation = null;
        LocationService.firstFixRecorded = false;
        LocationService.recentLocations = new ArrayList<>();

        if(!DisplayUtils.isServiceRunning(getApplicationContext(), LocationService.class)){
            startService(new Intent(RecordActivityActivity.this, LocationService.class));
        }

        progressScreen.setInfoText(getString(R.string.Acquiring_your_location));
    }

    /**
     * Redraws the record's peaks and track from scratch on every call: each old marker and
     * polyline is removed first, so repeated calls never stack copies. Skipped until the map is
     * ready and while the screen is in the background; onResume redraws afterwards.
     */
    private void updatePeakMarkers() {
        if (googleMap == null) {
            return;
        }

        if(inBackground){
            return;
        }

        for (Marker marker : peakMarkers) {
            marker.remove();
        }
        peakMarkers.clear();

        for (Polyline polyline : trackPolylines) {
            polyline.remove();
        }
        trackPolylines.clear();

        for (PeakDate peakDate : peaksOnRecord) {
            // A peak counts as summited once it carries a date; that flag changes the marker icon
            // and adds the date and time to the marker title.
            boolean summitted = peakDate.getDate() != null;
            MarkerIcon markerIcon = new MarkerIcon(55, peakDate.getPeak().getDisplayName(getApplicationContext()), summitted);
            Bitmap bitmap = markerIcon.createBitmap(this);
            // Horizontal anchor comes from the icon and the vertical anchor 1 pins the bottom edge
            // of the bitmap to the peak's coordinates.
            float anchorU = markerIcon.getAnchorX();

            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(peakDate.getPeak().lat, peakDate.getPeak().lon))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(anchorU, 1);

            Marker marker = googleMap.addMarker(options);

            if(peakDate.getDate() != null){
                marker.setTitle(peakDate.getPeak().getDisplayName(getApplicationContext()) + " " + MainActivity.dateTimeFormat.format(peakDate.getDate().getTime()));
            } else {
                marker.setTitle(peakDate.getPeak().getDisplayName(getApplicationContext()));
            }
            peakMarkers.add(marker);
        }

        //Draw all
        for(int i = 0; i<trackSegments.size(); i++){
            PolylineOptions polyline;

            // Only the last segment, the one new points go into, is drawn in full color at 3 dp;
            // earlier segments are dimmed at 2 dp.
            if(i == trackSegments.size()-1){
                //Last segment, thicker
                polyline = new PolylineOptions().width(DisplayUtils.dpToPx(getApplicationContext(), 3)).color(getResources().getColor(R.color.colorPrimary));
            } else {
                //Others, dimmed and thinner
                polyline = new PolylineOptions().width(DisplayUtils.dpToPx(getApplicationContext(), 2)).color(getResources().getColor(R.color.colorPrimaryDimmed));
            }

            for(TrackPoint point : trackSegments.get(i)) {
                polyline.add(point.toLatLng());
            }
            Polyline polylineOnMap = googleMap.addPolyline(polyline);
            trackPolylines.add(polylineOnMap);
        }
    }

    /**
     * Rebuilds offline peaks and trails around the visible map area. Each list is sorted by
     * distance from the center of the visible region, then at most 40 peaks and 50 trails are
     * drawn; when a switch is off, its loop breaks on the first item and draws none of that kind.
     */
    private void updateNearbyMarkers() {
        if (googleMap == null) {
            return;
        }

        for (Marker marker : nearbyPeakMarkers) {
            marker.remove();
        }
        nearbyPeakMarkers.clear();

        for (Polyline polyline : nearbyTrailPolylines) {
            polyline.remove();
        }
        nearbyTrailPolylines.clear();

        GeoBounds viewBounds = new GeoBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);

        // Sorting reorders nearbyPeaks itself, so the order persists until the next refresh.
        Collections.sort(nearbyPeaks, new Comparator<Peak2>() {
            @Override
            public int compare(Peak2 o1, Peak2 o2) {
                return (int) DisplayUtils.GeoUtils.distance(o1.lat, o1.lon, viewBounds.center().latitude, viewBounds.center().longitude) - (int) DisplayUtils.GeoUtils.distance(o2.lat, o2.lon, viewBounds.center().latitude, viewBounds.center().longitude);
            }
        });

        // Example: with 120 offline peaks loaded, the 40 nearest to the view center get markers
        // and the loop breaks on the 41st.
        int peaksDrawn = 0;
        for (Peak2 peak : nearbyPeaks) {
            if (settingsPanel.getOfflinePeaksSwitch().isChecked()) {
                peaksDrawn++;
                if (peaksDrawn <= 40) {
                    LatLng peakLocation = new LatLng(peak.lat, peak.lon);
                    MarkerIcon markerIcon = new MarkerIcon(55, peak.name, false);
                    Bitmap bitmap = markerIcon.createBitmap(this);
                    float anchorU = markerIcon.getAnchorX();
                    MarkerOptions peakMarkerOptions = new MarkerOptions()
                            .position(peakLocation)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(anchorU, 1);
                    Marker marker = googleMap.addMarker(peakMarkerOptions);
                    // The tag makes onMarkerClick report these markers as handled.
                    marker.setTag(peak);
                    nearbyPeakMarkers.add(marker);
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        Collections.sort(nearbyTrails, new Comparator<Trail>() {
            @Override
            public int compare(Trail o1, Trail o2) {
                return (int) DisplayUtils.GeoUtils.distance(viewBounds.center().latitude, viewBounds.center().longitude, o1.getCenter().latitude, o1.getCenter().longitude) - (int) DisplayUtils.GeoUtils.distance(viewBounds.center().latitude, viewBounds.center().longitude, o2.getCenter().latitude, o2.getCenter().longitude);
            }
        });

        int trailsDrawn = 0;

        List<PatternItem> dashPattern = PFMapFragment.createDashPattern(getApplicationContext());

        for (Trail trail : nearbyTrails) {
            if (settingsPanel.getOfflineTrailsSwitch().isChecked()) {
                trailsDrawn++;
                if (trailsDrawn <= 50) {
                    PolylineOptions trailOptions = new PolylineOptions()
                            .width(DisplayUtils.dpToPx(getApplicationContext(), 3))
                            .color(trail.color)
                            .addAll(trail.path.toLatLngs());

                    // Unapproved trails are drawn dashed with the shared pattern from
                    // PFMapFragment.
                    if(!trail.approved) {
                        trailOptions.pattern(dashPattern);
                    }

                    Polyline polyline = googleMap.addPolyline(trailOptions);

                    polyline.setTag(trail);
                    polyline.setClickable(true);
                    // The high z-index draws trails above the track polylines, which keep the
                    // default z-index of 0.
                    polyline.setZIndex(100000);
                    nearbyTrailPolylines.add(polyline);
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Shows the end-of-record dialog. A started record is set to paused first, so onNewLocation
     * skips further fixes and the timer freezes while the choice is pending; a record that never
     * started stays at 0.
     */
    private void finishRecording(){
        if(recordState != 0) {
            recordState = -1;
        }
        //Remove empty segments except last (i.e. the current one)
        for(int i = 0; i < trackSegments.size()-1; i++){
            if(trackSegments.get(i).size() == 0){
                //Empty segment, remove
                trackSegments.remove(i);
                i--;
            }
        }

        TintedAlertDialog dialog = new TintedAlertDialog(this);
        dialog.setCancelable(true);
        // Cancelling just closes the dialog and leaves the record paused.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        int totalDistance = trackSegments.getTotalDistance();

        dialog.setTitle(R.string.Finish_and_upload);
        // Records under 300 m of total distance can only be deleted; from 300 m on, upload, delete
        // and save are offered. Example: 299 m shows only Delete.
        if(totalDistance < 300) {
            dialog.setMessageResource(R.string.Record_too_short);
            dialog.addColoredButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Delete), getResources().getColor(R.color.redDark), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete clears the stored record and closes the screen.
                    OfflineContent.SavedRecord.clearSavedRecord(true, getApplicationContext());
                    Toast.makeText(getApplicationContext(), getString(R.string.Record_removed), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.to_Upload), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Upload first writes the record to storage and only then opens
                    // AddRecordActivity; on a save failure the screen stays open with a toast.
                    OfflineContent.SavedRecord savedRecord = new OfflineContent.SavedRecord(getApplicationContext());
                    savedRecord.type = recordType;
                    savedRecord.name = recordName;
                    savedRecord.peaks = peaksOnRecord;
                    savedRecord.track = trackSegments;

                    if(savedRecord.save(getApplicationContext(), true)) {
                        Intent intent = AddRecordActivity.createIntentForRecord(RecordActivityActivity.this);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),getString(R.string.Error_saving_data),Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.addColoredButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Delete), getResources().getColor(R.color.redDark), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OfflineContent.SavedRecord.clearSavedRecord(true, getApplicationContext());
                    Toast.makeText(getApplicationContext(), getString(R.string.Record_removed), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            // Save stores the record and closes; when this screen next gets a first fix, hasTrack
            // lets onFirstLocation offer it through SavedRecordDialog.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.Save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OfflineContent.SavedRecord savedRecord = new OfflineContent.SavedRecord(getApplicationContext());
                    savedRecord.type = recordType;
                    savedRecord.name = recordName;
                    savedRecord.peaks = peaksOnRecord;
                    savedRecord.track = trackSegments;

                    if(savedRecord.save(getApplicationContext(), true)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Record_successfully_saved_You_can_continue_your_adventure_at_any_time), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),getString(R.string.Error_saving_data),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        dialog.show();
    }
    
    /**
     * Chooses the map base when no custom style applies: with a network the terrain map, without
     * one no base map plus the locationIcon tile overlay. The null checks on accuracyCircle make
     * repeated calls add or remove the overlay only once.
     */
    private void updateLocationMarker(){
        if(googleMap == null){
            return;
        }

        boolean appliedStyle = MainActivity.applyMapStyle(this, googleMap, TAG);

        if(!appliedStyle) {
            if (MainActivity.isNetworkAvailable(getApplicationContext())) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                if(accuracyCircle==null) {
                    return;
                }

                accuracyCircle.remove();
                accuracyCircle = null;
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

                if(accuracyCircle!=null) {
                    return;
                }

                accuracyCircle = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(locationIcon));
            }
        }
    }

    /**
     * Creates the heading marker on first use, centered on the position, and afterwards only moves
     * it; needs googleMap to be set.
     */
    private void moveLocationMarker(double lat, double lon){
        if(headingMarker == null) {
            Bitmap bitmap = MarkerBitmaps.createIconBitmap(this, true);
            headingMarker = googleMap.addMarker(new MarkerOptions()
                    .anchor(0.5f,0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .position(new LatLng(lat,lon)));
        } else {
            headingMarker.setPosition(new LatLng(lat,lon));
        }
    }

    /**
     * GPS start and stop are requested from LocationService by broadcast; the service itself is
     * only stopped in onDestroy.
     */
    private void startGpsService(){
        sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.locationService.startGPS"));
    }

    private void stopGpsService(){
        sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.locationService.stopGPS"));
    }

    /**
     * Zoom-to-fit: with no bounds nothing happens, a single point gets a fixed zoom of 12, and
     * anything larger is fitted with 70 dp of padding.
     */
    private void fitCameraToRecord(){
        if(googleMap == null){
            return;
        }

        GeoBounds geoBounds = computeBounds();

        if(geoBounds.isEmpty()){
            return;
        }

        if(geoBounds.isPoint()){
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geoBounds.center(), 12));
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(geoBounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(),70)));
        }
    }

    //Receives broadcast with new location
    public void onNewLocation(Location location, boolean firstLocation, double distance, long timeDelta){
        Log.d(TAG, "New location"+(firstLocation ? "(first location)" : "")+" received: "+location);

        // Every fix moves the heading marker and refreshes altitude and declination, even before
        // recording starts or while paused; only fixes taken while recording reach the track.
        moveLocationMarker(location.getLatitude(), location.getLongitude());

        // The altitude offset from settings is added here and reused for the track point and the
        // altitude label.
        currentAltitude = location.getAltitude() + settingsPanel.getAltitudeOffset();

        // Declination depends on position and time, so it is recomputed for each fix; the
        // orientation listener adds it to the azimuth.
        GeomagneticField geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        magneticDeclination = geomagneticField.getDeclination();

        // The first fix only sets up the screen through onFirstLocation and is never appended to
        // the track.
        if(firstLocation){
            onFirstLocation(location);
            return;
        } else if(recordState == 0) {
            Log.w(TAG,"Recording not started yet, skip");
            return;
        } else if(recordState == -1) {
            Log.w(TAG,"Recording paused, skip");
            return;
        }

        // The point carries the latest environment readings; accuracy and those readings are
        // truncated to ints.
        TrackPoint point = new TrackPoint(location.getLatitude(),location.getLongitude(),(float) currentAltitude,(int) location.getAccuracy(),Calendar.getInstance());
        point.pressure = barometricPressure;
        point.temperature = (int)barometricAltitude;
        point.humidity = (int)humidityPercent;

        //Check previous point
        TrackPoint lastPoint = trackSegments.getLastPoint();
        Log.d(TAG,"Last track point: "+lastPoint);

        // The first fix after a resume is compared with the last recorded point to catch a jump
        // across the pause.
        if(resumedFromPause){
            Log.w(TAG,"Recording unpaused, check distance from last track point");
            if(lastPoint != null) {
                double distFromLast = DisplayUtils.GeoUtils.distance(location.getLatitude(), location.getLongitude(), lastPoint.latitude, lastPoint.longitude);
                double msFromLast = System.currentTimeMillis() - lastPoint.toCalendar().getTimeInMillis();
                // Speed in km/h is metres per second times 3.6. Example: 100 m in 10 s gives 36
                // km/h, above the 25 km/h limit, while 140 m in 60 s gives 8.4 km/h and passes.
                double speedKph = (distFromLast / (msFromLast / 1000.0)) * 3.6;
                Log.w(TAG, "Distance from last track point: " + Math.round(distFromLast * 10.0) / 10.0 + "m");
                Log.w(TAG, "Speed along this distance: " + Math.round(speedKph * 10.0) / 10.0 + "km/h");

                // A gap over 150 m or a speed over 25 km/h counts as a break; for example, a point
                // 300 m away after ten minutes triggers on distance alone.
                if(distFromLast > 150 || speedKph > 25){
                    //New segment necessary

                    Log.w(TAG,"New segment: Necessary, prompt user");
                    // Clicking start while recording pauses, so no fixes are added while the
                    // dialog waits; onContinueSegment clicks it again to resume, while
                    // onFinishAndUpload opens the finish dialog from the paused state.
                    binding.startButton.performClick();

                    // A fresh LoggedUser is read so that the status used to color and gate the
                    // continue button is current.
                    db = new LoggedUser(this);
                    newSegmentDialog = new NewSegmentDialog(this, db, new NewSegmentDialog.NewSegmentListener() {
                        @Override
                        public void onFinishAndUpload() {
                            Log.w(TAG,"New segment: Finish and upload");
                            binding.stopButton.performClick();
                        }

                        @Override
                        public void onContinueSegment() {
                            Log.w(TAG,"New segment: Create");

                            // Empty segments are removed before appending the new one that later
                            // fixes go into.
                            trackSegments.removeEmptySegments();
                            trackSegments.add(new TrackSegment());

                            Toast.makeText(getApplicationContext(), getString(R.string.New_segment_created), Toast.LENGTH_LONG).show();
                            binding.startButton.performClick();
                        }
                    });
                    newSegmentDialog.show();

                    //Do not add track point as it crosses distant separate areas. Let user make decision
                    return;
                } else {
                    Log.w(TAG,"New segment: Not necessary");
                }
            } else {
                Log.w(TAG,"Lastr track point is null");
            }
            // Reached when the gap check passed or no earlier point existed, so later fixes skip
            // the check until the next resume.
            resumedFromPause = false;
        }

        // Labels show the last segment's distance and ascent next to totals across all segments.
        binding.distance.setText(Distance.of(trackSegments.getOrCreateLastSegment().getDistance()).format(getApplicationContext(),1));
        binding.elevationGain.setText(ElevationFormatter.fromMeters((int)trackSegments.getOrCreateLastSegment().getTotalAscent()).format(getApplicationContext()));
        binding.distanceTotal.setText(Distance.of(trackSegments.getTotalDistance()).format(getApplicationContext(),1));
        binding.elevationGainTotal.setText(ElevationFormatter.fromMeters((int) trackSegments.getTotalElevationGain()).format(getApplicationContext()));
        binding.altitude.setText(ElevationFormatter.fromMeters((int) (Math.round(currentAltitude * 10.0) / 10.0)).format(getApplicationContext()));
        // Zero and positive offsets get a + prefix, negative ones a - prefix.
        String correctionSign = "+";
        if (settingsPanel.getAltitudeOffset() < 0) {
            correctionSign = "-";
        }
        binding.correctedText.setText(correctionSign + ElevationFormatter.fromMeters(settingsPanel.getAltitudeOffset()).format(getApplicationContext()));

        Log.w(getClass().getSimpleName(), "Adding trackpoint");

        //Add trackpoint
        if (lastPoint != null) {
            // Points closer than 7 m to the previous point are not added, so standing still does
            // not grow the track; the first point of a record, with no previous point, is always
            // added.
            double distance2 = DisplayUtils.GeoUtils.distance(location.getLatitude(), location.getLongitude(), lastPoint.latitude, lastPoint.longitude);
            if (distance2 >= 7) {
                Log.w(getClass().getSimpleName(), "Trackpoint added successfully");
                trackSegments.addPoint(point);

                for (PeakDate peakDate : peaksOnRecord) {
                    // Each valid peak without a date gets the current time once an added point
                    // lands within 150 m of it; for example, a point 120 m from the summit marks
                    // it and one at 160 m does not. Peaks that already have a date are never
                    // re-dated.
                    if (!peakDate.isInvalid() && peakDate.getDate() == null) {
                        double distance3 = DisplayUtils.GeoUtils.distance(point.latitude, point.longitude, peakDate.getPeak().lat, peakDate.getPeak().lon);
                        int summitRadius = 150;
                        if(distance3 <= summitRadius){
                            //We are at this peak, record date!
                            peakDate.setDate(Calendar.getInstance());
                        }
                    }
                }
            } else {
                Log.w(getClass().getSimpleName(), "Track point too close to previous");
            }
        } else {
            Log.w(getClass().getSimpleName(), "Last trackpoint is null ");
            trackSegments.addPoint(point);
        }

        Log.w(getClass().getSimpleName(), "Updating eagle eye location");
        // Uploads the position at most once every 10 minutes; lastEagleEyeUpdate is set only on
        // success, so a failed upload is retried on the next recorded fix.
        double diffMinutes = (System.currentTimeMillis() - lastEagleEyeUpdate) / 60000.0;
        if (diffMinutes >= 10) {
            // A pending upload is cancelled so only the latest position is sent.
            if(eagleEyeFuture != null){
                eagleEyeFuture.cancel(true);
            }

            GeoFix geoFix = new GeoFix(location);

            eagleEyeFuture = executor.submit(new LocationUpdateRequest(getApplicationContext(), geoFix, new BaseRequest.Callback<GeoFix>() {
                @Override
                public Context getErrorContext(Response response) {
                    Log.e(getClass().getSimpleName(),response.message);
                    return null;
                }

                @Override
                public void onResult(GeoFix result, Response response) {
                    lastEagleEyeUpdate = System.currentTimeMillis();
                }
            }));
        } else {
            Log.w(getClass().getSimpleName(), "Location not updated, last update " + Math.round(diffMinutes * 10.0) / 10.0 + " minutes ago within time treshold of 10 minutes");
        }

        // Nearby offline markers refresh on the first recorded fix and afterwards after each move
        // of more than 1000 m; a copy of the fix is kept as the new reference.
        if(lastMapLocation == null){
            updateNearbyMarkers();
            lastMapLocation = new Location(location);
        } else {
            double distance2 = DisplayUtils.GeoUtils.distance(lastMapLocation, location);
            if (distance2 > 1000) {
                updateNearbyMarkers();
                lastMapLocation = new Location(location);
            }
        }

        // The record's own markers are redrawn for every fix that reaches this point, so the track
        // line grows live.
        updatePeakMarkers();
    }

    /**
     * Called once a record is ready, from the picker's save or a chosen saved record: reveals the
     * control buttons hidden in onCreate, redraws the record and turns on the recording switches
     * for sensors the device has. Checking a switch fires its change listener from onCreate, which
     * broadcasts the enable request to LocationService.
     */
    public void restoreToggles(){
        binding.startButton.show();
        binding.stopButton.show();
        binding.zoomToFitButton.show();
        binding.localizeMe.show();

        updatePeakMarkers();

        if(EnvironmentSensors.hasPressureSensor(getApplicationContext())){
            settingsPanel.getPressureRecordingSwitch().toggle.setChecked(true);
        }
        if(EnvironmentSensors.hasTemperatureSensor(getApplicationContext())){
            settingsPanel.getTemperatureRecordingSwitch().toggle.setChecked(true);
        }
        if(EnvironmentSensors.hasHumiditySensor(getApplicationContext())){
            settingsPanel.getHumidityRecordingSwitch().toggle.setChecked(true);
        }
    }

    /**
     * Opens the record setup dialog with presetPeaks as rows. Saving sets the title and subtitle,
     * replaces the record with a fresh one holding one empty segment and reveals the controls;
     * cancelling closes the screen, since no record exists yet.
     */
    public void showPeakPicker(ArrayList<Peak> presetPeaks) {
        peakSelector.setListener(new AddRecordDialog.AddRecordListener() {
            @Override
            public void onSave(Record.RecordType type, String name, ArrayList<PeakDate> peaksDates) {
                // Ascent subtitles list the valid peaks joined by commas; trek subtitles show the
                // entered name.
                if(type == Record.RecordType.ASCENT) {
                    setTitle(getString(R.string.Record_ascent));
                    if(getSupportActionBar()!=null) {
                        StringBuilder peakNames = new StringBuilder();
                        for(PeakDate peakDate : peaksDates){
                            if(peakDate.isInvalid()){
                                continue;
                            }
                            if(peakNames.length() > 0){
                                peakNames.append(", ");
                            }
                            peakNames.append(peakDate.getPeak().getDisplayName(getApplicationContext()));
                        }
                        getSupportActionBar().setSubtitle(peakNames.toString());
                    }
                }else if(type == Record.RecordType.TREK) {
                    setTitle(getString(R.string.Record_trek));
                    if(getSupportActionBar()!=null) {
                        getSupportActionBar().setSubtitle(name);
                    }
                }
                recordType = type;
                recordName = name;
                peaksOnRecord = peaksDates;
                trackSegments = new Track2();
                trackSegments.add(new TrackSegment());

                restoreToggles();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });

        // The peak search is centered on the last recorded point when there is one, otherwise on
        // LocationService's last fix.
        if(trackSegments.getLastPoint() == null) {
            Location lastLocation = LocationService.getLastLocation();
            peakSelector.peakPicker.searchRow.setLocation(lastLocation);
        } else {
            TrackPoint lastPoint = trackSegments.getLastPoint();
            if (lastPoint != null) {
                peakSelector.peakPicker.searchRow.setCoordinates(lastPoint.latitude, lastPoint.longitude);
            }
        }

        // The dialog always opens as an ascent with the current record name prefilled and its rows
        // rebuilt from presetPeaks.
        peakSelector.setRecordType(Record.RecordType.ASCENT);
        peakSelector.setTrekName(recordName);
        peakSelector.clearPeakRows();
        for(Peak peak : presetPeaks) {
            peakSelector.addPeakRow(peak, null);
        }

        peakSelector.peakPicker.refresh();
        peakSelector.show();
    }

    /**
     * The map being ready gates the rest of setup: GPS must be enabled before permissions are
     * checked; otherwise the system location settings open under request code 29 and
     * onActivityResult checks again.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Map type and the offline overlay are settled before any marker is drawn.
        updateLocationMarker();

        this.googleMap.setOnMarkerClickListener(this);

        if(MainActivity.isGpsEnabled(getApplicationContext())){
            checkLocationPermission();
        } else {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 29);
            Toast.makeText(getApplicationContext(), getString(R.string.Please_enable_GPS), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returns true when getTag() is not null, which the map takes as handling the click itself.
        return marker.getTag() != null;
    }

    /**
     * Code 29 returns from location settings and closes the screen if GPS is still off. Code 60
     * clears the saved record and closes only when the result is -1, the platform's RESULT_OK
     * value; any other result keeps the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 29 : {
                //Back from GPS settings
                if (MainActivity.isGpsEnabled(getApplicationContext())) {
                    checkLocationPermission();
                } else {
                    Toast.makeText(getApplicationContext(),getString(R.string.Please_enable_GPS),Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case 60 : {
                if(resultCode==-1) {
                    OfflineContent.SavedRecord.clearSavedRecord(true,getApplicationContext());
                } else {
                    return;
                }
                finish();
                break;
            }
        }
    }

    /**
     * Before the first fix there is no marker, so back just closes. While recording, the start
     * button pauses first and the stop button follows 300 ms later; otherwise the finish dialog
     * opens directly.
     */
    @Override
    public void onBackPressed() {
        if(headingMarker == null) {
            finish();
            return;
        }

        if(recordState == 1){
            //Recording
            binding.startButton.performClick();

            //Wait briefly before triggering finish
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.stopButton.performClick();
                }
            },300);
        } else {
            binding.stopButton.performClick();
        }
    }

    /**
     * Builds the UI, dialogs, sensor, broadcast receiver and button handlers, hides the controls
     * until a record is set up and asks for the map; a missing map fragment closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = RecordActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Clears LocationService's shared last fix before anything on this screen reads it.
        LocationService.lastLocation = null;

        setSupportActionBar(binding.toolbar);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        locationIcon = new MapTileProvider(this);

        // Both dialogs are created once and reused: settingsPanel supplies the altitude offset and
        // the switches read throughout, and peakSelector serves both the initial setup and later
        // peak edits.
        settingsPanel = new UnitsDialog(RecordActivityActivity.this);
        peakSelector = new AddRecordDialog(RecordActivityActivity.this);

        // The sensor only runs between onResume and onPause.
        orientationSensor = new OrientationSensor(getApplicationContext(), false);
        orientationSensor.setListener(new OrientationSensor.OrientationListener() {
            @Override
            public void onOrientationChanged(double azimuth, double pitchRad, double rollRad) {
                // Heading is azimuth plus declination, wrapped into 0 to 360. Example: azimuth 355
                // with declination 10 gives 725 % 360 = 5; azimuth -5 with declination 3 gives
                // 358.
                double calculatedHeading = azimuth + magneticDeclination;
                double headingDeg = (calculatedHeading + 360) % 360;

                if (headingMarker != null) {
                    headingMarker.setRotation((float) headingDeg);
                }
            }
        });

        // One receiver handles notification actions, service lifecycle, connectivity changes and
        // typed messages. Actions are matched first; anything else is dispatched by the type that
        // BroadcastMessage.fromIntent decodes.
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BroadcastMessage message = BroadcastMessage.fromIntent(intent);
                // Pause and resume both map to the start button, which toggles between the two
                // states.
                if(Objects.equals(intent.getAction(),"eu.branevex.peakfinder.pauseActivityRecord")){
                    binding.startButton.performClick();
                } else if(Objects.equals(intent.getAction(),"eu.branevex.peakfinder.resumeActivityRecord")) {
                    binding.startButton.performClick();
                } else if(Objects.equals(intent.getAction(),"eu.branevex.peakfinder.finishActivityRecord")){
                    binding.stopButton.performClick();
                } else if (Objects.equals(intent.getAction(),"eu.branevex.peakfinder.broadcast.locationService.stopped")) {
                    // When the location service reports it stopped, it is restarted after 1500 ms
                    // unless it is already running again by then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!DisplayUtils.isServiceRunning(getApplicationContext(), LocationService.class)) {
                                startService(new Intent(RecordActivityActivity.this, LocationService.class));
                            }
                        }
                    }, 1500);
                } else if (Objects.equals(intent.getAction(),ConnectivityManager.CONNECTIVITY_ACTION) || Objects.equals(intent.getAction(),WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // Network changes switch between the terrain map and the offline tile overlay.
                    if(googleMap != null) {
                        updateLocationMarker();
                    }
                } else if (message instanceof LocationMessage) {
                    LocationMessage locationMessage = ((LocationMessage)message);
                    onNewLocation(locationMessage.toLocation(), locationMessage.getFirstLocation(), locationMessage.getDistance(), locationMessage.getTimeDelta());
                } else if (message instanceof EnvironmentValuesMessage) {
                    EnvironmentValuesMessage environmentValues = (EnvironmentValuesMessage) message;
                    barometricPressure = environmentValues.getPressure();
                    barometricAltitude = environmentValues.getTemperature();
                    humidityPercent = environmentValues.getHumidity();

                    // Each reading shows a dash unless it is above zero.
                    if(barometricPressure > 0) {
                        binding.pressure.setText(barometricPressure + getString(R.string.pressure_unit_hPa));
                    } else {
                        binding.pressure.setText("-");
                    }

                    if(barometricAltitude > 0) {
                        Temperature t = Temperature.fromCelsius(barometricAltitude);
                        binding.temperature.setText(t.formatWithUnit(getApplicationContext()));
                    } else {
                        binding.temperature.setText("-");
                    }

                    if(humidityPercent > 0) {
                        // Humidity is rounded to one decimal; for example, 54.37 shows as 54.4%.
                        binding.humidity.setText((Math.round(humidityPercent * 10.0) / 10.0) + "%");
                    } else {
                        binding.humidity.setText("-");
                    }
                } else if (message instanceof PurchaseSuccessfulMessage) {
                    PurchaseSuccessfulMessage purchaseSuccessfulMessage = ((PurchaseSuccessfulMessage)message);
                    // After a purchase the user is reloaded and an open new-segment dialog
                    // recolors its continue button.
                    db = new LoggedUser(getApplicationContext());

                    if(newSegmentDialog!=null && newSegmentDialog.isShowing()) {
                        newSegmentDialog.updatePositiveColor(db);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("eu.branevex.peakfinder.pauseActivityRecord");
        intentFilter.addAction("eu.branevex.peakfinder.resumeActivityRecord");
        intentFilter.addAction("eu.branevex.peakfinder.finishActivityRecord");
        intentFilter.addAction("eu.branevex.peakfinder.broadcast.newLocation");
        intentFilter.addAction("eu.branevex.peakfinder.broadcast.newEnvironmentValues");
        intentFilter.addAction("eu.branevex.peakfinder.broadcast.locationService.stopped");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction("eu.branevex.peakfinder.broadcast.billing.purchaseSuccessful");
        // From API 33 the receiver is registered as not exported, so other apps cannot send to it
        // while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, intentFilter);
        }

        // Environment labels start as dashes until the first values message arrives.
        binding.pressure.setText("-");
        binding.temperature.setText("-");
        binding.humidity.setText("-");

        // The progress screen covers the UI until onFirstLocation hides it.
        progressScreen = findViewById(R.id.progressScreen);
        progressScreen.setVisibility(View.VISIBLE);

        // Each recording switch forwards its state to LocationService by broadcast, but only on
        // devices that have that sensor.
        settingsPanel.getPressureRecordingSwitch().toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!EnvironmentSensors.hasPressureSensor(getApplicationContext())){
                    return;
                }
                Intent intent = new Intent("eu.branevex.peakfinder.broadcast.locationService.enablePressureRecording");
                intent.putExtra("value",isChecked);
                sendBroadcast(intent);
            }
        });

        settingsPanel.getTemperatureRecordingSwitch().toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!EnvironmentSensors.hasTemperatureSensor(getApplicationContext())){
                    return;
                }
                Intent intent = new Intent("eu.branevex.peakfinder.broadcast.locationService.enableTemperatureRecording");
                intent.putExtra("value",isChecked);
                sendBroadcast(intent);
            }
        });

        settingsPanel.getHumidityRecordingSwitch().toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!EnvironmentSensors.hasHumiditySensor(getApplicationContext())){
                    return;
                }
                Intent intent = new Intent("eu.branevex.peakfinder.broadcast.locationService.enableHumidityRecording");
                intent.putExtra("value",isChecked);
                sendBroadcast(intent);
            }
        });

        // Offline peaks load from storage on a new thread and the redraw runs on the UI thread,
        // where map objects have to be changed.
        settingsPanel.getOfflinePeaksSwitch().toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileStorage.OfflineMapData offlineMapData = new FileStorage.OfflineMapData(getApplicationContext());
                            nearbyPeaks = offlineMapData.getPeaks(true, true);
                            RecordActivityActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateNearbyMarkers();
                                }
                            });
                        }
                    }).start();
                } else {
                    // Turning the switch off empties the list and redraws, which removes the
                    // markers.
                    nearbyPeaks.clear();
                    updateNearbyMarkers();
                }
            }
        });

        settingsPanel.getOfflineTrailsSwitch().toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileStorage.OfflineMapData offlineMapData = new FileStorage.OfflineMapData(getApplicationContext());
                            nearbyTrails = offlineMapData.getTrails(true, true);
                            RecordActivityActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateNearbyMarkers();
                                }
                            });
                        }
                    }).start();
                } else {
                    nearbyTrails.clear();
                    updateNearbyMarkers();
                }
            }
        });

        // One button starts, pauses and resumes, moving recordState from 0 to 1 and then between 1
        // and -1.
        binding.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recordState == 0) {
                    //Haven't started, begin
                    recordState = 1;
                    recordStartTime = System.currentTimeMillis();

                    // The timer starts with the first start only; pause and resume leave it
                    // running.
                    handler.post(timerTask);

                    startGpsService();

                    binding.startButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_ico));
                    // The stop button is hidden while recording and shown only while paused.
                    binding.stopButton.hide();
                } else {
                    //Already started, pause/resume
                    if (recordState == 1) {
                        recordState = -1;
                    } else if (recordState == -1) {
                        recordState = 1;
                    }

                    if (recordState == -1) {
                        //Pause
                        resumedFromPause = false;
                        // Pausing also clears resumedFromPause, so a pause triggered from the
                        // new-segment check ends that pending check.
                        pauseStartTime = System.currentTimeMillis();

                        binding.startButton.setImageDrawable(getResources().getDrawable(R.drawable.record_ico));

                        stopGpsService();

                        binding.stopButton.show();
                    } else {
                        //Resume
                        resumedFromPause = true;
                        // Example: paused at 10000 ms and resumed at 160000 ms adds 150000 ms to
                        // pausedDuration.
                        pausedDuration += System.currentTimeMillis() - pauseStartTime;
                        pauseStartTime = 0;

                        startGpsService();

                        binding.startButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_ico));
                        binding.stopButton.hide();
                    }
                }
            }
        });

        binding.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishRecording();
            }
        });

        binding.zoomToFitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fitCameraToRecord();
            }
        });

        // Centers the map on the service's last fix; does nothing before the first fix or before
        // the map is ready.
        binding.localizeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LocationService.getLastLocation() != null) {
                    if(googleMap!=null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(LocationService.getLastLocation().getLatitude(),LocationService.getLastLocation().getLongitude())));
                    }
                }
            }
        });

        // Controls stay hidden until restoreToggles runs after a record is chosen.
        binding.startButton.hide();
        binding.stopButton.hide();
        binding.zoomToFitButton.hide();
        binding.localizeMe.hide();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        if (mapFragment != null) {
            // onMapReady continues the setup once the map has loaded.
            mapFragment.getMapAsync(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.Error_loading_map), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Adds item 0 for editing the record's peaks and item 1 for settings, both always shown as
     * icons scaled to an area of iconSize squared pixels and tinted with -1, which is opaque
     * white; onOptionsItemSelected switches on these ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0,0,0,R.string.Options);
        MenuItem item = menu.getItem(menu.size()-1);
        int iconSize = DisplayUtils.dpToPx(getApplicationContext(),20);
        Bitmap iconBitmap = BitmapUtils.scaleToArea(BitmapFactory.decodeResource(getResources(), R.drawable.edit_ico), iconSize * iconSize);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), iconBitmap);
        DrawableCompat.setTint(bitmapDrawable,-1);
        item.setIcon(bitmapDrawable);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0,1,0,R.string.Settings);
        int iconSettingsSize = DisplayUtils.dpToPx(getApplicationContext(),20);
        item = menu.getItem(menu.size()-1);
        Bitmap iconSettingsBitmap = BitmapUtils.scaleToArea(BitmapFactory.decodeResource(getResources(), R.drawable.settings_ico), iconSettingsSize * iconSettingsSize);
        BitmapDrawable bitmapSettingsDrawable = new BitmapDrawable(getResources(), iconSettingsBitmap);
        DrawableCompat.setTint(bitmapSettingsDrawable,-1);
        item.setIcon(bitmapSettingsDrawable);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Tears down everything started for recording: the GPS request, receiver, orientation sensor,
     * all pending handler callbacks including timerTask, the upload request and the location
     * service itself, then removes notifications 1 and 2.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopGpsService();

        if(eventReceiver!=null) {
            unregisterReceiver(eventReceiver);
        }
        if(orientationSensor!=null){
            orientationSensor.stop();
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        if(eagleEyeFuture!=null){
            eagleEyeFuture.cancel(true);
        }

        stopService(new Intent(RecordActivityActivity.this, LocationService.class));

        NotificationManagerCompat.from(getApplicationContext()).cancel(1);
        NotificationManagerCompat.from(getApplicationContext()).cancel(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button acts like back, so it runs the same pause-then-finish
        // sequence.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        switch (item.getItemId()) {
            // Editing reuses peakSelector with a listener that only replaces peaksOnRecord and
            // redraws, leaving the track untouched; peaks that already have a date are listed but
            // cannot be removed.
            case 0: {
                // An already open dialog is left alone, so repeated taps do not reset its rows.
                if (peakSelector.isShowing()) {
                    break;
                }
                peakSelector.setListener(new AddRecordDialog.AddRecordListener() {
                    @Override
                    public void onSave(Record.RecordType type, String name, ArrayList<PeakDate> peaksDates) {
                        peaksOnRecord = peaksDates;
                        updatePeakMarkers();
                    }

                    @Override
                    public void onCancelled() {

                    }
                });

                peakSelector.setRecordType(Record.RecordType.ASCENT);
                peakSelector.setTrekName(recordName);
                peakSelector.clearPeakRows();
                for(PeakDate peakDate : peaksOnRecord) {
                    boolean removable = peakDate.getDate() == null;
                    peakSelector.addPeakRow(new Peak(peakDate.getPeak()), peakDate.getDate()).setRemovable(removable);
                }

                peakSelector.peakPicker.refresh();
                peakSelector.show();
                break;
            }
            case 1: {
                if (settingsPanel.isShowing()) {
                    break;
                }
                settingsPanel.show();
                break;
            }
        }
        return true;
    }

    /**
     * Stops the orientation sensor and marks the screen as backgrounded so marker redraws are
     * skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        if (orientationSensor != null) {
            orientationSensor.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionResults results = new PermissionResults(permissions, grantResults);

        switch (requestCode) {
            case 26: {
                // For code 26 the location service starts once every requested permission was
                // granted; otherwise the screen closes with a toast.
                if (results.allPermissionsGranted()) {
                    startLocationService();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.Please_grant_permissions), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Restarts the orientation sensor, fits the camera to the record and redraws what was skipped
     * while in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
        if (orientationSensor != null) {
            orientationSensor.start();
        }
        fitCameraToRecord();
        updatePeakMarkers();
    }

    /**
     * Handles the first fix: shows the position, hides the progress screen, sets altitude and
     * declination and zooms to level 10. A stored record then opens SavedRecordDialog; otherwise
     * loadPeaks leads into the peak picker.
     */
    public void onFirstLocation(Location lastLocation){
        // The label shows the raw GPS altitude here, while currentAltitude below includes the
        // offset.
        binding.altitude.setText(ElevationFormatter.fromMeters(lastLocation.getAltitude()).format(getApplicationContext()));

        moveLocationMarker(lastLocation.getLatitude(),lastLocation.getLongitude());
        progressScreen.hide();

        currentAltitude = lastLocation.getAltitude() + settingsPanel.getAltitudeOffset();

        GeomagneticField geomagneticField = new GeomagneticField((float)lastLocation.getLatitude(),(float)lastLocation.getLongitude(),(float)lastLocation.getAltitude(),System.currentTimeMillis());
        magneticDeclination = geomagneticField.getDeclination();

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()),10));

        if(OfflineContent.SavedRecord.hasTrack(getApplicationContext())){
            SavedRecordDialog savedRecordDialog = new SavedRecordDialog(RecordActivityActivity.this, new SavedRecordDialog.SavedRecordListener() {
                @Override
                public void onRecordChosen(OfflineContent.SavedRecord savedRecord) {
                    // Continuing a saved record restores its data and totals, then appends an
                    // empty segment so new fixes start a separate segment after the stored track.
                    recordType = savedRecord.type;
                    recordName = savedRecord.name;
                    peaksOnRecord = savedRecord.peaks;
                    trackSegments = savedRecord.track;
                    trackSegments.getLastPoint();

                    String totalTimeString = MainActivity.formatDuration(trackSegments.getTotalDuration());
                    binding.timeTotal.setText(totalTimeString);
                    binding.distanceTotal.setText(Distance.of(trackSegments.getTotalDistance()).format(getApplicationContext(),1));
                    binding.elevationGainTotal.setText(ElevationFormatter.fromMeters((int) trackSegments.getTotalElevationGain()).format(getApplicationContext()));

                    trackSegments.add(new TrackSegment());

                    restoreToggles();
                }

                @Override
                public void onDiscard() {
                    // Discarding clears the stored record and starts a new one through loadPeaks.
                    OfflineContent.SavedRecord.clearSavedRecord(false, getApplicationContext());
                    loadPeaks();
                }

                @Override
                public void onUpload() {
                    // Uploading opens AddRecordActivity and closes this screen.
                    Intent i = AddRecordActivity.createIntentForRecord(RecordActivityActivity.this);
                    startActivity(i);
                    finish();
                }

                @Override
                public void onCancelled() {
                    finish();
                }
            });
            savedRecordDialog.show();
        } else {
            loadPeaks();
        }
    }

    /**
     * Asks whether to continue in a new segment or finish. It configures itself only through super
     * calls, because this class turns its public setTitle and setCancelable into no-ops and
     * returns null from getButton, so outside code cannot change its title, cancelability or
     * buttons.
     */
    public static class NewSegmentDialog extends AlertDialog {
        private NewSegmentListener listener;
        private LoggedUser loggedUser;

        protected NewSegmentDialog(Context context, LoggedUser loggedUser, NewSegmentListener listener) {
            super(context);
            this.loggedUser = loggedUser;
            this.listener = listener;

            configureDialog();
        }

        /**
         * The dialog cannot be cancelled, so the user has to pick one of the two buttons.
         */
        private void configureDialog() {
            super.setTitle(getContext().getString(R.string.New_location_too_far));

            // The empty listener only creates the button; show() replaces its click handling.
            super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.Continue_with_a_new_segment), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Click handled in show()
                }
            });

            super.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.Finish_and_upload), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(listener != null){
                        listener.onFinishAndUpload();
                    }
                }
            });

            super.setCancelable(false);
        }

        /**
         * Outside callers get null; the dialog's own code reaches the buttons through
         * super.getButton.
         */
        @Override
        public Button getButton(int whichButton) {
            return null;
        }

        @Override
        public void setTitle(CharSequence title) {

        }

        @Override
        public void setTitle(int titleId) {

        }

        @Override
        public void setCancelable(boolean isCancelable) {

        }

        /**
         * Buttons exist only after super.show(), so the continue button is styled and rewired
         * right after. Users with an id and active summit status get the contrast color and a new
         * segment; others see a toast and the product picker. The dialog is dismissed in both
         * cases.
         */
        @Override
        public void show() {
            super.show();
            Button positiveButton = super.getButton(DialogInterface.BUTTON_POSITIVE);

            if(positiveButton!=null){
                if(loggedUser.hasUserId() && loggedUser.isSummitActive()){
                    positiveButton.setTextColor(MainActivity.getContrastColor(getContext()));
                } else {
                    positiveButton.setTextColor(getContext().getResources().getColor(R.color.grayDk));
                }

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(loggedUser.hasUserId() && loggedUser.isSummitActive()) {
                            if(listener != null){
                                listener.onContinueSegment();
                            }
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.Available_with_summit_membership), Toast.LENGTH_SHORT).show();

                            ProductPickerDialog productPickerDialog = new ProductPickerDialog(getContext());
                            productPickerDialog.show();
                        }
                        dismiss();
                    }
                });
            }
        }

        /**
         * Called after a purchase with a fresh LoggedUser, so both the color and the later click
         * check use the new status.
         */
        public void updatePositiveColor(LoggedUser loggedUser) {
            this.loggedUser = loggedUser;
            Button positiveButton = super.getButton(DialogInterface.BUTTON_POSITIVE);

            if(positiveButton!=null){
                if(loggedUser.hasUserId() && loggedUser.isSummitActive()){
                    positiveButton.setTextColor(MainActivity.getContrastColor(getContext()));
                } else {
                    positiveButton.setTextColor(getContext().getResources().getColor(R.color.grayDk));
                }
            }
        }

        /**
         * onFinishAndUpload runs from the finish button; onContinueSegment runs only when
         * hasUserId and isSummitActive both hold.
         */
        public interface NewSegmentListener {
            void onFinishAndUpload();
            void onContinueSegment();
        }
    }
}

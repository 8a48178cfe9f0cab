/*
 * Shows a live camera preview with the names of surrounding peaks drawn over it, placed by compass
 * bearing and elevation angle. Setup runs as a chain: camera permission, location permission,
 * sensor and location start, first fix, then peaks from the stored offline area or a download
 * around the fix, an optional interstitial ad, and finally the camera and overlay views. A
 * repeating draw task reads the shared sensor state, drag offsets and peak list, groups visible
 * peaks into azimuth buckets, thins crowded labels and paints them. Location updates refresh
 * declination, recompute peak positions after real movement and fetch a new area when the user
 * leaves the loaded one.
 */
package eu.branevex.peakfinder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.location.BitmapUtils;
import app.location.LocationTracker;
import app.location.OrientationSensor;

import app.model.GeoBounds;

import com.google.android.gms.ads.LoadAdError;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetPeaksInAreaRequest;
import eu.branevex.peakfinder.binding.ActivityArBinding;
import eu.branevex.peakfinder.layout.CameraPreview;
import eu.branevex.peakfinder.layout.InterstitialAdManager;
import eu.branevex.peakfinder.layout.TouchSurfaceView;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.PermissionResults;
import eu.branevex.peakfinder.session.Settings;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Future;

/**
 * Receives onFirstFix and onMovement from the location tracker; handler, executor and db are not
 * declared here and are inherited from the superclass.
 */
public class ARActivity extends PFActivity implements LocationTracker.TrackerListener {

    /**
     * Last accepted position; set on the first fix and afterwards only when movement passes the
     * thresholds in onMovement, so peak positions are relative to this fix.
     */
    private Location lastLocation = null;
    /**
     * Area whose peaks are loaded; while null, onMovement starts no new download.
     */
    private GeoBounds offlineArea = null;
    private OfflineMapData offlineStore;
    private CameraPreview cameraView;
    private Camera camera;
    private Camera.Parameters cameraParams;
    private OrientationSensor sensors;
    private LocationTracker locationProvider;
    /**
     * Drag calibration added to sensor azimuth and pitch on every frame; it accumulates across
     * drags for the activity's lifetime.
     */
    private double azimuthOffset = 0;
    private double pitchOffset = 0;
    /**
     * Live drag amount while a finger is down; reset to zero at drag end, when it is folded into
     * the offsets.
     */
    private double touchAzimuth = 0;
    private double touchPitch = 0;
    /**
     * Refreshed from GeomagneticField on each location update and handed to the sensor azimuth on
     * each frame.
     */
    private double declination = 0; //Mag North -> True North


    /**
     * Period of the draw loop; both the skip and the draw paths reschedule with it, about 6.7
     * frames per second.
     */
    private int redrawDelay = 150;//msec
    /**
     * Passed to the orientation sensors in requestLocationUpdates, not to the location tracker.
     */
    private int locationIntervalMs = 100;

    private Paint labelPaint = new Paint();
    private Paint primaryPaint = new Paint();
    private Paint secondaryPaint = new Paint();


    private TouchSurfaceView overlayView;
    /**
     * Full peak list for the current area, replaced wholesale when offline data or a download
     * arrives; visiblePeaks is rebuilt from it on every frame.
     */
    private ArrayList<Peak2> peaks = new ArrayList<>();
    private ArrayList<Peak2> visiblePeaks = new ArrayList<>();
    /**
     * Pending peak download; cancelled before a replacement starts and in onDestroy.
     */
    private Future<?> downloadFuture;
    private InterstitialAdManager adManager;

    /**
     * One azimuth slice of the screen, in degrees of the unwrapped frame that starts at
     * startAngle, so bounds may be negative or above 360; collects the peaks of one frame whose
     * bearing falls inside.
     */
    public static class AngleBucket {
        public double startDeg = 0;
        public double endDeg = 0;

        public ArrayList<Peak2> peaks = new ArrayList<>();

        public AngleBucket() {
        }

        public AngleBucket(double start, double end) {
            startDeg = start;
            endDeg = end;
        }

        /**
         * Keeps the highest labels and drops any peak whose elevation angle lies within a quarter
         * of minIntervalDeg of the last kept one, so stacked labels in a slice don't overlap.
         * Example: minIntervalDeg 45 gives 11.25°; elevations 8, 5 and -4 keep 8 and -4.
         */
        public void filterPeaks(int minIntervalDeg) {

            Collections.sort(peaks, new Comparator<Peak2>() {
                @Override
                public int compare(Peak2 o1, Peak2 o2) {
                    // Descending by elevation angle, compared in truncated thousandths of a
                    // degree, so angles closer than about 0.001° can compare equal.
                    return (int) (o2.elevationAngle * 1000) - (int) (o1.elevationAngle * 1000);
                }
            });

            if (peaks.size() > 0) {

                Peak2 last = peaks.get(0);

                for (int j = 1; j < peaks.size(); j++) {

                    double delta = Math.abs(peaks.get(j).elevationAngle - last.elevationAngle);

                    // The floating divide keeps fractional spacing, e.g. 45 / 4.0 = 11.25 rather
                    // than 11.
                    if (delta < minIntervalDeg / 4.0) {

                        peaks.remove(j);
                        // Step back so the element shifted into index j is examined on the next
                        // pass.
                        j -= 1;

                    } else {
                        // Later peaks are compared with the last kept peak, not the previous one,
                        // so a run of close peaks collapses onto the first of them.
                        last = peaks.get(j);
                    }
                }
            }
        }
    }

    private ActivityArBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        binding = ActivityArBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        //Do not allow screen to sleep.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        adManager = new InterstitialAdManager(this);

        locationProvider = new LocationTracker(this);

        //Orientation sensors setup
        sensors = new OrientationSensor(this, true);
        sensors.getAccelFilter().setMode(1);
        sensors.getAccelFilter().setWindowSize(100);
        sensors.getMagFilter().setMode(1);
        sensors.getMagFilter().setWindowSize(100);

        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(DisplayUtils.dpToPx(getApplicationContext(), 16.0));
        primaryPaint.setColor(getResources().getColor(R.color.colorPrimary));
        primaryPaint.setStrokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 1.0));
        secondaryPaint.setColor(getResources().getColor(R.color.colorSecondary));
        secondaryPaint.setStrokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 1.0));

        // The progress screen stays up through permissions, fix and download until
        // setupCameraViews hides it.
        binding.progressScreen.show();
        // Orientation needs both sensors; without either the activity closes before any permission
        // is requested.
        if (sensors.accelerometer == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_accelerometer), Toast.LENGTH_SHORT).show();
            finish();
        } else if (sensors.magnetometer == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_magnetic_field_sensor), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            binding.progressScreen.setInfoText(getString(R.string.Please_grant_permissions));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each resource is null-checked because the activity can finish before setup reaches it.
        if (camera != null) {
            camera.release();
        }
        if (locationProvider != null) {
            locationProvider.stop();
        }
        if (sensors != null) {
            sensors.stop();
        }

        if (downloadFuture != null) {
            downloadFuture.cancel(true);
        }
        // Without this the draw task, which reposts itself on every run, would keep running after
        // destroy.
        handler.removeCallbacks(drawRunnable);
    }

    /**
     * Last setup step, reached only through maybeShowAd; positions are computed before the draw
     * loop starts reading them.
     */
    private void startAr() {

        updatePeakPositions();
        setupCameraViews();
    }

    private void checkLocationPermissions() {

        // Both coarse and fine location are required; if either is missing the request goes
        // through MainActivity and its answer returns to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            requestLocationUpdates();

        } else {
            MainActivity.requestLocationPermissionsFrom(this);
        }
    }

    private void setupCameraViews() {

        // Counts this session against the free-view allowance by adding -1; maybeShowAd checks
        // that allowance.
        Settings.addFreeARViews(getApplicationContext(), -1, false);

        binding.progressScreen.hide();

        // The drag hint container is hidden three seconds after the views appear.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                binding.dragAdjustCont.setVisibility(View.GONE);
            }
        }, 3000);

        camera = openCamera();
        if (camera != null) {
            cameraParams = camera.getParameters();
        } else {
            Toast.makeText(getApplicationContext(), "Unable to open camera", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Preview and overlay are created only once the camera is open; the overlay is a
        // media-overlay surface so it draws above the preview.
        cameraView = new CameraPreview(getApplicationContext(), camera);
        binding.cameraPreviewCont.addView(cameraView);

        overlayView = new TouchSurfaceView(getApplicationContext());
        binding.cameraOverlayCont.addView(overlayView);

        overlayView.setZOrderMediaOverlay(true);

        TouchSurfaceView.OnTouchMoveDifferenceListener mListener = new TouchSurfaceView.OnTouchMoveDifferenceListener() {

            @Override
            public void onDragMove(double deltaX, double deltaY) {
                // Drag becomes degrees as a fraction of view size times the camera's view angle.
                // Example: dragging 540 px right on a 1080 px view with a 60° angle gives -0.5 *
                // 60 = -30° azimuth; the minus makes the scene follow the finger.
                double dAz = -deltaX / overlayView.getWidth();
                double dPitch = deltaY / overlayView.getHeight();

                touchAzimuth = dAz * cameraParams.getHorizontalViewAngle();
                touchPitch = dPitch * cameraParams.getVerticalViewAngle();
            }

            @Override
            public void onDragEnd(double deltaX, double deltaY) {
                // Transient values are cleared and the same amount is added to the lasting
                // offsets, so the labels don't jump on release.
                touchAzimuth = 0;
                touchPitch = 0;
                double dAz = -deltaX / overlayView.getWidth();
                double dPitch = deltaY / overlayView.getHeight();

                azimuthOffset += dAz * cameraParams.getHorizontalViewAngle();
                pitchOffset += dPitch * cameraParams.getVerticalViewAngle();
            }
        };
        overlayView.setOnTouchMoveDifferenceListener(mListener);

        // Starts the repeating draw loop.
        handler.post(drawRunnable);
        // lastLocation is already set by onFirstFix, so with zero distance this only refreshes
        // declination and runs the area check.
        onMovement(lastLocation, 0, 0);
    }

    /**
     * Maps a bearing into [startAngle, startAngle + 360); the double modulo handles Java's
     * negative remainders. Example: bearing 350 with startAngle -20 gives -20 + ((370 % 360) +
     * 360) % 360 = -10.
     */
    private static double unwrapBearing(double bearing, double startAngle) {
        return startAngle + ((bearing - startAngle) % 360 + 360) % 360;
    }

    private Runnable drawRunnable = new Runnable() {

        @Override
        public void run() {

            // Until the overlay exists and its surface is ready, each run only reschedules itself.
            if (overlayView != null && overlayView.surfaceReady) {

                Canvas canvas = overlayView.holder.lockCanvas(null);
                // No canvas yet: the next frame is scheduled and this one is skipped; the same
                // holds when the surface is not ready.
                if (canvas == null) {
                    handler.postDelayed(this, redrawDelay);
                    return;
                }

                //Peak label text size
                double fontSize = 23;
                double ICON_HEIGHT = DisplayUtils.dpToPx(getApplicationContext(), 3.0);

                double lowAlpha = Math.sin(Math.toRadians(65)) * 0.6;
                double highAlpha = Math.sin(Math.toRadians(65));

                double viewAngleH = cameraParams.getHorizontalViewAngle();
                double viewAngleV = cameraParams.getVerticalViewAngle();
                float focalMultiplier = cameraParams.getFocalLength();
                // Sensor azimuth with declination applied, normalized to 0..360, then shifted by
                // drag offsets, which can push it outside that range; later steps unwrap bearings
                // relative to startAngle.
                double azimuth = (sensors.azimuthPlus(declination) + 360) % 360 + azimuthOffset + touchAzimuth;
                double pitch = sensors.getPitch() + pitchOffset + touchPitch;
                double roll = sensors.getRoll();

                final boolean nearPortrait = Math.abs(pitch) > 70;

                canvas.save();
                // Clears the previous frame's labels to transparency so the camera preview shows
                // through.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                //Estimate what angle range of azimuth is represented on screen
                double screenAngleMin = (viewAngleH) / 2;
                double screenAngleMax = (viewAngleH) / 2;

                // Degrees per label: label height (23 * 1.4 dp in
                // pixels) times degrees per screen pixel. Example: 3 px/dp, 60° view, 1080 px wide
                // gives 96.6 px * 0.0556 ≈ 5.4° per label.
                double degreesPerLabel = fontSize * 1.4 * DisplayUtils.dpToPx(getApplicationContext(), 1.0) * viewAngleH / cameraView.getWidth();
                // Number of label-height slices around a full circle; with the 5.4° example this
                // is 66 buckets of 360 / 66 ≈ 5.45° each.
                int maxWordCount = (int) (360 / degreesPerLabel);
                int bucketCount = maxWordCount;
                double startAngle = azimuth - screenAngleMin;
                double endAngle = azimuth + screenAngleMax;
                double bucketInterval = 360.0 / bucketCount;
                ArrayList<AngleBucket> buckets = new ArrayList<>();
                // Buckets are aligned to multiples of bucketInterval, not to the screen edge, and
                // only those overlapping startAngle..endAngle are kept. Example: azimuth 100, 60°
                // view, 5.45° slices: i runs from floor(70 / 5.45) = 12 to 23, covering about
                // 65.5° to 130.9°.
                for (int i = (int) Math.floor(startAngle / bucketInterval); i * bucketInterval <= endAngle; i++) {
                    double b_start = (i * bucketInterval);
                    double b_end = ((i + 1) * bucketInterval);
                    if (b_end >= startAngle && b_start <= endAngle) {
                        buckets.add(new AngleBucket(b_start, b_end));
                    }
                }

                // Shows the azimuth to one decimal: 123.46 becomes round(1234.6) / 10.0 = 123.5.
                binding.infoText.setText(String.valueOf(Math.round(azimuth * 10) / 10.0));
                visiblePeaks.clear();

                //Visible range normalized to 0..360, may wrap around north
                double wrappedStart = (startAngle + 360) % 360;
                double wrappedEnd = (endAngle + 360) % 360;

                // When start < end the range is plain; when the view crosses north it wraps and
                // either side matches. Example: azimuth 10 with a 60° view gives 340..40, so
                // bearings >= 340 or <= 40 are visible.
                for (Peak2 p : peaks) {
                    if (wrappedStart < wrappedEnd
                            ? (p.bearing >= wrappedStart) && (p.bearing <= wrappedEnd)
                            : (p.bearing >= wrappedStart) || (p.bearing <= wrappedEnd)) {
                        visiblePeaks.add(p);
                    }
                }

                // Pixels per degree; a 1080 px canvas and a 60° view give 18 px per degree.
                double h_scale = canvas.getWidth() / viewAngleH;
                double v_scale = canvas.getHeight() / viewAngleV;

                for (Peak2 p : visiblePeaks) {

                    for (AngleBucket bucket : buckets) {
                        // Bearing and bucket bounds share the unwrapped frame starting at
                        // startAngle, so slices above 360 or below 0 still match.
                        double bearing = unwrapBearing(p.bearing, startAngle);
                        if (bearing >= bucket.startDeg && bearing <= bucket.endDeg) {
                            bucket.peaks.add(p);
                        }
                    }
                }

                //Draw peak labels in buckets
                canvas.translate(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
                // The origin moves to screen centre and the canvas turns against the device roll,
                // keeping labels level with the horizon.
                canvas.rotate((float) -roll);

                for (AngleBucket bucket : buckets) {

                    // The spacing threshold is a quarter of the vertical view angle, truncated to
                    // whole degrees first.
                    bucket.filterPeaks((int) viewAngleV);

                    double pixelFactorX = h_scale;
                    double pixelFactorY = v_scale;
                    for (Peak2 p : bucket.peaks) {

                        // Degrees from the left screen edge; the centre subtraction below makes x
                        // relative to the translated origin.
                        double angleToCenter = unwrapBearing(p.bearing, startAngle) - startAngle;
                        double x = pixelFactorX * angleToCenter;

                        // After the centring below this equals -v_scale * (elevationAngle -
                        // pitch), so peaks above the camera pitch sit above centre. Example: 5°
                        // above pitch at 20 px per degree is 100 px up.
                        double y = canvas.getHeight() - (pixelFactorY * (p.elevationAngle - pitch) + canvas.getHeight() / 2.0f);

                        //drawPeak
                        MarkerIcon icon = new MarkerIcon(65, p.getDisplayName(getApplicationContext()), false);
                        x -= canvas.getWidth() / 2.0;
                        y -= canvas.getHeight() / 2.0;
                        // The icon offsets shift the bitmap so its anchor lands on the computed
                        // point; a new icon and bitmap are built for each peak on every frame.
                        canvas.drawBitmap(icon.createBitmap(getApplicationContext()), (float) (x - icon.offsetX), (float) (y - icon.offsetY), null);
                    }
                }

                // Undoes the translate and rotate so the next frame starts from identity.
                canvas.restore();

                overlayView.holder.unlockCanvasAndPost(canvas);


                handler.postDelayed(this, redrawDelay);
            } else {
                handler.postDelayed(this, redrawDelay);
            }
        }
    };

    //====================== Photo Intent =========================
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Stores the raw picture bytes, reads them back as a bitmap and returns it
            // Base64-encoded as JPEG under the dataUrl extra, then closes with RESULT_OK; if
            // writing throws it only logs and the activity stays open.
            File pictureFile = createMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            if (pictureFile == null) {
                Log.d(getClass().getSimpleName(), "Error creating media file, check storage permissions");
                return;
            }
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getPath());
                Intent result = new Intent();
                result.putExtra("dataUrl", BitmapUtils.toBase64WithFormat(bitmap, Bitmap.CompressFormat.JPEG));
                setResult(RESULT_OK, result);
                finish();
            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), "Error accessing file: " + e.getMessage());
            }
        }
    };

    //====================== Media =========================
    private static File createMediaFile(int type) {
        // Files go under Pictures/MyCameraApp in public external storage, named from a
        // second-resolution timestamp; null when the directory can't be made or the type is
        // neither image nor video.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    //========================= Location tracking ===========================
    @SuppressWarnings("ResourceType")
    private void requestLocationUpdates() {

        // Starts orientation sensing before location, so azimuth and pitch are available when the
        // fix leads on to AR; the tracker reports back to this activity.
        sensors.startWithInterval(locationIntervalMs);
        binding.progressScreen.setInfoText(getString(R.string.Acquiring_your_location));
        locationProvider.start(3000, 5, this);
    }

    private void maybeShowAd() {

        // An ad is tried only with network, no free views left and no active summit; otherwise AR
        // starts straight away.
        boolean networkAvailable = MainActivity.isNetworkAvailable(getApplicationContext());

        if (networkAvailable && Settings.getFreeARViewsCount(getApplicationContext()) <= 0 && !db.isSummitActive()) {
            adManager.loadAd(getApplicationContext(), new InterstitialAdManager.InterstitialCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed ad load closes the activity instead of starting AR.
                    finish();
                }

                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                    interstitialAd.show(ARActivity.this);
                    // After an ad is shown the free-view allowance is topped up with secondaryMode +
                    // 1.
                    Settings.addFreeARViews(getApplicationContext(), MainActivity.secondaryMode + 1, true);
                    startAr();
                }

                @Override
                public void onAdSkipped() {

                    startAr();
                }
            });
        } else {
            startAr();
        }
    }

    /**
     * Fills the per-peak fields the draw loop reads: bearing drives visibility and x, elevationAngle
     * drives y and label thinning. Without a location the peaks keep their old values.
     */
    private void updatePeakPositions() {

        if (lastLocation == null) return;

        //Update peak positions based on current location
        double d;
        // Peaks are updated in place, so the next frame reads new bearing and elevation values
        // from the same objects.
        for (Peak2 p : peaks) {
            //Calculate distance
            d = DisplayUtils.GeoUtils.distance(lastLocation.getLatitude(), lastLocation.getLongitude(), p.lat, p.lon);
            p.distance = d;
            //Calculate bearing
            double bearing = DisplayUtils.GeoUtils.bearing(lastLocation.getLatitude(), lastLocation.getLongitude(), p.lat, p.lon);
            p.bearing = bearing;
            //set relative height
            double elevationAngle = DisplayUtils.GeoUtils.Ellipsoid.WGS84.angularSeparation(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude(), p.lat, p.lon, p.ele);
            p.elevationAngle = elevationAngle;
            Log.d("", "");
        }
    }

    @Override
    public void onMovement(Location location, double velocity, long deltaTime) {

        //Reevaluate azimuth deviation
        GeomagneticField field = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis()
        );
        // Declination is refreshed on every update, even when the position is not accepted below,
        // using the current time for the field model.
        declination = field.getDeclination();

        double dist = 0;
        double altDiff = 0;
        if (lastLocation != null) {
            dist = DisplayUtils.GeoUtils.distance(lastLocation, location);
            altDiff = Math.abs(location.getAltitude() - lastLocation.getAltitude());
        }

        // Apart from the first fix, positions are recomputed only when the move is over 5 m OR
        // the altitude changed by over 2 m.
        if (lastLocation == null || ((dist > 5) || (altDiff > 2))) {//If greater than 5 meters dist. change

            //Calculate peak positions relative to the person
            //distance - distance from origin point in meters
            //bearing - bearing angle in degrees
            //elevationAngle - elevation angle in degrees

            lastLocation = location;
            // Example: a 3 m move with a 4 m climb passes on altitude; a 3 m move with a 1 m climb
            // is ignored and lastLocation stays put.
            updatePeakPositions();
        }

        //If is not in current offline map area, download a new one
        if (offlineArea != null && !offlineArea.isWithinRadius(location.getLatitude(), location.getLongitude(), 0.5)) {

            // The new area is centred on lastLocation, which can lag the current location by the
            // movement thresholds; any older download is cancelled first.
            GeoBounds area = new GeoBounds(lastLocation.getLatitude(), lastLocation.getLongitude(), 50000);
            offlineArea = area;
            if (downloadFuture != null) {//Stop pending
                downloadFuture.cancel(true);
            }
            downloadFuture = executor.submitWithResult(new GetPeaksInAreaRequest(this, area, new BaseRequest.Callback<PeakTrip>() {
                @Override
                public Context getErrorContext(Response response) {
                    return null;
                }

                @Override
                public void onResult(PeakTrip response, Response incomingResponse) {
                    // Replaces the whole list and recomputes positions from lastLocation so the
                    // next frame draws the new area.
                    peaks = response.getPeaks();
                    OfflineMapData.saveAutomatic(getApplicationContext(), response);
                    updatePeakPositions();
                }
            }));
        }
    }

    @Override
    public void onSessionReady() {
        // First step of the permission chain: camera with request code 27, then location.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 27);
        } else {
            // camera permission granted
            checkLocationPermissions();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResults pr = new PermissionResults(permissions, grantResults);
        // Code 27 is the camera request from onSessionReady; code 90 leads on to
        // requestLocationUpdates. Any refusal closes the activity, and other codes are ignored.
        switch (requestCode) {
            case 27:
                if (pr.allPermissionsGranted()) {
                    checkLocationPermissions();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.Please_grant_permissions), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            case 90:
                if (pr.allPermissionsGranted()) {
                    requestLocationUpdates();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.Please_grant_permissions), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onFirstFix(Location location) {

        // Stored before the background check so the later download and startAr use this fix.
        lastLocation = location;

        final GeoBounds area = new GeoBounds(lastLocation.getLatitude(), lastLocation.getLongitude(), 50000);

        binding.progressScreen.setInfoText(getString(R.string.Checking_offline_map_validity));

        // The offline store is opened and queried off the main thread; the chosen follow-up is
        // posted back through the handler because it touches views.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                offlineStore = new OfflineMapData(getApplicationContext());
                final boolean isNear = offlineStore.isNear(lastLocation.getLatitude(), lastLocation.getLongitude(), 0.5);
                // areTiles already includes isNear; offline peaks are used only when near the
                // stored area and peaks exist.
                final boolean areTiles = isNear && offlineStore.getAllPeaks().size() > 0;
                handler.post(isNear && areTiles ? new Runnable() {
                    @Override
                    public void run() {
                        // Offline peaks are used and offlineArea is set to the stored bounds, so
                        // onMovement downloads once the user leaves them.
                        peaks = offlineStore.getAllPeaks();
                        offlineArea = offlineStore.getBounds();
                        maybeShowAd();
                    }//end of run
                } : new Runnable() {
                    @Override
                    public void run() {
                        binding.progressScreen.setInfoText(getString(R.string.Downloading_offline_map));
                        // Without network and without usable offline peaks AR can't start; the
                        // dialog can only be dismissed with OK, which closes the activity.
                        if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
                            new AlertDialog.Builder(ARActivity.this)
                                    .setMessage(R.string.No_internet_connection_available_Offline_peaks_do_not_cover_this_area_Please_connect_to_the_internet_and_try_again)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setCancelable(false) //Not cancelable
                                    .show();
                        } else {
                            downloadFuture = executor.submitWithResult(new GetPeaksInAreaRequest(getApplicationContext(), area, new BaseRequest.Callback<PeakTrip>() {
                                @Override
                                public Context getErrorContext(Response response) {
                                    // A failed first download shows the response message and
                                    // closes the activity.
                                    Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                                    finish();
                                    return null;
                                }

                                @Override
                                public void onResult(PeakTrip incomingPeaks, Response incomingResponse) {
                                    peaks = incomingPeaks.getPeaks();
                                    // offlineArea is set to the requested bounds so onMovement can
                                    // detect leaving it.
                                    offlineArea = area;
                                    OfflineMapData.saveAutomatic(getApplicationContext(), incomingPeaks);
                                    maybeShowAd();
                                }
                            }));
                        }
                    }//end of run
                });
            }
        });
    }

    /**
     * Opens the default camera; on failure it shows a toast, finishes and returns null, which
     * setupCameraViews checks as well.
     */
    public Camera openCamera() {

        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Camera unavailable", Toast.LENGTH_SHORT).show();
            finish();
        }
        return c;
    }
}

/*
 * Lets a signed-in user save a trail that another screen passes in, after previewing it on a map
 * and capturing a snapshot of it. The trail list reaches this activity as a JSON temp file named
 * in the launch intent. onCreate rejects empty input, onSessionReady checks the login and asks for
 * the map, and onMapReady draws the trails, sums their statistics, fits the camera and takes the
 * first snapshot. Save needs a finished snapshot. It uploads on the executor, sets a result intent
 * that points to a cached file and finishes. TrailResultContract packs a TrailRequest into the
 * launch intent and turns the result back into a UserTrail.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.location.BitmapUtils;
import app.location.FileCleaner;
import app.location.JsonArrayConverter;
import app.location.JsonListParser;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.AddUserTrailRequest;
import eu.branevex.peakfinder.binding.ActivityAddUsersTrailBinding;
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.OpenTopoTileProvider;
import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.fragment.PFMapFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUsersTrailActivity extends PFActivity implements OnMapReadyCallback {

    private ActivityAddUsersTrailBinding binding;

    /**
     * Placeholder so the field is never null; onCreate replaces it with the request parsed from
     * the launch intent.
     */
    private TrailRequest trailRequest = new TrailRequest();
    /**
     * Only the latest upload is kept, so a second save, a dialog cancel or onDestroy can cancel
     * it.
     */
    private Future<?> uploadTask;

    /**
     * Holds the Polyline objects drawn for each trail in onMapReady.
     */
    private ArrayList<Polyline> markers = new ArrayList<>();
    /**
     * Holds the Marker list returned by HikePlannerActivity.createTrailMarkers.
     */
    private ArrayList<Marker> polylines = new ArrayList<>();

    private File tempFile = null;
    private GoogleMap map;
    private SupportMapFragment mapFragment;

    /**
     * Each trail's stats are added into this one instance. Its bounds drive every camera fit, and
     * its totals fill the summary labels.
     */
    private GeoPath.PathStatistics trailStats = new GeoPath.PathStatistics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityAddUsersTrailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        trailRequest = new TrailRequest(getIntent());
        // Only the first trail's path is checked for points. A parse failure in TrailRequest
        // leaves trailPoints null, so a bad file ends here too.
        if (trailRequest.trailPoints == null || trailRequest.trailPoints.size() == 0 || trailRequest.trailPoints.get(0).path.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        binding.recaptureSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map == null) return;
                final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Processing), Toast.LENGTH_SHORT);
                toast.show();

                // Shows the placeholder image while the new capture is pending, so the old preview
                // is not mistaken for the new one.
                binding.snapshot.setImageDrawable(getResources().getDrawable(R.drawable.no_image_200));

                // Refits to the trail with 40 dp padding before capturing, so a user who panned or
                // zoomed still gets the whole trail in the image.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(trailStats.bounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), 40.0)));
                takeSnapshot(1700, new SnapshotCallback() {
                    @Override
                    public void onSnapshotReady() {
                        toast.cancel();
                        Toast.makeText(getApplicationContext(), getString(R.string.Successful), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        binding.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTrail();
            }
        });
    }

    /**
     * Null until a capture completes. takeSnapshot resets it first, so submitTrail refuses to save
     * while a capture is in progress.
     */
    private Bitmap snapshot = null;

    public interface SnapshotCallback {
        void onSnapshotReady();
    }

    /**
     * Turns off gestures so the camera stays where it was fitted, waits delayMillis on the handler
     * and then captures. Gestures are turned back on, and the callback is run, only inside the
     * map's snapshot callback.
     */
    private void takeSnapshot(long delayMillis, final SnapshotCallback callback) {
        if (map == null) return;

        snapshot = null;
        map.getUiSettings().setAllGesturesEnabled(false);

        // Capture the map once the delay has passed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        // The downscaled copy is uploaded; the preview shows the full bitmap
                        snapshot = BitmapUtils.scaleToArea(bitmap, 307200);

                        binding.snapshot.setImageBitmap(bitmap);

                        map.getUiSettings().setAllGesturesEnabled(true);
                        if (callback != null) {
                            callback.onSnapshotReady();
                        }
                    }
                });
            }
        }, delayMillis);
    }

    /**
     * Reads the name and description from the form and trims them, so "  Ridge  " is sent as
     * "Ridge". The id comes from the request, 0 when the intent carried none.
     */
    private UserTrail buildTrailUpload() {
        UserTrail ut = new UserTrail();
        ut.id = trailRequest.id;
        ut.name = binding.name.getText().toString().trim();
        ut.snapshot = snapshot;
        if (trailRequest.trailPoints != null) {
            ut.setPath(trailRequest.trailPoints);
        }
        ut.description = binding.description.getText().toString().trim();
        return ut;
    }

    private void submitTrail() {
        if (snapshot == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_snapshot), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            UserTrail ut = buildTrailUpload();

            // Cancels any earlier upload so two requests for the same trail do not run at once.
            if (uploadTask != null) {
                uploadTask.cancel(true);
            }
            uploadTask = executor.submit(new AddUserTrailRequest(getApplicationContext(), ut, trailRequest.returnOptions, new BaseRequest.Callback<UserTrail>() {
                @Override
                public Context getErrorContext(Response error) {
                    // The dialog is dismissed here too, so an error does not leave the loading
                    // dialog on screen.
                    loadingDialog.dismiss();
                    return getApplicationContext();
                }

                @Override
                public void onResult(final UserTrail ut, Response error) {
                    loadingDialog.dismiss();

                    Toast.makeText(getApplicationContext(), getString(R.string.Successfully_added), Toast.LENGTH_SHORT).show();

                    // The result carries only a path to the saved trail's cache file, and
                    // TrailResultContract.parseResult reads it back.
                    setResult(RESULT_OK, TrailResultContract.buildResultIntent(AddUsersTrailActivity.this, ut));
                    // Broadcast without extras so listeners of this action can refresh the user's
                    // summary.
                    sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.user.summary.update"));
                    finish();
                }
            }));
            loadingDialog.showMessage(getString(R.string.Uploading));
            // A cancellable dialog lets the back key stop the upload through the listener below.
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (uploadTask != null) {
                        uploadTask.cancel(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (tempFile != null) {
            // Deletes the file only when tempFile has been set; this class leaves it null.
            tempFile.delete();
        }
        if (uploadTask != null) {
            // Cancels an upload still running so its callback does not touch a destroyed activity.
            uploadTask.cancel(true);
        }
    }

    @Override
    public void onSessionReady() {
        // Checked after the session is ready and before any map work, so a logged-out user never
        // reaches the upload.
        if (!LoggedUser.isLoggedIn(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first because takeSnapshot and the recapture button return early while map is
        // null.
        this.map = googleMap;

        // Calculate trail stats
        for (Trail t : trailRequest.trailPoints) {
            // Runs again on each call, so a second onMapReady would add the same trails to
            // trailStats twice.
            trailStats.add(t.path.getStats());
        }

        // No base map; tiles come from the tile provider overlay
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        map.addTileOverlay(new TileOverlayOptions().tileProvider(new OpenTopoTileProvider()));

        // Add markers
        for (Trail t : trailRequest.trailPoints) {
            Polyline line = PFMapFragment.createTrailLine(getApplicationContext(), map, t);
            // A high z-index keeps the trail lines above the tile overlay.
            line.setZIndex(1000f);
            line.setWidth(DisplayUtils.dpToPx(getApplicationContext(), 4d));
            markers.add(line);
        }
        // Sorted by time for the markers, as HikePlannerActivity uses that order.
        polylines = HikePlannerActivity.createTrailMarkers(getApplicationContext(), map, trailRequest.trailPoints, HikePlannerActivity.SortMode.TIME);

        // Zoom to fit trail and take snapshot
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(trailStats.bounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), 40.0)));

                // The int cast drops the fraction of a metre, so 12.9 m is passed as 12.
                binding.length.setText(Distance.of((int) trailStats.lengthMeters).format(getApplicationContext(), 0));
                binding.duration.setText(DisplayUtils.DurationFormatter.formatDuration(trailStats.duration));
                // The gain is cast to int and printed bare, and the loss goes through format. For
                // example, a rounded gain of 350.0 becomes "350/" followed by the formatted loss.
                binding.elevationGainLoss.setText(
                        (int) ElevationFormatter.fromMeters(trailStats.elevationGain).getRoundedValue(getApplicationContext())
                                + "/" +
                                ElevationFormatter.fromMeters(trailStats.elevationLoss).format(getApplicationContext())
                );

                // The first snapshot has no callback, so it shows no toast; Save is enabled once
                // snapshot is set.
                takeSnapshot(1700, null);
            }
        });
    }

    /**
     * Carries the launch arguments. The trail list goes through a temp file whose path is the
     * "filePath" extra, not the intent itself.
     */
    public static class TrailRequest {
        public int id = 0;
        public ArrayList<Trail> trailPoints = null;
        public SnapshotOptions returnOptions = null;

        public TrailRequest() {
        }

        public TrailRequest(Intent data) {
            if (data == null) {
                // A null intent leaves the defaults: id 0 and no trails, which onCreate then
                // rejects.
                return;
            }
            id = data.getIntExtra("id", 0);

            String trailPointsFile = data.getStringExtra("filePath");
            if (trailPointsFile != null) {
                File tempFile = new File(trailPointsFile);
                try {
                    String trailsJson = FileCleaner.readText(tempFile);
                    if (trailsJson != null) {
                        try {
                            // Passing the current null trailPoints as the default keeps the list
                            // null when parsing yields nothing.
                            trailPoints = JsonListParser.toListOrDefault(new JSONArray(trailsJson), Trail.class, trailPoints);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String snapshotOptions = data.getStringExtra("returnOptions");
            if (snapshotOptions != null) {
                try {
                    // A malformed options string is logged, and returnOptions stays null.
                    returnOptions = new SnapshotOptions(new JSONObject(snapshotOptions));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public Intent toIntent(Context context) {
            Intent intent = new Intent(context, AddUsersTrailActivity.class);

            intent.putExtra("id", id);

            if (trailPoints != null) {
                try {
                    // If writing or converting fails, "filePath" is left out and the launched
                    // activity finishes with the missing-input toast.
                    intent.putExtra("filePath", FileStorage.TempFiles.writeTempText(
                            context,
                            JsonArrayConverter.toJsonArray(trailPoints).toString(),
                            ".json"
                    ).getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (returnOptions != null) {
                intent.putExtra("returnOptions", returnOptions.toJson().toString());
            }

            return intent;
        }
    }

    public static class TrailResultContract extends ActivityResultContract<TrailRequest, UserTrail> {
        @Override
        public Intent createIntent(@NonNull Context context, final TrailRequest input) {
            // A null input becomes an empty request, so the launch still happens and the activity
            // closes on its own input check.
            TrailRequest theInput = input == null ? new TrailRequest() : input;
            return theInput.toIntent(context);
        }

        @Override
        public UserTrail parseResult(int resultCode, @Nullable Intent intent) {
            // A cancel, or a result without an intent, yields null and never an exception.
            if (resultCode != Activity.RESULT_OK || intent == null) {
                return null;
            }

            String userTrailJsonFile = intent.getStringExtra("filePath");
            if (userTrailJsonFile != null) {
                File tempFile = new File(userTrailJsonFile);
                try {
                    String userTrailJson = FileCleaner.readText(tempFile);
                    if (userTrailJson != null) {
                        // Rebuilds the trail from the JSON in the file that buildResultIntent
                        // named. A read or parse error falls through to null.
                        return new UserTrail(new JSONObject(userTrailJson));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public static Intent buildResultIntent(Context context, UserTrail ut) {
            Intent resultIntent = new Intent();
            try {
                // If the cache file cannot be obtained, the intent goes back without "filePath"
                // and parseResult returns null.
                resultIntent.putExtra("filePath", ut.getCacheFile(context).getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resultIntent;
        }
    }
}

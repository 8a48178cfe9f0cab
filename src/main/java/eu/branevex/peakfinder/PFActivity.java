/*
 * A base activity that loads the session objects (user, settings, general preferences) on a pool
 * thread and then calls onSessionReady on the UI thread, which subclasses override to start their
 * work. It also owns reusable picking flows for a single image, several images, a GPX file and a
 * peak. Each flow is registered in onCreate and started by a pick method that first stores a
 * one-shot listener. The result callbacks decode or parse on the spot or in a background task,
 * show the shared loadingDialog while working, pass the result to the listener and then clear it.
 * The executor and handler are offered to subclasses, and the background tasks and dialog are
 * cancelled or dismissed in onDestroy.
 */
package eu.branevex.peakfinder;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.location.BitmapUtils;

import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.layout.UploadImageView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.GpxFile;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.session.GeneralPrefs;
import eu.branevex.peakfinder.session.ImageImportTask;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PFActivity extends AppCompatActivity {

    /**
     * Receives the bitmap decoded from a single picked image, already scaled when a positive size
     * was given.
     */
    public interface BitmapListener {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Receives every bitmap the image import task produced for one multi-image pick.
     */
    public interface BitmapsListener {
        void onBitmaps(ArrayList<Bitmap> bitmaps);
    }

    public interface GpxListener {
        void onGpxParsed(GpxFile gpx);
    }

    public interface PeakSelectListener {
        void onPeakSelected(Peak2 peak);
    }

    /**
     * Assigned on a pool thread by initTask, so together with settings and mapStore it is null
     * until onSessionReady has been called.
     */
    public LoggedUser db;
    public Settings settings;
    public GeneralPrefs mapStore;
    /**
     * A single dialog shared by every flow here and by subclasses; each use overwrites its message
     * and its cancel listener.
     */
    public LoadingDialog loadingDialog;
    /**
     * All four launchers are registered in onCreate, so the pick methods may only be called after
     * super.onCreate has run.
     */
    private ActivityResultLauncher<String> imagePicker;
    private ActivityResultLauncher<String> imagesPicker;
    private ActivityResultLauncher<String> gpxPicker;
    private ActivityResultLauncher<Void> peakPicker;

    /**
     * The running multi-image import; it is cancelled when a new batch starts, when the dialog is
     * cancelled or in onDestroy.
     */
    private ImageImportTask imageImportTask;
    /**
     * The listeners are one-shot: each is cleared after its result is delivered, but it stays set
     * when the picker returns nothing.
     */
    private BitmapListener imageListener;
    private BitmapsListener imagesListener;
    private GpxListener gpxListener;
    private PeakSelectListener peakListener;

    /**
     * This is the size passed to BitmapUtils.scaleToArea and ImageImportTask. For single images, 0
     * or less keeps the bitmap at its original size.
     */
    private int sampleSize = 0;
    /**
     * The view clicked through bindImagePicker; a decoded image is written straight into it, then
     * it is cleared.
     */
    private View pendingTarget = null;
    private GpxFile.GpxParseTask gpxTask = null;
    /**
     * Becomes true on the UI thread just before onSessionReady is called.
     */
    private boolean ready = false;

    /**
     * A cached pool that runs initTask and the requests that subclasses submit.
     */
    public final ExecutorWrapper executor = ExecutorWrapper.newCachedPool();
    public final Handler handler = new Handler();


    /**
     * Empty hook, called once per onCreate on the UI thread after the session fields have been
     * assigned.
     */
    public void onSessionReady() {

    }

    /**
     * The fields are written on the pool thread; runOnUiThread then hands over to the UI thread,
     * so subclasses read them only from onSessionReady.
     */
    private Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Load the session data off the main thread
            db = new LoggedUser(getApplicationContext());
            settings = new Settings(getApplicationContext());
            mapStore = new GeneralPrefs(getApplicationContext());

            // Store user settings into static fields
            MainActivity.imperialUnits = settings.isImperialUnits();
            MainActivity.useFahrenheit = settings.isFahrenheit();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                    onSessionReady();
                }
            });
        }
    };


    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // sampleSize is not set here, so a bound view's image uses the size from the last
            // pickImage or pickImages call, or its original size if neither has run.
            pendingTarget = view;
            imagePicker.launch("image/*");
        }
    };

    public final void bindImagePicker(UploadImageView view) {
        view.setOnClickListener(imageClickListener);
    }

    /**
     * Stores the size in the same field that single picks use, so it also affects later bound-view
     * picks.
     */
    public final void pickImages(int size, PFActivity.BitmapsListener listener) {
        sampleSize = size;
        imagesListener = listener;
        imagesPicker.launch("image/*");
    }

    public final void pickImage(int size, PFActivity.BitmapListener listener) {
        sampleSize = size;
        imageListener = listener;
        imagePicker.launch("image/*");
    }


    public final void pickGpxFile(PFActivity.GpxListener listener) {
        gpxListener = listener;
        gpxPicker.launch("application/octet-stream");
    }

    public final void pickPeak(PFActivity.PeakSelectListener listener) {
        peakListener = listener;
        // The peak contract takes no input, hence null.
        peakPicker.launch(null);
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load app theme
        int nightMode = MainActivity.nightModeToValue(
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("nightMode", "off"));
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }

        loadingDialog = new LoadingDialog(this);

        // Registration must happen before the activity is started, which is why every launcher is
        // created here in onCreate.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri result) {
                if (result != null) {
                    try {
                        // The whole image is decoded at full resolution first; scaling, if any,
                        // happens only after that.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), result);

                        // A size of 0 or less keeps the decoded bitmap at its original size; any
                        // positive value is passed to scaleToArea.
                        if (sampleSize > 0) {
                            bitmap = BitmapUtils.scaleToArea(bitmap, sampleSize);
                        }

                        // Notify callback about selected bitmap
                        if (imageListener != null) {
                            imageListener.onBitmap(bitmap);
                        }

                        // Set the result if the target is an image view
                        if (pendingTarget instanceof ImageView) {
                            ((ImageView) pendingTarget).setImageBitmap(bitmap);
                        } else if (pendingTarget instanceof UploadImageView) {
                            ((UploadImageView) pendingTarget).setImageBitmap(bitmap);
                        }

                    } catch (IOException e) {
                        // After a failed decode the user sees a toast, and the listener and target
                        // are still cleared below, so the listener is never called.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.Error_processing_data),
                                Toast.LENGTH_SHORT).show();
                    }

                    // Clear the listener for re-initialization
                    imageListener = null;
                    pendingTarget = null;
                }
            }
        });


        // A null or empty selection is ignored and leaves the listener set.
        imagesPicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(),
                new ActivityResultCallback<List<Uri>>() {
            @Override
            public void onActivityResult(List<Uri> uris) {
                if (uris != null && !uris.isEmpty()) {
                    // Setup loading dialog
                    loadingDialog.setMessage(getString(R.string.Processing_pictures));
                    loadingDialog.setCancelable(true);
                    loadingDialog.show();
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (imageImportTask != null) {
                                imageImportTask.cancel(true);
                            }
                        }
                    });

                    // Process selected images on a separate thread
                    if (imageImportTask != null) {
                        // A previous import is cancelled before the new one replaces the
                        // reference, so only one import runs from here.
                        imageImportTask.cancel(true);
                    }

                    // The URI list is copied into a new ArrayList for the task, and it uses the
                    // same sampleSize as single picks.
                    imageImportTask = new ImageImportTask(getApplicationContext(),
                            new ArrayList<>(uris), sampleSize,
                            new ImageImportTask.ImageImportListener() {
                        @Override
                        public void onBitmapsLoaded(ArrayList<Bitmap> bitmaps) {
                            // The dialog is dismissed before the listener runs, and the listener
                            // is cleared after it returns.
                            loadingDialog.dismiss();
                            if (imagesListener != null) {
                                imagesListener.onBitmaps(bitmaps);
                            }

                            // Clear listener for re-initialization
                            imagesListener = null;
                        }
                    });

                    imageImportTask.execute();
                }
            }
        });

        // A null URI is ignored; otherwise the stream is opened here and its parsing is handed to
        // a GPX parse task.
        gpxPicker = registerForActivityResult(new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    if (result != null) {
                        try {
                            // A failure to open the stream is caught by the broad handler below,
                            // which shows a toast and clears the listener.
                            InputStream fis = getContentResolver().openInputStream(result);

                            if (gpxTask != null) {
                                // An earlier parse is cancelled before the new task replaces the
                                // field.
                                gpxTask.cancel(true);
                            }


                            // Both the success path and the error path dismiss the dialog and
                            // clear the listener, so the next pickGpxFile starts fresh.
                            gpxTask = new GpxFile.GpxParseTask(new GpxFile.GpxParseTask.ParseCallback() {
                                @Override
                                public void onParsed(GpxFile gpx) {
                                    loadingDialog.dismiss();

                                    if (gpxListener != null) {
                                        gpxListener.onGpxParsed(gpx);
                                    }

                                    gpxListener = null;
                                }

                                @Override
                                public void onError(String message) {
                                    loadingDialog.dismiss();
                                    gpxListener = null;
                                    Toast.makeText(getApplicationContext(), message,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Setup loading dialog
                            loadingDialog.setMessage(getString(R.string.Processing_GPX_file));
                            loadingDialog.setCancelable(true);
                            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // gpxTask is non-null here because the field was assigned just
                                    // above, before this listener was installed.
                                    gpxTask.cancel(true);
                                    gpxListener = null;
                                }
                            });
                            // The dialog is shown before the task starts, so it is already visible
                            // while the file is parsed.
                            loadingDialog.show();
                            gpxTask.execute(fis);

                        } catch (Exception e) {
                            e.printStackTrace();
                            gpxListener = null;
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.Error_processing_data),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        // A null result leaves the listener set; a selected peak is delivered once and the
        // listener is then cleared.
        peakPicker = registerForActivityResult(new SelectPeakActivity.SelectPeakContract(),
                new ActivityResultCallback<Peak2>() {
                    @Override
                    public void onActivityResult(Peak2 result) {
                        if (result != null) {
                            if (peakListener != null) {
                                peakListener.onPeakSelected(result);
                            }
                            peakListener = null;
                        }
                    }
                });

        // Submitted last, after all launchers are registered. Its callback reaches the UI thread
        // through runOnUiThread from the pool thread, so onSessionReady cannot run until the
        // subclass's onCreate has returned and its fields exist.
        executor.submit(initTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (gpxTask != null) {
            gpxTask.cancel(true);
        }

        if (imageImportTask != null) {
            imageImportTask.cancel(true);
        }

        // The shared dialog is dismissed so that its window is not leaked when the activity goes
        // away.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home item acts like back, just as onSupportNavigateUp does.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

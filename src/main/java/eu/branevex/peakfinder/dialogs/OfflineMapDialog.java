/*
 * Shows the state of the stored offline map, namely its peak, trail and map tile counts and how
 * far the user is from the map, and lets the user download a new map around the current location.
 * show starts a chain of steps. If no map was passed in, it loads the stored map data on a
 * background thread. If no location was passed in, it then gets a GPS fix. Last, it fills the
 * status views. Pressing Download fetches peaks for a region around the location, saves them in
 * the background, and then opens a tiles download dialog whose outcome ends in onMapReady;
 * background steps return to the UI thread through uiHandler.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.location.GpsLocationFinder;
import app.model.GeoBounds;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetPeaksInAreaRequest;
import eu.branevex.peakfinder.binding.OfflineMapDialogBinding;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapData;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapTiles;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Future;

public class OfflineMapDialog extends androidx.appcompat.app.AlertDialog {
    /**
     * Single-thread pool, so load, download and save tasks run one at a time in submission order.
     */
    private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private OfflineMapDialogBinding dialogBinding;
    private OfflineMapData offlineMap;
    private GpsLocationFinder localizer;
    /**
     * One LoadingDialog is reused for every step, and each step sets its own message,
     * cancelability and cancel listener on it.
     */
    private LoadingDialog loadingDialog;
    private Location location;
    /**
     * These are kept so each task can be cancelled when a new one replaces it, when its loading
     * dialog is cancelled, or in onDetachedFromWindow.
     */
    private Future<?> loadTask, downloadTask, saveTask;
    private boolean loadOnShow = true;
    private Handler uiHandler;
    private GeoBounds region;
    private OfflineMapListener listener;
    private DownloadMapTilesDialog mapDialog;

    public OfflineMapDialog(Context context, OfflineMapData offlineMap, Location location, OfflineMapListener listener) {
        super(context);
        this.offlineMap = offlineMap;
        this.location = location;
        this.listener = listener;
        buildDialog();
    }

    private void startOfflineMapDownload() {
        // Needs location to be non-null; it comes either from the constructor or from the GPS fix
        // stored in ensureLocation.
        region = new GeoBounds(location.getLatitude(), location.getLongitude(), 80000);
        // A download still running from an earlier click is cancelled before a new one starts.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        loadingDialog.showMessage(getContext().getString(R.string.Downloading_offline_map));
        loadingDialog.setCancelable(true);
        // Cancelling during the download stops the request and reports onCancelled, but leaves
        // this dialog open.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                }
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        downloadTask = executor.submitWithResult(new GetPeaksInAreaRequest(getContext(), region, 3500, 1258291, new BaseRequest.Callback<PeakTrip>() {
            @Override
            public void onResult(final PeakTrip trip, Response response) {
                loadingDialog.setMessage(getContext().getString(R.string.Saving_offline_map));
                // Once saving has begun the loading dialog can no longer be cancelled, so the user
                // cannot interrupt the save.
                loadingDialog.setCancelable(false);
                if (saveTask != null) {
                    saveTask.cancel(true);
                }
                saveTask = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The trip is saved to storage and also becomes the in-memory offlineMap
                        // that is later passed to onMapReady.
                        OfflineMapData.saveAutomatic(getContext(), trip);
                        offlineMap = new OfflineMapData(trip);
                        // go back to main thread and show the tiles download dialog
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // Both outcomes of the tiles dialog report the new map and then
                                // dismiss this dialog; cancelling passes null instead of the saved
                                // tiles map.
                                mapDialog = new DownloadMapTilesDialog(getContext(), trip.getBounds(), new DownloadMapTilesDialog.DownloadListener() {
                                    @Override
                                    public void onCancelled() {
                                        if (listener != null) {
                                            listener.onMapReady(offlineMap, null);
                                        }
                                        dismiss();
                                    }

                                    @Override
                                    public void onTilesSaved(Map<Integer, Integer> map) {
                                        if (listener != null) {
                                            listener.onMapReady(offlineMap, map);
                                        }
                                        dismiss();
                                    }
                                });
                                mapDialog.show();
                            }
                        });
                    }
                });
            }

            @Override
            public Context getErrorContext(Response errorResponse) {
                // On error the loading dialog closes and the message goes to the listener, while
                // this dialog stays open. Returning null gives the request no context of its own.
                loadingDialog.dismiss();
                if (listener != null) {
                    listener.onError(errorResponse.message);
                }
                return null;
            }
        }));
    }

    private void buildDialog() {
        super.setTitle(getContext().getString(R.string.Offline_map));
        // Created here, so it posts to the looper of the thread that builds the dialog; background
        // tasks use it to touch views and dialogs on that thread.
        uiHandler = new Handler();

        dialogBinding = OfflineMapDialogBinding.inflate(getLayoutInflater());
        // Puts 5 dp of spacing on each side of the content view, converted to pixels for this
        // display.
        super.setView(dialogBinding.getRoot(),
                DisplayUtils.dpToPx(getContext(), 5.0),
                DisplayUtils.dpToPx(getContext(), 5.0),
                DisplayUtils.dpToPx(getContext(), 5.0),
                DisplayUtils.dpToPx(getContext(), 5.0));
        localizer = new GpsLocationFinder(getContext());
        loadingDialog = new LoadingDialog(getContext());

        // Placeholder handler; show replaces the click handling of this button.
        super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.to_Download), (dialog, which) -> {
        });
        super.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.to_Cancel), (dialog, which) -> {
            if (listener != null) {
                listener.onCancelled();
            }
        });

        // Back press or a touch outside the dialog also ends in onCancelled, just like the
        // negative button.
        super.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> {
            if (listener != null) {
                listener.onCancelled();
            }
        });
    }

    private void loadOfflineMap() {
        loadingDialog.showMessageResource(R.string.Loading_offline_map);
        loadingDialog.setCancelable(true);
        // Cancelling the load stops the task and closes this dialog without calling the listener.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                dismiss();
            }
        });

        loadTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Reads the stored map on the executor thread; views are touched only after
                // posting back to uiHandler.
                offlineMap = new OfflineMapData(getContext());
                // go back to main thread and continue with the location
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // Loading always continues with the location step, so updateStatus runs
                        // only once both the map and the location are present.
                        ensureLocation();
                    }
                });
            }
        });
    }

    private void updateStatus() {
        super.setMessage(null);

        int cntPeaks = offlineMap.getPeakItems(true, true).size();
        int cntTrails = offlineMap.getTrails(true, true).size();
        ArrayList<?> tileFiles = OfflineMapTiles.loadTiles(getContext(), false);
        // No data means both the full peak list and the full trail list are empty; the distance
        // branch is then skipped and location is not read.
        if (offlineMap.getAllPeaks().size() == 0 && offlineMap.getAllTrails().size() == 0) {
            dialogBinding.status.setText(getContext().getString(R.string.No_data));
            dialogBinding.description.setText("");
            dialogBinding.statusIco.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_none, null));
        } else {
            // The relative distance is later shown as a percentage, so 1.0 stands for 100%.
            // isAboveThreshold decides from it whether an update is shown as necessary.
            double dist = offlineMap.getBounds().relativeDistance(location.getLatitude(), location.getLongitude());
            if (OfflineMapData.isAboveThreshold(dist)) {
                dialogBinding.status.setText(getContext().getString(R.string.Update_necessary));
                dialogBinding.statusIco.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_warn, null));
            } else {
                dialogBinding.status.setText(getContext().getString(R.string.OK));
                dialogBinding.statusIco.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
            }

            String description = "";
            // day and time of last download
            description += DateUtils.getRelativeTimeSpanString(offlineMap.getDate().getTimeInMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            // distance from center in percent, rounded to one decimal
            double distPerc = Math.round(dist * 1000) / 10.0;
            // Example: dist 0.4567 gives round(456.7) = 457, which divided by 10 is 45.7%, while
            // dist 1.5 gives 150.0 and is shown as ">100%".
            description += ", " + (distPerc > 100.0 ? ">100%" : (distPerc + "%")) + " " + getContext().getString(R.string.from_center);
            dialogBinding.description.setText(description);
        }

        // Each of the three counts is grayed when zero and otherwise shown in the normal text
        // color, and the count is always written beside its icon.
        if (cntPeaks == 0) {
            dialogBinding.peaksIco.setColorFilter(getContext().getResources().getColor(R.color.gray));
            dialogBinding.peaksCount.setTextColor(getContext().getResources().getColor(R.color.gray));
        } else {
            dialogBinding.peaksIco.setColorFilter(getContext().getResources().getColor(R.color.text));
            dialogBinding.peaksCount.setTextColor(getContext().getResources().getColor(R.color.text));
        }
        dialogBinding.peaksCount.setText(cntPeaks + " " + getContext().getString(R.string.cnt_peaks));

        if (cntTrails == 0) {
            dialogBinding.trailsIco.setColorFilter(getContext().getResources().getColor(R.color.gray));
            dialogBinding.trailsCount.setTextColor(getContext().getResources().getColor(R.color.gray));
        } else {
            dialogBinding.trailsIco.setColorFilter(getContext().getResources().getColor(R.color.text));
            dialogBinding.trailsCount.setTextColor(getContext().getResources().getColor(R.color.text));
        }
        dialogBinding.trailsCount.setText(cntTrails + " " + getContext().getString(R.string.cnt_trails));

        if (tileFiles.size() == 0) {
            dialogBinding.tilesIco.setColorFilter(getContext().getResources().getColor(R.color.gray));
            dialogBinding.tilesCount.setTextColor(getContext().getResources().getColor(R.color.gray));
        } else {
            dialogBinding.tilesIco.setColorFilter(getContext().getResources().getColor(R.color.text));
            dialogBinding.tilesCount.setTextColor(getContext().getResources().getColor(R.color.text));
        }
        dialogBinding.tilesCount.setText(tileFiles.size() + " " + getContext().getString(R.string.cnt_map_tiles));
    }


    private void ensureLocation() {
        // The finder is stopped first so a fix request from an earlier call does not keep running,
        // and it is then started with a fresh callback.
        if (location == null) {
            localizer.stop();
            loadingDialog.showMessage(getContext().getString(R.string.Acquiring_your_location));
            loadingDialog.setCancelable(true);
            // Cancelling the fix stops GPS, reports onCancelled and closes this dialog.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    localizer.stop();
                    if (listener != null) {
                        listener.onCancelled();
                    }
                    dismiss();
                }
            });
            localizer.start(20, 20, new GpsLocationFinder.Callback() {
                @Override
                public void onLocation(Location location) {
                    loadingDialog.dismiss();
                    // The fix is stored in the field, so a later Download click builds its region
                    // from it.
                    OfflineMapDialog.this.location = location;
                    updateStatus();
                }

                @Override
                public void onTimeout() {
                    loadingDialog.dismiss();
                    if (listener != null) {
                        listener.onError(getContext().getString(R.string.Localization_timed_out));
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.Localization_timed_out), Toast.LENGTH_SHORT).show();
                    }
                    dismiss();
                }

                @Override
                public void onError(String error) {
                    loadingDialog.dismiss();
                    if (listener != null) {
                        listener.onError(error);
                    } else {
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                    dismiss();
                }
            });
        } else {
            updateStatus();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // ignored, the title is set once while building the dialog
    }

    @Override
    public void setTitle(int titleId) {
        // ignored, the title is set once while building the dialog
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing detaches the window, so every path that closes this dialog stops all
        // background tasks and the GPS finder here.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        localizer.stop();
    }

    @Override
    public void show() {
        super.show();

        // Calls super.getButton, since this class's own getButton always returns null.
        Button okButton = super.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button exists only after super.show, so this wiring must follow it. The View
        // listener replaces the dialog's default handler, so Download keeps this dialog open while
        // the download steps run.
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startOfflineMapDownload();
                }
            });
        }

        // A map passed to the constructor skips the load step and goes straight to the location
        // step.
        if (offlineMap == null) {
            loadOfflineMap();
        } else {
            ensureLocation();
        }
    }

    /**
     * Returns null for every button, so outside code cannot reach or rewire the Download button;
     * show reaches it through super.getButton.
     */
    @Override
    public Button getButton(int which) {
        return null;
    }

    /**
     * onMapReady gets the new map together with either the saved tiles map or null when the tiles
     * step was cancelled. onError gets a message from the request or from the GPS finder.
     */
    public interface OfflineMapListener {
        void onCancelled();

        void onError(String error);

        void onMapReady(OfflineMapData offlineMap, Map<Integer, Integer> tiles);
    }
}

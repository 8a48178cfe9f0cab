package eu.branevex.peakfinder;

import app.model.GeoBounds;
import eu.branevex.peakfinder.session.FileStorage;

/**
 * Loads the offline data on a background thread. The bounds are the ones captured when the load
 * started, not the camera's current bounds.
 */
class OfflineTrailsLoader implements Runnable {
    final HikePlannerActivity activity;
    final GeoBounds bounds;

    OfflineTrailsLoader(HikePlannerActivity activity, GeoBounds bounds) {
        this.activity = activity;
        this.bounds = bounds;
    }

    @Override
    public void run() {
        final FileStorage.OfflineMapData data = new FileStorage.OfflineMapData(activity.getApplicationContext());

        activity.offlineTrails = data.getTrails(true, true);
        activity.offlineRoutes = data.getPeakItems(true, true);
        // Cleared before the UI callback is posted, so a later call can start a fresh load only
        // once this one has finished.
        activity.loadingOffline = false;

        activity.runOnUiThread(new ShowTrailsCallback(this));
    }
}

package eu.branevex.peakfinder;

import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.FileStorage;

/**
 * Loads offline trails and peak items on a background thread, stores them in the activity, then
 * plans the route from start to end on the UI thread.
 */
class OfflineRouteLoader implements Runnable {
    final HikePlannerActivity activity;
    final Trail.TrailPoint start;
    final Trail.TrailPoint end;

    OfflineRouteLoader(HikePlannerActivity activity, Trail.TrailPoint start, Trail.TrailPoint end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        final FileStorage.OfflineMapData data = new FileStorage.OfflineMapData(activity.getApplicationContext());
        activity.offlineTrails = data.getTrails(true, true);
        activity.offlineRoutes = data.getPeakItems(true, true);

        // The route is computed on the UI thread because calculateOfflineRoute shows dialogs and
        // toasts.
        activity.runOnUiThread(new OfflineRouteCallback(this));
    }
}

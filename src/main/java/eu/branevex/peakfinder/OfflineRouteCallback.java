package eu.branevex.peakfinder;

/**
 * Runs on the UI thread once the data is loaded, and routes between the endpoints the loader
 * saved.
 */
class OfflineRouteCallback implements Runnable {
    final OfflineRouteLoader loader;

    OfflineRouteCallback(OfflineRouteLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.calculateOfflineRoute(loader.start, loader.end);
    }
}

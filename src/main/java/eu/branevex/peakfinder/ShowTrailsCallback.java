package eu.branevex.peakfinder;

/**
 * On the UI thread, shows the offline trails for the bounds captured when loading began.
 */
class ShowTrailsCallback implements Runnable {
    final OfflineTrailsLoader loader;

    ShowTrailsCallback(OfflineTrailsLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.showTrails(loader.bounds);
    }
}

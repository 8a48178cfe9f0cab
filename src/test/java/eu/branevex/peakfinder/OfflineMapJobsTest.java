/*
 * Checks the offline map: downloading peaks, trails and tiles around a GPS fix, using saved peaks
 * without a network, and clearing saved peaks and trails or a single zoom level of tiles. GPS is
 * allowed before every test; the download tests feed a fix through feedLocation, while the other
 * tests fill FileStorage directly, from a map.getOffline server call or from tiles made by hand,
 * so they do not depend on the download flow.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import eu.branevex.peakfinder.dialogs.DownloadMapTilesDialog;
import eu.branevex.peakfinder.dialogs.OfflineMapDialog;
import eu.branevex.peakfinder.fragment.PFMapFragment;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.session.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline map: download peaks, trails and tiles around me, use them without a connection, clear them. */
public class OfflineMapJobsTest extends AppTest {

    /**
     * JUnit runs this before every test in the class.
     */
    @Before
    public void gpsOn() {
        allowGps();
    }

    /** The download menu saves the peaks and trails around my fix, shows their count, then saves the chosen zoom level's tiles. */
    @Test
    public void downloadsPeaksTrailsAndTilesAroundMe() {
        OfflineMapActivity offline = fromHome(R.id.offlinePeaks, OfflineMapActivity.class);
        // The screen is ready for the menu only once its progress screen is hidden.
        waitUntil(() -> !offline.findViewById(R.id.progressScreen).isShown());
        feedLocation(49.18, 20.09);
        // Menu item id 0 is the download action on this screen.
        offline.onOptionsItemSelected(new RoboMenuItem(0));
        // Confirming the first dialog downloads the peaks and trails, after which the tile dialog
        // opens.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DownloadMapTilesDialog);
        DownloadMapTilesDialog tiles = (DownloadMapTilesDialog) ShadowDialog.getLatestDialog();
        // Each row is clicked once to choose that zoom level in the tile dialog.
        tiles.zoom10Row.performClick();
        tiles.zoom11Row.performClick();
        tiles.zoom12Row.performClick();
        tiles.findViewById(android.R.id.button1).performClick();
        // The tile dialog closes when the download is done, so the saved data is read only after
        // that.
        waitUntil(() -> !tiles.isShowing());
        FileStorage.OfflineMapData saved = new FileStorage.OfflineMapData(context());
        // Peak 5 lies near the fed fix, so a download around it must include it.
        assertTrue(saved.getPeakIds(true, false).contains(5));
        // The status starts with the number of saved peaks and " - ", e.g. 42 saved peaks give "42
        // - ...".
        assertTrue(((TextView) offline.findViewById(R.id.peaksAutomaticDescr)).getText().toString().startsWith(saved.getPeaks().size() + " - "));
        // The test expects the first saved tile to have zoom 9 after this choice of rows.
        assertEquals(9, FileStorage.OfflineMapTiles.loadTiles(context(), false).get(0).tileZoom);
    }

    /** Downloading needs a location; without any fix the dialog does not open. */
    @Test
    public void downloadWithoutALocationIsRefused() {
        OfflineMapActivity offline = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
        waitUntil(() -> !offline.findViewById(R.id.progressScreen).isShown());
        // No fix was fed, so the download is refused at once with a toast.
        offline.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(offline.getString(R.string.Location_not_acquired), lastToast());
        // The refusal happens before the download dialog, so the newest dialog is not an
        // OfflineMapDialog.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof OfflineMapDialog));
    }

    /** Without a connection the map draws the downloaded peaks. */
    @Test
    public void withoutAConnectionTheMapShowsTheDownloadedPeaks() throws Exception {
        // The box 49.0 to 49.3 latitude and 19.8 to 20.3 longitude contains 49.18, 20.09, where
        // the camera is moved below.
        PeakTrip trip = new PeakTrip(serverCall("map.getOffline", "lat_min", "49.0", "lat_max", "49.3", "lon_min", "19.8", "lon_max", "20.3").getJSONObject("result"));
        FileStorage.OfflineMapData.saveAutomatic(context(), trip);
        // With no active network info the screen sees no connection and can only draw saved data.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        PFMapFragment fragment = (PFMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pfMapFragment);
        waitUntil(() -> fragment.getMap() != null);
        GoogleMap map = fragment.getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.18, 20.09), 12));
        // Rysy can only come from the saved trip, since the network is off.
        waitUntil(() -> map.getMarkers().stream().anyMatch(m -> m.getTag() instanceof Peak && ((Peak) m.getTag()).name.equals("Rysy")));
    }

    /** The status shows the downloaded peaks; clearing them leaves no peaks or trails saved. */
    @Test
    public void clearingTheDownloadedPeaksAndTrails() throws Exception {
        PeakTrip trip = new PeakTrip(serverCall("map.getOffline", "lat_min", "49.0", "lat_max", "49.3", "lon_min", "19.8", "lon_max", "20.3").getJSONObject("result"));
        FileStorage.OfflineMapData.saveAutomatic(context(), trip);
        OfflineMapActivity offline = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
        TextView status = offline.findViewById(R.id.peaksAutomaticDescr);
        // The screen reads the saved trip as it starts; the status shows the trip's peak count
        // once that is done.
        waitUntil(() -> status.getText().toString().startsWith(trip.getPeaks().size() + " - "));
        offline.findViewById(R.id.mapAutomaticClear).performClick();
        // Clearing asks for confirmation; button1 is its positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Runs the work posted to the main looper, so the status is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", status.getText().toString());
        FileStorage.OfflineMapData saved = new FileStorage.OfflineMapData(context());
        // Both the peaks and the trails must be gone from storage, not only the count on screen.
        assertTrue(saved.getPeaks().isEmpty() && saved.getTrails().isEmpty());
    }

    /** Clearing one zoom level removes only its tiles. */
    @Test
    public void clearingAZoomLevelRemovesItsTiles() {
        ArrayList<FileStorage.OfflineMapTiles.MapTile> saved = new ArrayList<>();
        saved.add(new FileStorage.OfflineMapTiles.MapTile(9, 284, 177, new byte[]{1}));
        // The zoom 10 tile 568, 354 is the zoom 9 tile 284, 177 with x and y doubled, so it covers
        // part of the same area; clearing by zoom must still keep it.
        saved.add(new FileStorage.OfflineMapTiles.MapTile(10, 568, 354, new byte[]{1}));
        FileStorage.OfflineMapTiles.saveTiles(context(), saved);
        OfflineMapActivity offline = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
        offline.findViewById(R.id.mapTilesZ9Clear).performClick();
        // Only the single zoom 9 tile is removed, so the toast counts one file.
        assertEquals("1 files removed", lastToast());
        // The remaining first tile is the zoom 10 one, so the other level was left alone.
        assertEquals(10, FileStorage.OfflineMapTiles.loadTiles(context(), false).get(0).tileZoom);
    }
}

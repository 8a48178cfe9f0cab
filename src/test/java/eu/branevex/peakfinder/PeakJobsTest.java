/*
 * Robolectric tests that drive the peak screens and the add/edit form against the in-process
 * server that AppTest provides, checking results both on screen and in `server.store`. Peaks a
 * test needs are written straight into the store under its lock by newUnapprovedPeak, and their
 * ids are noted in addedPeaks so that restore takes them out after the test. Each test logs in as
 * the role it needs before opening screens through Robolectric controllers. Pages fill from the
 * server asynchronously, so every check of loaded content goes through waitUntil. chooseOption
 * relies on the page's options button carrying its PopupMenu as the view's tag.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Peak page, gallery, climbers and planners, picture upload; add, edit, approve, remove a peak. */
public class PeakJobsTest extends AppTest {

    /**
     * Encodes a blank 40×30 RGB image as JPEG with the desktop ImageIO library, giving real image
     * bytes that the upload test serves from a content URI.
     */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Peaks this class put in the shared server's store, taken out again after each test. */
    private final List<Integer> addedPeaks = new ArrayList<>();

    /**
     * JUnit runs this after every test, passed or failed, so peaks made here do not stay in the
     * server store that other tests share.
     */
    @After
    public void restore() {
        addedPeaks.forEach(server.store.peaks::remove);
    }

    /** An unapproved peak of Anna's, made for one test. */
    private int newUnapprovedPeak(String name) {
        // The lock keeps picking the next id and inserting the peak together, so no other access
        // made under the same lock can take that id in between.
        synchronized (server.store) {
            int id = Store.nextId(server.store.peaks);
            addedPeaks.add(id);
            // Each peak is unapproved and owned by user 1, and its latitude is shifted by its id
            // so that peaks made in one run do not share a position: id 42 gives 49.3 + 42/1000.0
            // = 49.342.
            server.store.peaks.put(id, Store.obj("id", id, "approved", 0, "name", name, "lat", 49.3 + id / 1000.0, "lon", 20.4,
                    "ele", 1400, "range_id", 3, "countries", Store.arr("SK"), "user_id", 1, "source", "pf"));
            return id;
        }
    }

    /**
     * Looks the peak up under the store's lock, so the read does not overlap a write made under
     * that lock.
     */
    private JSONObject stored(int id) {
        synchronized (server.store) {
            return server.store.peaks.get(id);
        }
    }

    /**
     * Builds the peak page fully set up for the id and returns only once the name is on screen,
     * which shows that the peak's data has come back from the server.
     */
    private PeakActivity openPeak(int id, String name) {
        PeakActivity page = Robolectric.buildActivity(PeakActivity.class, PeakActivity.newIntent(context(), id)).setup().get();
        waitUntil(() -> shows(page, name));
        return page;
    }

    /**
     * Picks an entry of the page's options menu by item id; these tests pass 1 to unapprove, 3 to
     * edit and 4 to remove.
     */
    private static void chooseOption(PeakActivity page, int itemId) {
        View options = page.findViewById(R.id.options);
        // The PopupMenu is only found as the options view's tag once the page has built it, so the
        // wait covers both the tag being set and the wanted item being in its menu.
        waitUntil(() -> options.getTag() instanceof PopupMenu && ((PopupMenu) options.getTag()).getMenu().findItem(itemId) != null);
        // performIdentifierAction returns true only when an item with that id was found and its
        // action performed, which the assertion checks.
        assertTrue(((PopupMenu) options.getTag()).getMenu().performIdentifierAction(itemId, 0));
    }

    /** The peak page shows the peak's name and elevation from peak.get. */
    @Test
    public void peakPageShowsThePeak() {
        PeakActivity page = openPeak(5, "Rysy");
        // Peak 5's elevation appears with a thousands separator, as "2,501".
        assertTrue(shows(page, "2,501"));
    }

    /** The climbers count opens the list of their records. */
    @Test
    public void climbersListShowsTheirRecords() {
        PeakActivity page = openPeak(10, "Giewont");
        // Tapping the climbers count starts the records list, which startFrom then opens from the
        // page.
        page.findViewById(R.id.summitsCont).performClick();
        PeaksRecordsActivity list = startFrom(page, PeaksRecordsActivity.class);
        waitUntil(() -> shows(list, "Eva Kowalska"));
    }

    /** The plans count opens the list of the plans that visit the peak. */
    @Test
    public void plannersListShowsTheirPlans() {
        PeakActivity page = openPeak(15, "Matterhorn");
        // Tapping the plans count starts the plans list in the same way.
        page.findViewById(R.id.plansCont).performClick();
        PeaksPlansActivity list = startFrom(page, PeaksPlansActivity.class);
        waitUntil(() -> shows(list, "Looking for a partner"));
    }

    /** A user's uploaded picture waits as a suggestion; once an admin takes it, the peak's gallery shows it. */
    @Test
    public void uploadedPictureShowsInTheGalleryOnceAnAdminTakesIt() throws Exception {
        logIn("anna@example.com", "hiking123");
        // The peak is made after logging in as Anna; it is owned by user 1, whose full name the
        // "Added by" row is expected to show.
        int id = newUnapprovedPeak("Upload peak");
        PeakActivity page = openPeak(id, "Upload peak");
        assertTrue(shows(page.findViewById(R.id.sourceRow), "Anna Horváthová")); // the "Added by" row
        page.findViewById(R.id.uploadPicture).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.picture).performClick();
        // The picture button starts a picker for result; the test takes that intent and answers it
        // itself instead of running a picker.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Backing the content URI with the JPEG bytes lets the screen read the picked picture
        // through its content resolver.
        shadowOf(page.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg()));
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ((android.widget.CompoundButton) dialog.findViewById(R.id.copyright)).setChecked(true);
        dialog.findViewById(R.id.upload).performClick();
        // The uploaded section is shown once the upload has finished.
        waitUntil(() -> dialog.findViewById(R.id.uploadedCont).isShown());
        // The upload lands as one entry in the peak's picture_suggestions, not yet in its gallery.
        assertEquals(1, stored(id).optJSONArray("picture_suggestions").length());

        logIn("admin@example.com", "admin123");
        // Logging in as admin replaces the stored session; the wait holds until that session
        // carries the peak.approve scope.
        waitUntil(() -> new LoggedUser(context()).hasAdminScope("peak.approve"));
        PeakActivity adminPage = openPeak(id, "Upload peak");
        // Item 3 is the edit entry; it starts AddPeakActivity for result, and the next line builds
        // the form from that intent.
        chooseOption(adminPage, 3);
        AddPeakActivity edit = Robolectric.buildActivity(AddPeakActivity.class, shadowOf(adminPage).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup suggestions = edit.findViewById(R.id.pictureSuggestionsCont);
        // The form lists the pending suggestions, and exactly Anna's one is expected.
        waitUntil(() -> suggestions.getChildCount() == 1);
        // Tapping the suggestion takes it, and Approve then saves the peak with it.
        suggestions.getChildAt(0).performClick();
        edit.findViewById(R.id.approve).performClick();
        waitUntil(edit::isFinishing);

        // A fresh page shows the taken picture credited to the uploader, Anna, not to the
        // approving admin.
        PeakActivity reloaded = openPeak(id, "Upload peak");
        assertTrue(shows(reloaded.findViewById(R.id.pictureOwnerRow), "Anna Horváthová"));
        reloaded.findViewById(R.id.picture).performClick();
        GalleryActivity gallery = startFrom(reloaded, GalleryActivity.class);
        // The gallery opened from the picture has exactly one page.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    /** "+" → add peak stores the form as an unapproved peak, which the toolbar search then finds. */
    @Test
    public void addPeakStoresAnUnapprovedPeak() {
        logIn("anna@example.com", "hiking123");
        MainActivity home = home();
        home.findViewById(R.id.add).performClick();
        // The "+" dialog's add-peak row starts the form for a new peak.
        ShadowDialog.getLatestDialog().findViewById(R.id.addPeakRow).performClick();
        AddPeakActivity add = startFrom(home, AddPeakActivity.class);
        // A new peak's form offers Add, not the admins' actions on a stored peak.
        assertEquals(View.GONE, add.findViewById(R.id.approve).getVisibility());
        ((TextView) add.findViewById(R.id.name)).setText("Test peak A");
        ((TextView) add.findViewById(R.id.lat)).setText("49.3");
        ((TextView) add.findViewById(R.id.lon)).setText("20.3");
        ((TextView) add.findViewById(R.id.elevation)).setText("1500");

        // The range field starts SelectMountainRangeActivity for result; peeking leaves the intent
        // queued and the picker is built from it.
        add.findViewById(R.id.rangeName).performClick();
        Intent rangeIntent = shadowOf(add).peekNextStartedActivityForResult().intent;
        SelectMountainRangeActivity ranges = Robolectric.buildActivity(SelectMountainRangeActivity.class, rangeIntent).setup().get();
        ViewGroup rows = ranges.findViewById(R.id.cont);
        // Three rows are expected, one per range level.
        waitUntil(() -> rows.getChildCount() == 3);
        // The range levels are rows one under another, the last one on screen too.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows.getChildAt(2).getTop() > 0 && rows.getChildAt(2).getWidth() > 0);
        ((RadioButton) rows.getChildAt(2).findViewById(R.id.radioButton)).setChecked(true);
        // Hands the picker's result code and intent back to the form as if the picker had
        // returned; the third row is the range later checked by name as "High Tatras".
        shadowOf(add).receiveResult(rangeIntent, shadowOf(ranges).getResultCode(), shadowOf(ranges).getResultIntent());

        add.findViewById(R.id.selectCountries).performClick();
        Intent countryIntent = shadowOf(add).peekNextStartedActivityForResult().intent;
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, countryIntent).setup().get();
        // The search field sits above the long list of countries, not below it off screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The search field's bottom edge must not be below the list's top edge.
        assertTrue(countries.findViewById(R.id.search).getBottom() <= countries.findViewById(R.id.listView).getTop());
        ((TextView) countries.findViewById(R.id.search)).setText("Slovakia");
        // Item 0 is the first row left after the search text has filtered the list.
        shadowOf((ListView) countries.findViewById(R.id.listView)).performItemClick(0);
        countries.findViewById(R.id.continueButton).performClick();
        shadowOf(add).receiveResult(countryIntent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        // Backing out of the country picker a second time keeps the country chosen.
        add.findViewById(R.id.selectCountries).performClick();
        // The second opening is answered with RESULT_CANCELED and no data on the same intent; the
        // saved peak must still have exactly one country.
        shadowOf(add).receiveResult(countryIntent, Activity.RESULT_CANCELED, null);

        add.findViewById(R.id.add).performClick();
        // The form finishes once the server has taken the peak.
        waitUntil(add::isFinishing);
        JSONObject stored = null;
        // Finds the new peak by its name across all stored peaks under the lock; if several match,
        // the last one visited wins.
        synchronized (server.store) {
            for (JSONObject p : server.store.peaks.values()) if (p.optString("name").equals("Test peak A")) stored = p;
        }
        assertEquals("High Tatras", server.store.ranges.get(stored.optInt("range_id")).optString("name"));
        // The peak is noted for cleanup only here, because its id is known only after the server
        // stored it.
        addedPeaks.add(stored.optInt("id"));
        assertEquals(1, stored.optJSONArray("countries").length());
        // A peak added by a plain user is stored unapproved.
        assertEquals(0, stored.optInt("approved"));

        // The search opened from home must find the new peak even though it is unapproved.
        home.findViewById(R.id.search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.input)).setText("Test peak A");
        waitUntil(() -> shows(search.findViewById(R.id.cont), "Test peak A"));
    }

    /** A new peak's map opens over the user's last known location. */
    @Test
    public void newPeakMapOpensAtTheLastLocation() {
        logIn("anna@example.com", "hiking123");
        // The saved last location is where the new peak's map is expected to open.
        OfflineContent.LastLocations.saveLocation(context(), fix(49.1795, 20.0882), true);
        MainActivity home = home();
        home.findViewById(R.id.add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.addPeakRow).performClick();
        AddPeakActivity add = startFrom(home, AddPeakActivity.class);
        GoogleMap map = mapOf(add);
        // The wait treats a camera latitude of 0 as the map not yet positioned.
        waitUntil(() -> map.getCameraPosition().target.latitude != 0);
        // Latitude and longitude must match the saved fix to within 1e-6 degrees.
        assertEquals(49.1795, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(20.0882, map.getCameraPosition().target.longitude, 1e-6);
    }

    /** A GPS fix from "locate me" that comes before the map loads leaves the map to open there. */
    @Test
    public void locateMeBeforeTheMapLoads() {
        logIn("anna@example.com", "hiking123");
        allowGps();
        // The form is taken only through create, start and resume, not the whole of setup, so
        // "locate me" and its fix come before the map is fetched by mapOf.
        AddPeakActivity add = Robolectric.buildActivity(AddPeakActivity.class, AddPeakActivity.createNewIntent(context())).create().start().resume().get();
        add.findViewById(R.id.localizeMe).performClick();
        // The shadow LocationManager delivers the fix to the listeners registered for the GPS
        // provider.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(46.5586, 7.9853));
        GoogleMap map = mapOf(add);
        waitUntil(() -> map.getCameraPosition().target.latitude != 0);
        assertEquals(46.5586, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(7.9853, map.getCameraPosition().target.longitude, 1e-6);
    }

    /**
     * Builds a GPS-provider location stamped with the current time and a 5 m accuracy.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A peak without a mountain range is refused before it is sent. */
    @Test
    public void addPeakWithoutRangeIsRefused() {
        logIn("anna@example.com", "hiking123");
        AddPeakActivity add = Robolectric.buildActivity(AddPeakActivity.class, AddPeakActivity.createNewIntent(context())).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText("Test peak C");
        ((TextView) add.findViewById(R.id.elevation)).setText("1500");
        // Only the name and elevation are filled and no range is chosen, so Add is expected to
        // show the Missing_mountain_range toast.
        add.findViewById(R.id.add).performClick();
        assertEquals(add.getString(R.string.Missing_mountain_range), lastToast());
    }

    /** An admin approves a peak with the elevation changed in the form; both are stored. */
    @Test
    public void adminApprovesAPeak() {
        logIn("admin@example.com", "admin123");
        int id = newUnapprovedPeak("Approve peak");
        AddPeakActivity edit = Robolectric.buildActivity(AddPeakActivity.class, AddPeakActivity.createEditIntent(context(), id)).setup().get();
        // The progress screen hides once the peak has loaded into the form, so the elevation is
        // typed into a form already filled from the server.
        waitUntil(() -> !edit.findViewById(R.id.progressScreen).isShown());
        ((TextView) edit.findViewById(R.id.elevation)).setText("1450");
        edit.findViewById(R.id.approve).performClick();
        waitUntil(edit::isFinishing);
        // The approval and the typed elevation must both reach the store.
        assertEquals(1, stored(id).optInt("approved"));
        assertEquals(1450, stored(id).optInt("ele"));
        // The map that opened the form redraws the peak whose id comes back under "peak_id".
        assertEquals(id, shadowOf(edit).getResultIntent().getIntExtra("peak_id", 0));
    }

    /** A user without admin scopes is turned away from editing an approved peak. */
    @Test
    public void plainUserCannotEditAPeak() {
        logIn("anna@example.com", "hiking123");
        // Peak 5 is an approved peak; for a user without admin scopes the form shows the
        // Access_denied toast and finishes itself.
        AddPeakActivity edit = Robolectric.buildActivity(AddPeakActivity.class, AddPeakActivity.createEditIntent(context(), 5)).setup().get();
        waitUntil(edit::isFinishing);
        assertEquals(edit.getString(R.string.Access_denied), lastToast());
    }

    /** An admin unapproves an approved peak from its page's options. */
    @Test
    public void adminUnapprovesAPeak() {
        logIn("admin@example.com", "admin123");
        int id = newUnapprovedPeak("Unapprove peak");
        synchronized (server.store) {
            // Store.put under the lock makes the new peak approved before its page is opened.
            Store.put(stored(id), "approved", 1);
        }
        PeakActivity page = openPeak(id, "Unapprove peak");
        // Item 1 unapproves; the wait ends when the store shows approved 0.
        chooseOption(page, 1);
        waitUntil(() -> stored(id).optInt("approved") == 0);
    }

    /** An admin removes an unapproved peak from its page after confirming. */
    @Test
    public void adminRemovesAPeak() {
        logIn("admin@example.com", "admin123");
        int id = newUnapprovedPeak("Remove peak");
        PeakActivity page = openPeak(id, "Remove peak");
        chooseOption(page, 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation dialog must name the peak before its positive button (button1) is
        // pressed.
        waitUntil(() -> shows(dialog.getWindow().getDecorView(), "Remove peak"));
        dialog.findViewById(android.R.id.button1).performClick();
        waitUntil(page::isFinishing);
        // The peak must be gone from the store once the page has finished.
        assertFalse(server.store.peaks.containsKey(id));
    }
}

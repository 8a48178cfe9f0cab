package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.session.FileStorage;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17-J20, J41, M3: hike planner, saved trails, following a trail, trail page, adding trails, mountain ranges. */
public class TrailJobsTest extends AppTest {

    static final LatLng KRIVAN = new LatLng(49.1625, 19.9996), RYSY = new LatLng(49.1795, 20.0881);

    /** Taps Kriváň, then Rysy, on the planner's map, as a user picks two trail points. */
    private static void planKrivanToRysy(HikePlannerActivity planner) {
        GoogleMap map = mapOf(planner);
        long[] moved = {0};
        waitUntil(() -> {
            // Pans to the Tatras again each second until the trails show, as a user would while a
            // first load of another area is still running.
            if (System.currentTimeMillis() - moved[0] > 1000) {
                moved[0] = System.currentTimeMillis();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.16, 20.04), 12));
            }
            return drawn(map, "Štrbské Pleso – Kriváň") && drawn(map, "Štrbské Pleso – Rysy");
        });
        map.tap(KRIVAN);
        map.tap(RYSY);
    }

    /** True once the map shows the trail of the given name (a first load of another area may show others). */
    private static boolean drawn(GoogleMap map, String trail) {
        for (Polyline line : map.getPolylines())
            if (line.getTag() instanceof Trail && ((Trail) line.getTag()).name.equals(trail)) return true;
        return false;
    }

    /** A saved trail of Anna's along trail 4, made for one test. */
    private int newUsersTrail(String name) {
        synchronized (server.store) {
            int id = Store.nextId(server.store.userTrails);
            JSONArray path = server.store.trails.get(4).optJSONArray("path");
            server.store.userTrails.put(id, Store.obj("id", id, "user_id", 1, "name", name, "description", "", "snapshot_url", "",
                    "date_created", "2025-01-01 10:00:00", "path", Store.arr(Store.obj("trail_id", 4, "coincident_trail_ids", new JSONArray(), "path", path))));
            return id;
        }
    }

    /** The list row of the saved trail, once My trails has loaded it (-1 if it is not listed). */
    private static int rowOf(MyTrailsActivity myTrails, int id) {
        ListView list = myTrails.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((UserTrail) list.getItemAtPosition(i)).id == id) return i;
        return -1;
    }

    @Test
    public void plannerRoutesAlongTrails() {
        logIn("anna@example.com", "hiking123");
        HikePlannerActivity planner = Robolectric.buildActivity(HikePlannerActivity.class, HikePlannerActivity.newIntent(context(), true)).setup().get();
        planKrivanToRysy(planner);
        ViewGroup segments = planner.findViewById(R.id.segmentsCont);
        waitUntil(() -> segments.getChildCount() == 1);
        assertEquals("13.6km", ((TextView) planner.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void plannedRouteIsSavedToMyTrails() {
        logIn("anna@example.com", "hiking123");
        MyTrailsActivity myTrails = Robolectric.buildActivity(MyTrailsActivity.class).setup().get();
        myTrails.findViewById(R.id.add).performClick();
        Intent plan = shadowOf(myTrails).getNextStartedActivityForResult().intent;
        HikePlannerActivity planner = Robolectric.buildActivity(HikePlannerActivity.class, plan).setup().get();
        planKrivanToRysy(planner);
        waitUntil(() -> ((ViewGroup) planner.findViewById(R.id.segmentsCont)).getChildCount() == 1);
        planner.findViewById(R.id.save).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(planner::isFinishing);
        shadowOf(myTrails).receiveResult(plan, shadowOf(planner).getResultCode(), shadowOf(planner).getResultIntent());

        Intent add = shadowOf(myTrails).getNextStartedActivityForResult().intent;
        AddUsersTrailActivity addTrail = Robolectric.buildActivity(AddUsersTrailActivity.class, add).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String name = "Kriváň to Rysy " + System.nanoTime();
        ((TextView) addTrail.findViewById(R.id.name)).setText(name);
        addTrail.findViewById(R.id.save).performClick();
        waitUntil(addTrail::isFinishing);
        shadowOf(myTrails).receiveResult(add, shadowOf(addTrail).getResultCode(), shadowOf(addTrail).getResultIntent());
        waitUntil(() -> shows(myTrails, name));
    }

    @Test
    public void savedTrailOpensItsPage() {
        logIn("anna@example.com", "hiking123");
        int id = newUsersTrail("Trail to view");
        MyTrailsActivity myTrails = Robolectric.buildActivity(MyTrailsActivity.class).setup().get();
        shadowOf((ListView) myTrails.findViewById(R.id.listView)).performItemClick(rowOf(myTrails, id));
        UsersTrailActivity page = Robolectric.buildActivity(UsersTrailActivity.class, shadowOf(myTrails).getNextStartedActivityForResult().intent).setup().get();
        waitUntil(() -> shows(page, "Trail to view"));
    }

    @Test
    public void removedTrailLeavesTheList() {
        logIn("anna@example.com", "hiking123");
        int id = newUsersTrail("Trail to remove");
        MyTrailsActivity myTrails = Robolectric.buildActivity(MyTrailsActivity.class).setup().get();
        ListView list = myTrails.findViewById(R.id.listView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(myTrails, id), 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> rowOf(myTrails, id) < 0);
        assertFalse(server.store.userTrails.containsKey(id));
    }

    /** Opens the trail page and saves the trail for offline use, as a user does before a trip. */
    private static TrailActivity saveOffline(long trailId) {
        TrailActivity page = Robolectric.buildActivity(TrailActivity.class, TrailActivity.newIntent(context(), trailId)).setup().get();
        waitUntil(() -> page.findViewById(R.id.saveIntoOfflineTrails).isShown());
        page.findViewById(R.id.saveIntoOfflineTrails).performClick();
        return page;
    }

    @Test
    public void trailPageShowsTheTrail() {
        TrailActivity page = Robolectric.buildActivity(TrailActivity.class, TrailActivity.newIntent(context(), 4)).setup().get();
        waitUntil(() -> "Štrbské Pleso – Rysy".contentEquals(page.getTitle()));
        assertEquals("6.9km", ((TextView) page.findViewById(R.id.length)).getText().toString());
    }

    @Test
    public void trailSavedOfflineIsKept() {
        TrailActivity page = saveOffline(4);
        assertEquals(page.getString(R.string.Trail_successfully_added), lastToast());
        assertTrue(new FileStorage.OfflineMapData(context()).hasTrail(4));
    }

    @Test
    public void offlineRoutingNeedsMembership() {
        logIn("anna@example.com", "hiking123");
        saveOffline(4);
        saveOffline(5);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HikePlannerActivity planner = Robolectric.buildActivity(HikePlannerActivity.class, HikePlannerActivity.newIntent(context(), true)).setup().get();
        planKrivanToRysy(planner);
        waitUntil(() -> planner.getString(R.string.Offline_access_available_with_summit_membership).equals(lastToast()));
        assertEquals(0, ((ViewGroup) planner.findViewById(R.id.segmentsCont)).getChildCount());
    }

    @Test
    public void offlineRoutingWorksForMembers() throws Exception {
        JSONObject member = newUser("Member");
        synchronized (server.store) {
            Store.put(server.store.users.get(member.getInt("id")), "summit", "2099-12-31");
        }
        logIn(member.getString("email"), "secret12");
        saveOffline(4);
        saveOffline(5);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HikePlannerActivity planner = Robolectric.buildActivity(HikePlannerActivity.class, HikePlannerActivity.newIntent(context(), true)).setup().get();
        planKrivanToRysy(planner);
        waitUntil(() -> ((ViewGroup) planner.findViewById(R.id.segmentsCont)).getChildCount() == 1);
        assertEquals("13.6km", ((TextView) planner.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void followingATrailShowsWhatIsLeft() {
        allowGps();
        FollowPathActivity follow = Robolectric.buildActivity(FollowPathActivity.class, FollowPathActivity.trailIntent(context(), 4)).setup().get();
        waitUntil(() -> mapOf(follow).getPolylines().size() == 1);
        feedLocation(49.1531, 20.079);
        waitUntil(() -> follow.findViewById(R.id.currSegRow).isShown());
        assertEquals("Štrbské Pleso – Rysy", ((TextView) follow.findViewById(R.id.currSegName)).getText().toString());
        assertTrue(((TextView) follow.findViewById(R.id.currSegText)).getText().toString().endsWith("1,007m"));
    }

    /** The map of a screen that puts its map fragment into mapCont itself. */
    private static GoogleMap mapIn(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mapCont) != null);
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapCont)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    private JSONObject storedTrail(String name) {
        synchronized (server.store) {
            for (JSONObject t : server.store.trails.values()) if (t.optString("name").equals(name)) return t;
        }
        return null;
    }

    @Test
    public void addedTrailAwaitsApproval() {
        logIn("anna@example.com", "hiking123");
        AddTrailActivity add = Robolectric.buildActivity(AddTrailActivity.class, AddTrailActivity.createIntent(context())).setup().get();
        GoogleMap map = mapIn(add);
        map.tap(new LatLng(48.90, 19.60));
        map.tap(new LatLng(48.91, 19.62));
        ((TextView) add.findViewById(R.id.name)).setText("Low Tatras test trail");
        add.findViewById(R.id.add).performClick();
        waitUntil(add::isFinishing);
        assertEquals(0, storedTrail("Low Tatras test trail").optInt("approved"));
    }

    @Test
    public void trailWithOnePointIsRefused() {
        logIn("anna@example.com", "hiking123");
        AddTrailActivity add = Robolectric.buildActivity(AddTrailActivity.class, AddTrailActivity.createIntent(context())).setup().get();
        mapIn(add).tap(new LatLng(48.90, 19.60));
        ((TextView) add.findViewById(R.id.name)).setText("One point");
        add.findViewById(R.id.add).performClick();
        assertEquals(add.getString(R.string.Path_too_short), lastToast());
    }

    @Test
    public void rangeTreeOpensTheAddScreenUnderARange() {
        logIn("admin@example.com", "admin123");
        ManageRangesActivity manage = Robolectric.buildActivity(ManageRangesActivity.class).setup().get();
        ViewGroup continents = manage.findViewById(R.id.continentsCont);
        waitUntil(() -> continents.getChildCount() > 0);
        continents.getChildAt(0).performClick();
        assertTrue(shows(manage, "Carpathians"));
        manage.findViewById(R.id.rangeTree).findViewById(R.id.addSubRange).performClick();
        AddMountainRangeActivity add = Robolectric.buildActivity(AddMountainRangeActivity.class, shadowOf(manage).getNextStartedActivityForResult().intent).setup().get();
        waitUntil(() -> shows(add, "Carpathians"));
    }

    @Test
    public void newRangeIsStoredUnderItsParent() {
        logIn("admin@example.com", "admin123");
        AddMountainRangeActivity.Request request = new AddMountainRangeActivity.Request();
        request.parentId = 2;
        AddMountainRangeActivity add = Robolectric.buildActivity(AddMountainRangeActivity.class, request.toIntent(context())).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText("Low Tatras");

        add.findViewById(R.id.editContinents).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectContinentActivity continents = Robolectric.buildActivity(SelectContinentActivity.class, pick).setup().get();
        shadowOf((ListView) continents.findViewById(R.id.listView)).performItemClick(2);
        continents.findViewById(R.id.continueButton).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(continents).getResultCode(), shadowOf(continents).getResultIntent());

        add.findViewById(R.id.editCountries).performClick();
        pick = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, pick).setup().get();
        ((TextView) countries.findViewById(R.id.search)).setText("Slovakia");
        shadowOf((ListView) countries.findViewById(R.id.listView)).performItemClick(0);
        countries.findViewById(R.id.continueButton).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());

        add.findViewById(R.id.boundariesRow).performClick();
        pick = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectOnMapActivity region = Robolectric.buildActivity(SelectOnMapActivity.class, pick).setup().get();
        GoogleMap map = mapOf(region);
        map.tap(new LatLng(48.8, 19.3));
        map.tap(new LatLng(48.9, 19.9));
        map.tap(new LatLng(48.8, 20.2));
        region.findViewById(R.id.continueButton).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());

        add.findViewById(R.id.upload).performClick();
        waitUntil(add::isFinishing);
        JSONObject stored = null;
        synchronized (server.store) {
            for (JSONObject r : server.store.ranges.values()) if (r.optString("name").equals("Low Tatras")) stored = r;
        }
        assertEquals(2, stored.optInt("parent_id"));
    }

    @Test
    public void rangeWithoutContinentIsRefused() {
        logIn("admin@example.com", "admin123");
        AddMountainRangeActivity add = Robolectric.buildActivity(AddMountainRangeActivity.class, new AddMountainRangeActivity.Request().toIntent(context())).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText("Nowhere range");
        add.findViewById(R.id.upload).performClick();
        assertEquals(add.getString(R.string.Missing_continent), lastToast());
    }

    @Test
    public void plainUserCannotManageRanges() {
        logIn("anna@example.com", "hiking123");
        ManageRangesActivity manage = Robolectric.buildActivity(ManageRangesActivity.class).setup().get();
        waitUntil(manage::isFinishing);
        assertEquals(manage.getString(R.string.Access_denied), lastToast());
    }
}

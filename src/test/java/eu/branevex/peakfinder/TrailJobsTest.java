/*
 * Exercises the trail features end to end: routing in the hike planner, saving and listing a
 * user's trails, the trail page with offline saving, following a trail with fed GPS fixes, drawing
 * a new trail, and building mountain ranges. Screens are built with Robolectric and driven through
 * their views and GoogleMap taps. When one screen starts another for a result, the test builds the
 * started one from the recorded intent and hands its result back with receiveResult. Data comes
 * from the replacement server's store, which some tests extend with their own trails or fields
 * under the store's lock and restore in a finally block; assertions read both the screens and the
 * store.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import eu.branevex.peakfinder.layout.HikePlannerSegmentRow;
import eu.branevex.peakfinder.layout.HikePlannerSegmentView;
import eu.branevex.peakfinder.layout.WaymarkView;
import eu.branevex.peakfinder.model.Marker;
import eu.branevex.peakfinder.model.MountainRange;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.session.FileStorage;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hike planner, saved trails, following a trail, trail page, adding trails, mountain ranges. */
public class TrailJobsTest extends AppTest {

    /**
     * Tap points on the Kriváň and Rysy trails, used as route ends by several tests.
     */
    static final LatLng KRIVAN = new LatLng(49.1625, 19.9996), RYSY = new LatLng(49.1795, 20.0881);

    /** Taps Kriváň, then Rysy, on the planner's map, as a user picks two trail points. */
    private static void planKrivanToRysy(HikePlannerActivity planner) {
        // Centred at a longitude between the two peaks, so both trails load in one view.
        GoogleMap map = showTrails(planner, new LatLng(49.16, 20.04), "Štrbské Pleso – Kriváň", "Štrbské Pleso – Rysy");
        map.tap(KRIVAN);
        map.tap(RYSY);
    }

    /** The planner's map once it shows the named trails around the given place. */
    private static GoogleMap showTrails(HikePlannerActivity planner, LatLng place, String... trails) {
        GoogleMap map = mapOf(planner);
        // A one-element array so the lambda can update the last pan time; starting at 0 makes the
        // first check pan at once.
        long[] moved = {0};
        waitUntil(() -> {
            // Pans to the place again each second until the trails show, as a user would while a
            // first load of another area is still running.
            if (System.currentTimeMillis() - moved[0] > 1000) {
                moved[0] = System.currentTimeMillis();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 12));
            }
            // Every named trail must be drawn, and a single missing one keeps the wait going.
            for (String trail : trails)
                if (!drawn(map, trail)) return false;
            return true;
        });
        return map;
    }

    /** True once the map shows the trail of the given name (a first load of another area may show others). */
    private static boolean drawn(GoogleMap map, String trail) {
        // A trail counts as drawn when a polyline's tag is a Trail with that exact name; polylines
        // with other tags are ignored.
        for (Polyline line : map.getPolylines())
            if (line.getTag() instanceof Trail && ((Trail) line.getTag()).name.equals(trail)) return true;
        return false;
    }

    /** A saved trail of Anna's along trail 4, made for one test. */
    private int newUsersTrail(String name) {
        // The server's threads use the same store, so picking an id and inserting happen under its
        // lock as one step.
        synchronized (server.store) {
            int id = Store.nextId(server.store.userTrails);
            // The saved trail reuses trail 4's path as its only part, owned by user 1, with no
            // coincident trails.
            JSONArray path = server.store.trails.get(4).optJSONArray("path");
            server.store.userTrails.put(id, Store.obj("id", id, "user_id", 1, "name", name, "description", "", "snapshot_url", "",
                    "date_created", "2025-01-01 10:00:00", "path", Store.arr(Store.obj("trail_id", 4, "coincident_trail_ids", new JSONArray(), "path", path))));
            return id;
        }
    }

    /** The list row of the saved trail, once My trails has loaded it (-1 if it is not listed). */
    private static int rowOf(MyTrailsActivity myTrails, int id) {
        ListView list = myTrails.findViewById(R.id.listView);
        // Waits only for a non-empty list, then scans it row by row, comparing UserTrail ids.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((UserTrail) list.getItemAtPosition(i)).id == id) return i;
        return -1;
    }

    /** Two trail points picked on the planner's map give a route with its distance, ascent and elevation profile; from the drawer it has no Save. */
    @Test
    public void plannerRoutesAlongTrails() {
        logIn("anna@example.com", "hiking123");
        HikePlannerActivity planner = fromHome(R.id.hikePlanner, HikePlannerActivity.class);
        planKrivanToRysy(planner);
        ViewGroup segments = planner.findViewById(R.id.segmentsCont);
        waitUntil(() -> segments.getChildCount() == 1);
        assertEquals("13.6km", ((TextView) planner.findViewById(R.id.distance)).getText().toString());
        assertEquals("1,151m", ((TextView) planner.findViewById(R.id.elevationGain)).getText().toString());
        // The profile runs over both trails' points, from Kriváň down and up again to Rysy.
        ILineDataSet profile = ((LineChart) planner.findViewById(R.id.graph)).getLineData().getDataSets().get(0);
        // Eight points in all; the last one, index 7, is the Rysy end at 2501 m, within half a
        // metre.
        assertEquals(8, profile.getEntryCount());
        assertEquals(2501, profile.getEntryForIndex(7).getY(), 0.5);
        // Opened from the drawer, the planner hands the route back to nobody, so it offers no Save.
        assertEquals(View.GONE, planner.findViewById(R.id.save).getVisibility());
    }

    /** A route along a single trail is marked at both of its ends. */
    @Test
    public void plannerMarksBothEndsOfAOneTrailRoute() {
        logIn("anna@example.com", "hiking123");
        HikePlannerActivity planner = fromHome(R.id.hikePlanner, HikePlannerActivity.class);
        GoogleMap map = showTrails(planner, new LatLng(49.16, 20.04), "Štrbské Pleso – Kriváň");
        map.tap(KRIVAN);
        // This second point also lies on the Kriváň trail, so the route stays on one trail and its
        // segment has a single part.
        map.tap(new LatLng(49.155, 20.005));
        ViewGroup segments = planner.findViewById(R.id.segmentsCont);
        waitUntil(() -> segments.getChildCount() == 1);
        assertEquals(1, first(segments, HikePlannerSegmentView.class).segmentContainer.getChildCount());
        List<LatLng> path = first(segments, HikePlannerSegmentRow.class).getSegment().path.toLatLngs();
        // The ends are read from the segment's own path, first and last point, and each must match
        // a marker's position exactly.
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(path.get(0))));
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(path.get(path.size() - 1))));
    }

    /** A tap away from every trail picks no point, so no route starts there. */
    @Test
    public void plannerTapAwayFromTrailsPicksNothing() {
        logIn("anna@example.com", "hiking123");
        HikePlannerActivity planner = fromHome(R.id.hikePlanner, HikePlannerActivity.class);
        GoogleMap map = showTrails(planner, new LatLng(49.16, 20.04), "Štrbské Pleso – Kriváň", "Štrbské Pleso – Rysy");
        // A point south-west of both trails and out of a tap's reach, so the origin stays empty.
        map.tap(new LatLng(49.10, 19.90));
        assertEquals("", ((TextView) planner.findViewById(R.id.originText)).getText().toString());
        // Tapping at Kriváň then sets the origin, shown as the label followed by the point's
        // latitude and longitude in Java's double form.
        map.tap(KRIVAN);
        // The next tap on a trail is the start, not a route's end.
        assertEquals(planner.getString(R.string.Origin) + " " + KRIVAN.latitude + "," + KRIVAN.longitude, ((TextView) planner.findViewById(R.id.originText)).getText().toString());
    }

    /** A trail of the replacement server's store, made for one test; paths are [lat, lon, alt] points. */
    private int newTrail(String name, double[]... points) {
        // Each point becomes a three-number JSON array; approved is 1, unlike the 0 that the
        // adding test expects for a user's new trail.
        JSONArray path = new JSONArray();
        for (double[] point : points) path.put(Store.arr(point[0], point[1], point[2]));
        synchronized (server.store) {
            int id = Store.nextId(server.store.trails);
            server.store.trails.put(id, Store.obj("id", id, "approved", 1, "name", name, "color", "#D32F2F", "difficulty", 1, "path", path));
            return id;
        }
    }

    /** A tap on a trail's middle vertex, near another trail's end, starts on the trail whose vertex is nearest. */
    @Test
    public void plannerPicksTheTrailWithTheNearestVertex() {
        logIn("anna@example.com", "hiking123");
        // Three points 0.01° of latitude apart on one meridian; the middle one, 47.010,10.000, is
        // where the tap lands.
        int through = newTrail("Test through trail", new double[]{47.000, 10.000, 1000}, new double[]{47.010, 10.000, 1100}, new double[]{47.020, 10.000, 1200});
        // Ends 38 m east of the through trail's middle vertex, well within the 20 dp of a tap at zoom 12.
        int ending = newTrail("Test ending trail", new double[]{47.010, 10.030, 1000}, new double[]{47.010, 10.0005, 1050});
        try {
            HikePlannerActivity planner = fromHome(R.id.hikePlanner, HikePlannerActivity.class);
            GoogleMap map = showTrails(planner, new LatLng(47.01, 10.01), "Test through trail", "Test ending trail");
            // The tap falls exactly on the through trail's middle vertex while the other trail's
            // end lies close by, so the expected origin 47.01,10.0 is that vertex.
            map.tap(new LatLng(47.010, 10.000));
            assertEquals(planner.getString(R.string.Origin) + " 47.01,10.0", ((TextView) planner.findViewById(R.id.originText)).getText().toString());
        } finally {
            // Removed even on failure, so the test trails never show up on other tests' maps.
            synchronized (server.store) {
                server.store.trails.remove(through);
                server.store.trails.remove(ending);
            }
        }
    }

    @Test
    public void plannedRouteIsSavedToMyTrails() {
        logIn("anna@example.com", "hiking123");
        // Opened first so that the planner below is started for a result from it, which is the
        // case in which Save is shown.
        MyTrailsActivity myTrails = Robolectric.buildActivity(MyTrailsActivity.class).setup().get();
        myTrails.findViewById(R.id.add).performClick();
        // Building the planner from the intent My trails recorded gives it the same extras.
        Intent plan = shadowOf(myTrails).getNextStartedActivityForResult().intent;
        HikePlannerActivity planner = Robolectric.buildActivity(HikePlannerActivity.class, plan).setup().get();
        planKrivanToRysy(planner);
        waitUntil(() -> ((ViewGroup) planner.findViewById(R.id.segmentsCont)).getChildCount() == 1);
        planner.findViewById(R.id.save).performClick();
        // Confirms the save prompt.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(planner::isFinishing);
        // Activities built separately are not linked, so the planner's result is delivered to My
        // trails by hand, and My trails then starts the add screen.
        shadowOf(myTrails).receiveResult(plan, shadowOf(planner).getResultCode(), shadowOf(planner).getResultIntent());

        Intent add = shadowOf(myTrails).getNextStartedActivityForResult().intent;
        AddUsersTrailActivity addTrail = Robolectric.buildActivity(AddUsersTrailActivity.class, add).setup().get();
        // Runs two seconds of queued main-thread work before the form is filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // nanoTime makes the name unique, so the list check cannot match a trail saved earlier.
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
        // Gives the saved trail's single part the coincident trail 6, which the page must list.
        Store.put(server.store.userTrails.get(id).optJSONArray("path").optJSONObject(0), "coincident_trail_ids", Store.arr(6));
        MyTrailsActivity myTrails = Robolectric.buildActivity(MyTrailsActivity.class).setup().get();
        shadowOf((ListView) myTrails.findViewById(R.id.listView)).performItemClick(rowOf(myTrails, id));
        // Built from the intent that My trails recorded for the tapped row.
        UsersTrailActivity page = Robolectric.buildActivity(UsersTrailActivity.class, shadowOf(myTrails).getNextStartedActivityForResult().intent).setup().get();
        waitUntil(() -> shows(page, "Trail to view"));
        // the part's coincident trail, as the screen asks for them, shows as a waymark to switch to
        assertEquals(1, first(page.findViewById(R.id.cont), HikePlannerSegmentRow.class).coincidentTrailsContainer.getChildCount());
        // followed from its page, the trail still shows after a rotation
        allowGps();
        page.findViewById(R.id.follow).performClick();
        // The controller is kept so that recreate can rebuild this activity later.
        ActivityController<FollowPathActivity> follow = Robolectric.buildActivity(FollowPathActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        waitUntil(() -> mapOf(follow.get()).getPolylines().size() == 1);
        // recreate() destroys and rebuilds the activity as a configuration change does, and the
        // rebuilt map must again hold one polyline.
        assertEquals(1, mapOf(follow.recreate().get()).getPolylines().size());
    }

    @Test
    public void removedTrailLeavesTheList() {
        logIn("anna@example.com", "hiking123");
        int id = newUsersTrail("Trail to remove");
        MyTrailsActivity myTrails = Robolectric.buildActivity(MyTrailsActivity.class).setup().get();
        ListView list = myTrails.findViewById(R.id.listView);
        // Calls the list's long-click listener directly, with no row view and id 0, as a long
        // press on that row would.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(myTrails, id), 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Polls until rowOf returns -1, meaning the delete has gone through and the list has
        // reloaded.
        waitUntil(() -> rowOf(myTrails, id) < 0);
        assertFalse(server.store.userTrails.containsKey(id));
    }

    /** My trails needs a logged user: without one it says so and closes. */
    @Test
    public void myTrailsRefusesLoggedOutUser() {
        MyTrailsActivity myTrails = Robolectric.buildActivity(MyTrailsActivity.class).setup().get();
        waitUntil(myTrails::isFinishing);
        assertTrue(ShadowToast.showedToast(myTrails.getString(R.string.User_not_logged)));
    }

    /** Opens the trail page and saves the trail for offline use, as a user does before a trip. */
    private static TrailActivity saveOffline(long trailId) {
        TrailActivity page = Robolectric.buildActivity(TrailActivity.class, TrailActivity.newIntent(context(), trailId)).setup().get();
        // The click waits until the save button is actually shown on screen.
        waitUntil(() -> page.findViewById(R.id.saveIntoOfflineTrails).isShown());
        page.findViewById(R.id.saveIntoOfflineTrails).performClick();
        return page;
    }

    /** The trail page shows the trail's length, its elevation profile and where its data comes from. */
    @Test
    public void trailPageShowsTheTrail() {
        JSONObject rysy;
        synchronized (server.store) {
            rysy = server.store.trails.get(4);
            // Marks trail 4's data source as osm under the store lock; the finally block removes
            // the field again.
            Store.put(rysy, "source", "osm");
        }
        try {
            TrailActivity page = Robolectric.buildActivity(TrailActivity.class, TrailActivity.newIntent(context(), 4)).setup().get();
            waitUntil(() -> "Štrbské Pleso – Rysy".contentEquals(page.getTitle()));
            assertEquals("6.9km", ((TextView) page.findViewById(R.id.length)).getText().toString());
            assertEquals(4, ((LineChart) page.findViewById(R.id.lineChart)).getLineData().getDataSets().get(0).getEntryCount());
            // For the osm value, the source row must name OpenStreetMap in full.
            assertTrue(shows(page.findViewById(R.id.sourceRow), "OpenStreetMap"));
        } finally {
            synchronized (server.store) {
                rysy.remove("source");
            }
        }
    }

    @Test
    public void trailSavedOfflineIsKept() {
        TrailActivity page = saveOffline(4);
        assertEquals(page.getString(R.string.Trail_successfully_added), lastToast());
        // Checks the device-side offline storage, not the server.
        assertTrue(new FileStorage.OfflineMapData(context()).hasTrail(4));
    }

    @Test
    public void offlineRoutingNeedsMembership() {
        logIn("anna@example.com", "hiking123");
        // Both trails the route crosses are stored offline first, so the refusal comes from the
        // membership rule and not from missing data.
        saveOffline(4);
        saveOffline(5);
        // A null active network makes the device look offline to ConnectivityManager.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HikePlannerActivity planner = Robolectric.buildActivity(HikePlannerActivity.class, HikePlannerActivity.newIntent(context(), true)).setup().get();
        planKrivanToRysy(planner);
        waitUntil(() -> planner.getString(R.string.Offline_access_available_with_summit_membership).equals(lastToast()));
        // No segment is added after the refusal.
        assertEquals(0, ((ViewGroup) planner.findViewById(R.id.segmentsCont)).getChildCount());
    }

    @Test
    public void offlineRoutingWorksForMembers() throws Exception {
        JSONObject member = newUser("Member");
        synchronized (server.store) {
            // Adds a summit field to the new user's stored record; this is the field the test adds
            // to make the user a member.
            Store.put(server.store.users.get(member.getInt("id")), "summit", "2099-12-31");
        }
        logIn(member.getString("email"), "secret12");
        saveOffline(4);
        saveOffline(5);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HikePlannerActivity planner = Robolectric.buildActivity(HikePlannerActivity.class, HikePlannerActivity.newIntent(context(), true)).setup().get();
        planKrivanToRysy(planner);
        waitUntil(() -> ((ViewGroup) planner.findViewById(R.id.segmentsCont)).getChildCount() == 1);
        // Offline, the route comes out at the same 13.6 km as online.
        assertEquals("13.6km", ((TextView) planner.findViewById(R.id.distance)).getText().toString());
    }

    /** Fixes along a followed trail show its waymark and what is left of it, less at each fix further on. */
    @Test
    public void followingATrailShowsWhatIsLeft() {
        JSONObject rysy;
        synchronized (server.store) {
            rysy = server.store.trails.get(4);
            // Sets a waymark spec on trail 4 for this test, and the follow screen must show it
            // unchanged.
            Store.put(rysy, "waymark", "red:white:red_bar");
        }
        try {
            allowGps();
            FollowPathActivity follow = Robolectric.buildActivity(FollowPathActivity.class, FollowPathActivity.trailIntent(context(), 4)).setup().get();
            waitUntil(() -> mapOf(follow).getPolylines().size() == 1);
            // The first fed fix lies on the trail with 3 km of it still ahead.
            feedLocation(49.1531, 20.079);
            waitUntil(() -> follow.findViewById(R.id.currSegRow).isShown());
            assertEquals("Štrbské Pleso – Rysy", ((TextView) follow.findViewById(R.id.currSegName)).getText().toString());
            assertTrue(((TextView) follow.findViewById(R.id.currSegText)).getText().toString().endsWith("1,007m"));
            assertEquals("red:white:red_bar", ((WaymarkView) follow.findViewById(R.id.currSegWaymark)).getWaymark().getSpec());
            TextView left = follow.findViewById(R.id.distance);
            assertEquals("3km", left.getText().toString());
            // The screen asks for a fix at most every 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A fix further up, near Rysy, fed after the 3 s pass above; the remaining distance
            // must then drop to 616 m.
            feedLocation(49.174, 20.087);
            waitUntil(() -> !left.getText().toString().equals("3km"));
            assertEquals("616m", left.getText().toString());
        } finally {
            synchronized (server.store) {
                rysy.remove("waymark");
            }
        }
    }

    /** Following a trail that the server does not know says so and closes. */
    @Test
    public void followingAnUnknownTrailCloses() {
        allowGps();
        // No trail in the store has id 9999.
        FollowPathActivity follow = Robolectric.buildActivity(FollowPathActivity.class, FollowPathActivity.trailIntent(context(), 9999)).setup().get();
        waitUntil(follow::isFinishing);
        assertEquals(follow.getString(R.string.Trail_not_found), lastToast());
    }

    /** The map of a screen that puts its map fragment into mapCont itself. */
    private static GoogleMap mapIn(FragmentActivity activity) {
        // A one-element holder that the map callback fills; the two waits cover the fragment being
        // added and the map being delivered.
        GoogleMap[] map = new GoogleMap[1];
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mapCont) != null);
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapCont)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    private JSONObject storedTrail(String name) {
        synchronized (server.store) {
            // Returns the first trail whose name matches exactly, or null if none does.
            for (JSONObject t : server.store.trails.values()) if (t.optString("name").equals(name)) return t;
        }
        return null;
    }

    /** A trail drawn from the home's "+" menu, with its length and a chosen waymark, is stored awaiting approval. */
    @Test
    public void addedTrailAwaitsApproval() throws Exception {
        logIn("anna@example.com", "hiking123");
        MainActivity home = home();
        home.findViewById(R.id.add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.addTrailRow).performClick();
        AddTrailActivity add = startFrom(home, AddTrailActivity.class);
        assertEquals(View.GONE, add.findViewById(R.id.loading).getVisibility()); // nothing loads here, so no spinner
        GoogleMap map = mapIn(add);
        map.tap(new LatLng(48.90, 19.60));
        map.tap(new LatLng(48.91, 19.62));
        // The two taps are 0.01° of latitude (about 1.11 km) and 0.02° of longitude (about 1.46 km
        // at 48.9°) apart, which gives about 1.84 km, shown as 1.8km.
        assertEquals("1.8km", ((TextView) add.findViewById(R.id.length)).getText().toString());
        ((TextView) add.findViewById(R.id.name)).setText("Low Tatras test trail");

        ((Spinner) add.findViewById(R.id.waymarkBackgroundShape)).setSelection(Marker.Background.BackgroundShape.CIRCLE.ordinal());
        ((Spinner) add.findViewById(R.id.waymarkForegroundShape)).setSelection(Marker.Foreground.Shape.BAR.ordinal());
        // Opens the colour picker for the waymark background.
        add.findViewById(R.id.waymarkBackgroundSelectColor).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker takes slider moves once it has settled, 100 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((SeekBar) picker.findViewById(R.id.seekBarR)).setProgress(255);
        ((SeekBar) picker.findViewById(R.id.seekBarG)).setProgress(0);
        ((SeekBar) picker.findViewById(R.id.seekBarB)).setProgress(0);
        // Full red with no green or blue, confirmed with the positive button, which is why the
        // stored colour is checked against Color.RED.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        add.findViewById(R.id.add).performClick();
        waitUntil(add::isFinishing);
        JSONObject stored = storedTrail("Low Tatras test trail");
        assertEquals(0, stored.optInt("approved"));
        // The waymark is stored as a JSON string and parsed here; shapes are compared by their
        // stored value, not by the enum ordinal used to pick them in the spinners.
        JSONObject waymark = new JSONObject(stored.getString("waymark"));
        assertEquals(Marker.Background.BackgroundShape.CIRCLE.value, waymark.getJSONObject("background").getInt("shape"));
        assertEquals(Color.RED, waymark.getJSONObject("background").getInt("color"));
        assertEquals(Marker.Foreground.Shape.BAR.value, waymark.getJSONArray("foregrounds").getJSONObject(0).getInt("shape"));
    }

    @Test
    public void trailWithOnePointIsRefused() {
        logIn("anna@example.com", "hiking123");
        AddTrailActivity add = Robolectric.buildActivity(AddTrailActivity.class, AddTrailActivity.createIntent(context())).setup().get();
        // A single tap gives a path of only one point.
        mapIn(add).tap(new LatLng(48.90, 19.60));
        ((TextView) add.findViewById(R.id.name)).setText("One point");
        add.findViewById(R.id.add).performClick();
        // Checked at once, so the refusal needs no server reply.
        assertEquals(add.getString(R.string.Path_too_short), lastToast());
    }

    @Test
    public void rangeTreeOpensTheAddScreenUnderARange() throws Exception {
        // Managing ranges needs an admin account, as the plain-user test at the end shows.
        logIn("admin@example.com", "admin123");
        ManageRangesActivity manage = Robolectric.buildActivity(ManageRangesActivity.class).setup().get();
        ViewGroup continents = manage.findViewById(R.id.continentsCont);
        waitUntil(() -> continents.getChildCount() > 0);
        // Expands the first continent, which lists Carpathians among its ranges.
        continents.getChildAt(0).performClick();
        assertTrue(shows(manage, "Carpathians"));
        assertTrue(((ImageView) manage.findViewById(R.id.rangeTree).findViewById(R.id.addSubRange)).getDrawable() != null); // a "+" to tap
        manage.findViewById(R.id.rangeTree).findViewById(R.id.addSubRange).performClick();
        Intent pick = shadowOf(manage).getNextStartedActivityForResult().intent;
        AddMountainRangeActivity add = Robolectric.buildActivity(AddMountainRangeActivity.class, pick).setup().get();
        waitUntil(() -> shows(add, "Carpathians"));
        // The range the add screen hands back is in the tree, under its parent, without reopening the screen.
        shadowOf(manage).receiveResult(pick, Activity.RESULT_OK, AddMountainRangeActivity.MountainRangeContract.createResultIntent(add,
                new MountainRange(new JSONObject("{id: 90, parent_id: 2, name: 'Low Tatras', children: []}"))));
        ((ViewGroup) manage.findViewById(R.id.rangeTree)).getChildAt(0).performClick();
        // Expanding the tree's first entry must show the new range without a reload.
        assertTrue(shows(manage, "Low Tatras"));
    }

    @Test
    public void newRangeIsStoredUnderItsParent() {
        logIn("admin@example.com", "admin123");
        AddMountainRangeActivity.Request request = new AddMountainRangeActivity.Request();
        // Sets parent 2 in the request, so the stored range carries it, as the end of the test
        // asserts.
        request.parentId = 2;
        AddMountainRangeActivity add = Robolectric.buildActivity(AddMountainRangeActivity.class, request.toIntent(context())).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText("Low Tatras");

        add.findViewById(R.id.editContinents).performClick();
        // Each picker is started for a result; the test builds it from the recorded intent and
        // returns its result by hand, three times in turn.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectContinentActivity continents = Robolectric.buildActivity(SelectContinentActivity.class, pick).setup().get();
        // Selects the continent at position 2 of the list.
        shadowOf((ListView) continents.findViewById(R.id.listView)).performItemClick(2);
        continents.findViewById(R.id.continueButton).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(continents).getResultCode(), shadowOf(continents).getResultIntent());

        add.findViewById(R.id.editCountries).performClick();
        pick = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, pick).setup().get();
        ((TextView) countries.findViewById(R.id.search)).setText("Slovakia");
        // The search filters the list so that Slovakia is its first row.
        shadowOf((ListView) countries.findViewById(R.id.listView)).performItemClick(0);
        countries.findViewById(R.id.continueButton).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());

        add.findViewById(R.id.boundariesRow).performClick();
        pick = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectOnMapActivity region = Robolectric.buildActivity(SelectOnMapActivity.class, pick).setup().get();
        GoogleMap map = mapOf(region);
        // Three taps outline a triangle as the range's boundary.
        map.tap(new LatLng(48.8, 19.3));
        map.tap(new LatLng(48.9, 19.9));
        map.tap(new LatLng(48.8, 20.2));
        region.findViewById(R.id.continueButton).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());

        add.findViewById(R.id.upload).performClick();
        waitUntil(add::isFinishing);
        JSONObject stored = null;
        synchronized (server.store) {
            // Keeps the last range named Low Tatras found in the store.
            for (JSONObject r : server.store.ranges.values()) if (r.optString("name").equals("Low Tatras")) stored = r;
        }
        assertEquals(2, stored.optInt("parent_id"));
    }

    /** One stroke of the finger tracer, pressed and lifted at the same point of the map. */
    private static void traceAt(SelectOnMapActivity select, float x, float y) {
        // Switches the map to finger tracing before each stroke.
        select.findViewById(R.id.traceFinger).performClick();
        View tracer = select.findViewById(R.id.fingerTracer);
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state.
        tracer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tracer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A traced stroke that starts by the last boundary point, less than 20 km from it, adds no point, also on a map taller than wide. */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void traceStartingByTheLastPointAddsNone() {
        SelectOnMapActivity region = Robolectric.buildActivity(SelectOnMapActivity.class,
                new SelectOnMapActivity.SelectRegionContract().createIntent(context(), null)).setup().get();
        GoogleMap map = mapOf(region);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.0, 20.0), 8));
        View tracer = region.findViewById(R.id.fingerTracer);
        // 90% of the tracer's width and height puts the stroke near its lower right corner on the
        // tall 320 by 640 dp screen.
        float x = tracer.getWidth() * 0.9f, y = tracer.getHeight() * 0.9f;
        traceAt(region, x, y);
        // The first stroke adds the first boundary point as a marker.
        assertEquals(1, map.getMarkers().size());
        // Ten pixels left and ten up, about 14 px away, lands close to that point, so no second
        // marker appears.
        traceAt(region, x - 10, y - 10);
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void rangeWithoutContinentIsRefused() {
        logIn("admin@example.com", "admin123");
        // A request with no fields set, so no continent is chosen.
        AddMountainRangeActivity add = Robolectric.buildActivity(AddMountainRangeActivity.class, new AddMountainRangeActivity.Request().toIntent(context())).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText("Nowhere range");
        add.findViewById(R.id.upload).performClick();
        // The missing continent is refused at once, before any upload.
        assertEquals(add.getString(R.string.Missing_continent), lastToast());
    }

    @Test
    public void plainUserCannotManageRanges() {
        logIn("anna@example.com", "hiking123");
        // A plain account is turned away: the screen closes with an access-denied toast.
        ManageRangesActivity manage = Robolectric.buildActivity(ManageRangesActivity.class).setup().get();
        waitUntil(manage::isFinishing);
        assertEquals(manage.getString(R.string.Access_denied), lastToast());
    }
}

/*
 * Exercises the map screens against the shared test server: peaks and trails loaded for each
 * camera region, the map filter, an admin's unapproval, a deep link, the plans map, choosing a
 * weather-watch place and the preview of map objects. Markers and polylines are found by the model
 * object each carries as its tag, through marker, peak, planMarker and trail, so tests never
 * depend on drawing order. Tests that add peaks or plans to the server's store record their ids,
 * and restore removes those rows after each test so other tests that share the store see it
 * unchanged. New rows are written while holding the store's monitor, so allocating an id and
 * inserting under it happen as one step.
 */
package eu.branevex.peakfinder;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import eu.branevex.peakfinder.dialogs.WeatherDetailsDialog;
import eu.branevex.peakfinder.dialogs.WeatherWatchLocationDialog;
import eu.branevex.peakfinder.fragment.PFMapFragment;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PlanCluster;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.GeneralPrefs;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Map of peaks and trails, map of plans, weather-watch place, preview of map objects. */
public class MapJobsTest extends AppTest {

    /** Rows this class put in the shared server's store, taken out again after each test. */
    private final List<Integer> addedPlans = new ArrayList<>(), addedPeaks = new ArrayList<>();

    /**
     * JUnit runs this after every test, also one whose assertion failed, so added rows never leak
     * into later tests.
     */
    @After
    public void restore() {
        // Rows are removed by id, the key each was put under.
        addedPlans.forEach(server.store.records::remove);
        addedPeaks.forEach(server.store.peaks::remove);
    }

    /** Moving the map loads its peaks from the server, also on going back to a region; tapping one shows its info. */
    @Test
    public void tappingAPeakOnTheMapShowsItsInfo() {
        // mapFragmentOf returns only once the map is ready, so the camera can be moved straight
        // away.
        GoogleMap map = mapFragmentOf(Robolectric.buildActivity(MapActivity.class).setup().get()).getMap();
        // 49.18, 20.09 at zoom 12 frames the area around Rysy, which the server returns for that
        // region.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.18, 20.09), 12));
        waitUntil(() -> marker(map, tag -> tag instanceof Peak && ((Peak) tag).name.equals("Rysy")) != null);
        // Moving to 46.59, 7.99 leaves the Rysy region, and the test waits until its marker is
        // gone.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.59, 7.99), 12));
        waitUntil(() -> peak(map, "Rysy") == null);
        // Returning to the first region must load Rysy again, so peaks are shown again for a
        // region seen before, not only on the first visit.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.18, 20.09), 12));
        waitUntil(() -> peak(map, "Rysy") != null);
        map.tap(marker(map, tag -> tag instanceof Peak && ((Peak) tag).name.equals("Rysy")));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Rysy"));
        // The flags container holds one view per country of the peak.
        assertEquals(2, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.flagsCont)).getChildCount()); // SK, PL
    }

    /** From home's map button, ticking "my ascents only" in the filter leaves only the peaks the user climbed. */
    @Test
    public void theFilterLeavesOnlyMyAscentsOnTheMap() {
        // Logging in first lets the filter know which peaks this user has climbed.
        logIn("anna@example.com", "hiking123");
        MapActivity screen = fromHome(R.id.fabMap, MapActivity.class);
        GoogleMap map = mapFragmentOf(screen).getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.18, 20.09), 12));
        // Both peaks must be on the map before filtering, so that the removal of the unclimbed one
        // can be seen.
        waitUntil(() -> peak(map, "Rysy") != null && peak(map, "Gerlachovský štít") != null);
        screen.findViewById(R.id.showFilter).performClick();
        // The elevation range picker gets room to be dragged.
        shadowOf(Looper.getMainLooper()).idle();
        // A zero height would leave the range picker no room to be dragged, so its laid-out height
        // is checked.
        assertTrue(screen.findViewById(R.id.peakHeightPicker).getHeight() > 0);
        ((CheckBox) screen.findViewById(R.id.myAscentsOnly)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.mapType)).setSelection(2); // Satellite
        screen.findViewById(R.id.applyFilter).performClick();
        // Gerlachovský štít is not among the user's ascents, so the filter removes it, while Rysy
        // stays.
        waitUntil(() -> peak(map, "Gerlachovský štít") == null);
        assertNotNull(peak(map, "Rysy"));
        // The map type chosen in the filter is the map's: Satellite, which the SDK numbers 2.
        assertEquals(2, (int) org.robolectric.util.ReflectionHelpers.getField(map, "mapType"));
    }

    /** Tapping a trail shows its info, also after going away and back. */
    @Test
    public void tappingATrailOnTheMapShowsItsInfo() {
        GoogleMap map = mapFragmentOf(Robolectric.buildActivity(MapActivity.class).setup().get()).getMap();
        // Trails are tested like peaks, with the same away-and-back move, but found among the
        // map's polylines.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.59, 7.99), 12));
        waitUntil(() -> trail(map, "Grindelwald – Kleine Scheidegg") != null);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.18, 20.09), 12));
        waitUntil(() -> trail(map, "Grindelwald – Kleine Scheidegg") == null);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.59, 7.99), 12));
        waitUntil(() -> trail(map, "Grindelwald – Kleine Scheidegg") != null);
        // Tapping the polyline opens the trail's info dialog, which must show its name.
        map.tap(trail(map, "Grindelwald – Kleine Scheidegg"));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Grindelwald – Kleine Scheidegg"));
    }

    /** An admin with the peak.unapprove scope unapproves a peak from its info; it leaves the map. */
    @Test
    public void anAdminUnapprovesAPeakFromItsInfo() throws Exception {
        int id;
        // Holding the store's monitor makes nextId and put one step, so no other writer can take
        // the same id in between.
        synchronized (server.store) {
            id = Store.nextId(server.store.peaks);
            // approved is 1 so the new peak is eligible to appear on the map; the test checks
            // afterwards that unapproving sets it to 0.
            server.store.peaks.put(id, new JSONObject("{approved: 1, name: 'Testkogel', lat: 47.01, lon: 10.01, ele: 2100, range_id: 5, countries: ['AT']}").put("id", id));
        }
        // Recorded so restore removes the peak even if the test fails.
        addedPeaks.add(id);
        // Only an admin with the unapprove scope gets the unapprove action in the peak's info.
        logIn("admin@example.com", "admin123");
        GoogleMap map = mapFragmentOf(Robolectric.buildActivity(MapActivity.class).setup().get()).getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.01, 10.01), 12));
        waitUntil(() -> marker(map, tag -> tag instanceof Peak && ((Peak) tag).name.equals("Testkogel")) != null);
        map.tap(marker(map, tag -> tag instanceof Peak && ((Peak) tag).name.equals("Testkogel")));
        ShadowDialog.getLatestDialog().findViewById(R.id.unapprove).performClick();
        // Once unapproved, the peak's marker must leave the map without reopening the screen.
        waitUntil(() -> marker(map, tag -> tag instanceof Peak && ((Peak) tag).name.equals("Testkogel")) == null);
        // The server's row shows the change, not only the map.
        assertEquals(0, server.store.peaks.get(id).getInt("approved"));
    }

    /** A link with goto=peak:<id> and showPopup=1 opens the map on that peak with its info. */
    @Test
    public void aLinkToAPeakOpensItsInfoOnTheMap() {
        // goto=peak:6 names the peak by id and showPopup=1 asks for its info; peak 6 is expected
        // to be Kriváň.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/map?goto=peak:6&showPopup=1"));
        Robolectric.buildActivity(MapActivity.class, link).setup();
        // The map is not touched here; the info dialog appearing by itself is the whole check.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Kriváň"));
    }

    /** A peak's marker on the plans map lists the plans that visit it. */
    @Test
    public void tappingAPlanMarkerListsThePlansOfThatPeak() throws Exception {
        // The plan visits peak 13; addPlan makes it public and dates it ahead, so the plans map
        // includes it.
        int plan = addPlan("{user_id: 3, type: 'ascent-plan', name: 'Dom in winter', peak_ids: [13]}");
        logIn("anna@example.com", "hiking123");
        GoogleMap map = mapOf(Robolectric.buildActivity(UsersPlansActivity.class).setup().get());
        // The camera is moved onto peak 13's area, where the plan's marker should appear.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.0939, 7.8586), 12));
        waitUntil(() -> planMarker(map, plan) != null);
        map.tap(planMarker(map, plan));
        // The list names the planner; "Jan Novák" is the name the test expects for user_id 3.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jan Novák"));
    }

    /** A trek plan is marked where its track starts, and tapping it draws the track. */
    @Test
    public void aTrekPlanIsMarkedAtItsStartAndItsTrackDrawnWhenTapped() throws Exception {
        // The track's first entry is all zeros; the assertion below expects the marker at the next
        // entry, 46.6242, 8.0414, so the zero entry is not taken as the start.
        int plan = addPlan("{user_id: 1, type: 'trek-plan', name: 'Grindelwald loop', peak_ids: [],"
                + " track: [[[0,0,0], [46.6242,8.0414,1034,5,0,0], [46.5985,8.0100,1616,5,60000,0], [46.5853,7.9613,2061,5,120000,0]]]}");
        logIn("anna@example.com", "hiking123");
        GoogleMap map = mapOf(Robolectric.buildActivity(UsersPlansActivity.class).setup().get());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.6, 8.0), 11));
        waitUntil(() -> planMarker(map, plan) != null);
        // A tolerance of 1e-6 degrees allows for floating-point rounding only.
        assertEquals(46.6242, planMarker(map, plan).getPosition().latitude, 1e-6);
        map.tap(planMarker(map, plan));
        // Exactly one shape is added to the map by the tap, which draws the track.
        assertEquals(1, map.getPolygons().size());
    }

    /** The overview's button picks a place on the map, names it, and its forecast opens in details. */
    @Test
    public void aWeatherWatchPlaceIsPickedOnTheMapAndItsForecastShown() {
        GeneralPrefs.savePrivacyPolicyAccepted(context(), true, true);
        // visible() attaches the home screen's window, so its views are laid out and shown before
        // they are clicked.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        home.findViewById(R.id.selectWeatherWatchLocation).performClick();
        // The weather-watch button starts the place picker for a result, handled the same way as
        // the login flow.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        SelectOnMapActivity select = Robolectric.buildActivity(SelectOnMapActivity.class, pick.intent).setup().get();
        // Tapping the select map at a point makes that point the picker's result.
        mapOf(select).tap(new LatLng(49.18, 20.09));
        shadowOf(home).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Home receives the picked point and opens a dialog to name the place.
        WeatherWatchLocationDialog name = (WeatherWatchLocationDialog) ShadowDialog.getLatestDialog();
        name.getInput().setText("Popradské pleso");
        name.findViewById(android.R.id.button1).performClick();
        // The forecast column appears only after the forecast for the new place has loaded, so the
        // test waits for it before clicking.
        waitUntil(() -> forecastColumn(home) != null);
        forecastColumn(home).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WeatherDetailsDialog);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Popradské pleso"));
    }

    /** An admin's "see on map" of a user's eagle-eye fixes previews them as markers and a line. */
    @Test
    public void aUsersLastLocationsArePreviewedOnTheMap() {
        logIn("admin@example.com", "admin123");
        eu.branevex.peakfinder.manager.UserActivity user = Robolectric.buildActivity(eu.branevex.peakfinder.manager.UserActivity.class,
                eu.branevex.peakfinder.manager.UserActivity.createIntent(context(), 5)).setup().get();
        // The user screen shows the name once the user's record has loaded; its buttons are used
        // only after that.
        waitUntil(() -> shows(user, "Lukas"));
        user.findViewById(R.id.eagleEyeSeeOnMap).performClick();
        // The preview is built from the intent the user screen started, so it carries the fixes
        // chosen there.
        ActivityController<MapObjectsPreviewActivity> preview = Robolectric.buildActivity(MapObjectsPreviewActivity.class, shadowOf(user).getNextStartedActivity()).setup();
        GoogleMap map = mapOf(preview.get());
        // Two fixes give two markers, and the single polyline joins them.
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        // A rotation recreates the screen, which still previews the same fixes.
        assertEquals(2, mapOf(preview.recreate().get()).getMarkers().size());
    }

    /** A public plan in the server's store, dated far ahead so that it is never past; returns its id. */
    private int addPlan(String json) throws Exception {
        // The caller's JSON gives the owner, type, name and peaks; the fields put below are the
        // same for every added plan.
        JSONObject plan = new JSONObject(json);
        synchronized (server.store) {
            // The id is taken while holding the store's monitor, like the peak insert above.
            int id = Store.nextId(server.store.records);
            // Dates in 2099 keep the plan in the future, so a test never sees it treated as past.
            plan.put("id", id).put("privacy", "public").put("date_begin", "2099-07-01").put("date_end", "2099-07-02");
            server.store.records.put(id, plan);
            // Recorded so restore removes the plan after the test.
            addedPlans.add(id);
            return id;
        }
    }

    private static PFMapFragment mapFragmentOf(MapActivity activity) {
        // The map fragment is looked up by its layout id in the activity's fragment manager.
        PFMapFragment fragment = (PFMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pfMapFragment);
        // The map is created asynchronously, so callers get the fragment only once getMap returns
        // non-null.
        waitUntil(() -> fragment.getMap() != null);
        return fragment;
    }

    private static Marker marker(GoogleMap map, Predicate<Object> tag) {
        // Returns the first marker whose tag passes the test, in the map's marker order, or null
        // when none does; callers wait on null or non-null.
        for (Marker m : map.getMarkers()) {
            if (tag.test(m.getTag())) {
                return m;
            }
        }
        return null;
    }

    private static Marker peak(GoogleMap map, String name) {
        return marker(map, tag -> tag instanceof Peak && ((Peak) tag).name.equals(name));
    }

    private static Marker planMarker(GoogleMap map, int planId) {
        // A plan marker's tag is a PlanCluster of records; a marker matches when any of its
        // records has the plan's id, so a cluster of several plans still matches.
        return marker(map, tag -> tag instanceof PlanCluster && ((PlanCluster) tag).records.stream().anyMatch(r -> r.id == planId));
    }

    private static Polyline trail(GoogleMap map, String name) {
        for (Polyline p : map.getPolylines()) {
            // name is compared first, so a Trail with a null name gives false instead of throwing.
            if (p.getTag() instanceof Trail && name.equals(((Trail) p.getTag()).name)) {
                return p;
            }
        }
        return null;
    }

    private static android.view.View forecastColumn(MainActivity home) {
        // The forecast column has no id of its own; it is found as the view tagged with a
        // CurrentWeather inside the weather-watch container.
        return findTagged(home.findViewById(R.id.weatherWatchCont));
    }

    /**
     * Searches depth first, the view itself before its children, and returns the first view tagged
     * with CurrentWeather, or null when none is.
     */
    private static android.view.View findTagged(android.view.View view) {
        if (view.getTag() instanceof eu.branevex.peakfinder.model.CurrentWeather) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findTagged(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

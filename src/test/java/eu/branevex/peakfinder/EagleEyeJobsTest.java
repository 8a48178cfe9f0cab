package eu.branevex.peakfinder;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import com.sollanex.layout.SwitchRow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.OfflineContent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Eagle eye, sharing my location inside my zones and seeing nearby users (members only). */
public class EagleEyeJobsTest extends AppTest {

    @Before
    public void gpsOn() {
        allowGps();
    }

    /** With an include zone drawn on the map and eagle eye switched on, a fix inside the zone is shared; switched off, the server keeps sharing off. */
    @Test
    public void myLocationInsideMyZoneIsShared() throws Exception {
        JSONObject user = newUser("Zora");
        logIn(user.getString("email"), "secret12");
        EagleEyeActivity eagleEye = fromHome(R.id.eagleEye, EagleEyeActivity.class);
        SwitchRow enabled = eagleEye.findViewById(R.id.eagleEyeEnabled);
        waitUntil(() -> !enabled.isChecked());
        drawIncludeZone(eagleEye);
        enabled.performClick();
        waitUntil(enabled::isChecked);
        feedLocation(49.15, 20.10);
        feedLocation(49.16, 20.10);
        waitUntil(() -> server.store.users.get(user.optInt("id")).optJSONArray("last_locations") != null);
        assertEquals(49.16, server.store.users.get(user.getInt("id")).getJSONArray("last_locations").getJSONObject(0).getDouble("lat"), 1e-6);
        assertEquals(1, server.store.users.get(user.getInt("id")).getInt("eagle_eye"));
        enabled.performClick();
        waitUntil(() -> !enabled.isChecked());
        assertEquals(0, server.store.users.get(user.getInt("id")).getInt("eagle_eye"));
        // The drawer's eagle-eye switch turns sharing on again on the server.
        home().findViewById(R.id.eagleEyeSwitch).performClick();
        waitUntil(() -> server.store.users.get(user.optInt("id")).optInt("eagle_eye") == 1);
    }

    /** A fix outside every include zone stays on the device. */
    @Test
    public void myLocationOutsideMyZonesIsNotShared() throws Exception {
        JSONObject user = newUser("Vera");
        server.store.users.get(user.getInt("id")).put("eagle_eye", 1);
        logIn(user.getString("email"), "secret12");
        EagleEyeActivity eagleEye = Robolectric.buildActivity(EagleEyeActivity.class).setup().get();
        drawIncludeZone(eagleEye);
        feedLocation(45.99, 7.71);
        eagleEye.findViewById(R.id.localizeMe).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(eagleEye.getString(R.string.Location_not_within_zones_definition), lastToast());
    }

    /** A zone whose sides cross is refused and nothing is saved. */
    @Test
    public void aSelfIntersectingZoneIsRefused() {
        logIn("anna@example.com", "hiking123");
        EagleEyeActivity eagleEye = Robolectric.buildActivity(EagleEyeActivity.class).setup().get();
        GoogleMap map = mapOf(eagleEye);
        eagleEye.findViewById(R.id.includeZonesAdd).performClick();
        map.tap(new LatLng(49.10, 20.00));
        map.tap(new LatLng(49.25, 20.20));
        map.tap(new LatLng(49.10, 20.20));
        map.tap(new LatLng(49.25, 20.00));
        eagleEye.findViewById(R.id.saveNewZone).performClick();
        assertEquals(eagleEye.getString(R.string.Region_is_self_intersecting), lastToast());
        assertEquals(0, new OfflineContent.EagleEyeZones(context()).includeZones.size());
    }

    /** Draws a triangle over the High Tatras on the map as an include zone and saves it under the offered name. */
    private static void drawIncludeZone(EagleEyeActivity eagleEye) {
        GoogleMap map = mapOf(eagleEye);
        eagleEye.findViewById(R.id.includeZonesAdd).performClick();
        map.tap(new LatLng(49.10, 20.00));
        map.tap(new LatLng(49.10, 20.20));
        map.tap(new LatLng(49.25, 20.10));
        eagleEye.findViewById(R.id.saveNewZone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Without a summit membership the map of other users is refused. */
    @Test
    public void otherUsersAreHiddenFromNonMembers() {
        logIn("anna@example.com", "hiking123");
        EagleEyeActivity eagleEye = Robolectric.buildActivity(EagleEyeActivity.class).setup().get();
        GoogleMap map = mapOf(eagleEye);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.99, 7.71), 11));
        waitUntil(() -> "Available with summit membership".equals(lastToast()));
        assertEquals(0, map.getMarkers().size());
        assertEquals(View.GONE, eagleEye.findViewById(R.id.loading).getVisibility()); // nothing loads, so no spinner
    }

    /** A member sees the users who share their location nearby. */
    @Test
    public void aMemberSeesNearbyUsers() throws Exception {
        JSONObject user = newUser("Milo");
        server.store.users.get(user.getInt("id")).put("summit", "2099-12-31");
        logIn(user.getString("email"), "secret12");
        GoogleMap map = mapOf(Robolectric.buildActivity(EagleEyeActivity.class).setup().get());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.99, 7.71), 11));
        waitUntil(() -> map.getMarkers().size() > 0);
        assertEquals("Lukas Meier", ((UserProfile) map.getMarkers().get(0).getTag()).getFullName());
    }
}

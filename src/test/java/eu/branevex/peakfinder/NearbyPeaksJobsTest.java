package eu.branevex.peakfinder;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import eu.branevex.peakfinder.layout.CameraPreview;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.Settings;
import eu.branevex.peakfinder.session.SummitedPeaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radar of the nearest peaks and AR view, both fed by the peaks around my fix. */
public class NearbyPeaksJobsTest extends AppTest {

    @Before
    public void gpsOn() {
        allowGps();
    }

    /** A fix downloads the peaks around it and the radar labels the nearest ones. */
    @Test
    public void radarShowsTheNearestPeaks() {
        RadarActivity radar = acquiring(fromHome(R.id.radar, RadarActivity.class));
        GoogleMap map = mapOf(radar);
        feedLocation(49.1813, 20.0881);
        waitUntil(() -> peak(map, "Rysy") != null);
        assertTrue(new FileStorage.OfflineMapData(context()).getPeakIds(true, false).contains(5));
    }

    /** A fix within 150 m of a peak is kept as a summit and notified. */
    @Test
    public void radarNotesASummitWithin150m() {
        acquiring(Robolectric.buildActivity(RadarActivity.class).setup().get());
        feedLocation(49.1796, 20.0882);
        waitUntil(() -> new SummitedPeaks(context()).hasPeak(5));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(notifications).size() == 1);
    }

    /** With sensors and the camera, a fix downloads the peaks around it and the camera view starts, using a free view; each peak gets its distance, bearing and elevation angle from me. */
    @Test
    public void arViewStartsTheCameraOverThePeaksAroundMe() {
        arDevice();
        ARActivity ar = acquiring(fromHome(R.id.ar, ARActivity.class));
        feedLocation(49.17, 20.07);
        waitUntil(() -> ar.isFinishing() || Settings.getFreeARViewsCount(context()) != 0);
        assertTrue(((android.view.ViewGroup) ar.findViewById(R.id.cameraPreviewCont)).getChildAt(0) instanceof CameraPreview);
        Peak2 rysy = ReflectionHelpers.<java.util.List<Peak2>>getField(ar, "peaks").stream().filter(p -> p.id == 5).findFirst().get();
        assertEquals(1687, rysy.distance, 10);
        assertEquals(51.2, rysy.bearing, 0.5);
        assertTrue(rysy.elevationAngle > 45 && rysy.elevationAngle < 60);
    }

    /** When an ad is due and no free views are left, a non-member gets no AR view without the ad (none loads here). */
    @Test
    public void arViewNeedsTheAdForNonMembers() {
        adDue();
        ARActivity ar = startAr();
        feedLocation(49.17, 20.07);
        waitUntil(ar::isFinishing);
        assertEquals(0, ((android.view.ViewGroup) ar.findViewById(R.id.cameraPreviewCont)).getChildCount());
    }

    /** A member skips the ad. */
    @Test
    public void arViewSkipsTheAdForMembers() throws Exception {
        JSONObject user = newUser("Ada");
        server.store.users.get(user.getInt("id")).put("summit", "2099-12-31");
        logIn(user.getString("email"), "secret12");
        adDue();
        ARActivity ar = startAr();
        feedLocation(49.17, 20.07);
        waitUntil(() -> ar.isFinishing() || Settings.getFreeARViewsCount(context()) != 0);
        assertFalse(ar.isFinishing());
    }

    /** Without a magnetic field sensor the AR view closes at once. */
    @Test
    public void arViewNeedsACompass() {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ARActivity ar = Robolectric.buildActivity(ARActivity.class).setup().get();
        assertTrue(ar.isFinishing());
        assertEquals(ar.getString(R.string.Missing_magnetic_field_sensor), lastToast());
    }

    /** The AR screen on a device with both sensors and the camera permission. */
    private static ARActivity startAr() {
        arDevice();
        return acquiring(Robolectric.buildActivity(ARActivity.class).setup().get());
    }

    /** Both orientation sensors present and the camera permission granted. */
    private static void arDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** The screen once it listens for fixes, as it tells the user; a fix before that is not heard. */
    private static <A extends android.app.Activity> A acquiring(A screen) {
        waitUntil(() -> shows(screen, screen.getString(R.string.Acquiring_your_location)));
        return screen;
    }

    /** The ad counter one short of the fifth start, on which an interstitial is due. */
    private static void adDue() {
        context().getSharedPreferences("eu.branevex.peakfinder.adInterstitial.counter", Context.MODE_PRIVATE).edit().putInt("counter", 4).commit();
    }

    private static Marker peak(GoogleMap map, String name) {
        for (Marker m : map.getMarkers()) {
            if (m.getTag() instanceof Peak2 && ((Peak2) m.getTag()).name.equals(name)) {
                return m;
            }
        }
        return null;
    }
}

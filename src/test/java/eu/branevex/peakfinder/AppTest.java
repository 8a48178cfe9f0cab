package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.remote.ApiRequest;
import eu.branevex.peakfinder.session.GeneralPrefs;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.MapTiles;
import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: points the app at the replacement server (as the start does) and waits
 * for the app's background requests, whose callbacks run on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ReplacementServer server;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void pointAtServer() throws IOException {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        server = ReplacementServer.shared();
        MainActivity.baseUrl = server.baseUrl();
        ApiRequest.requestUrl = server.crashUrl();
        MapTiles.tileServer = server.tileServer();
    }

    /**
     * Closes the screens the test opened, as the system does when the user leaves them, then waits
     * (10 s at most) until no thread runs the app's code any more: a callback that such work posts
     * to the main looper is then dropped with this test's queue, instead of running in a later test.
     */
    @After
    public void closeScreens() throws InterruptedException {
        List<Activity> open = new ArrayList<>();
        for (Stage stage : EnumSet.complementOf(EnumSet.of(Stage.DESTROYED)))
            open.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage));
        for (Activity activity : open)
            ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).close();
        long end = System.currentTimeMillis() + 10000;
        while (appCodeRunning() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // MainActivity installs CrashReporter, which ends the process; the test runner's handler comes back.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static boolean appCodeRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().matches("(eu\\.branevex|app)\\..*"))
                    return true;
        return false;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** Logs in through the login screen, as the drawer's login row does. */
    protected static void logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.emailLogin).performClick();
        waitUntil(login::isFinishing);
        waitUntil(() -> LoggedUser.isLoggedIn(context()));
    }

    /** True when a visible text of the view tree contains the given text. */
    protected static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** The first view of the given class in the tree. */
    protected static <V extends View> V first(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The home screen of a user who accepted the terms on an earlier run. */
    protected static MainActivity home() {
        GeneralPrefs.savePrivacyPolicyAccepted(context(), true, true);
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** The screen that a drawer row or button of the home screen starts, reached as a user reaches it. */
    protected static <T extends Activity> T fromHome(int viewId, Class<T> type) {
        MainActivity home = home();
        View view = home.findViewById(viewId);
        waitUntil(() -> view.getVisibility() == View.VISIBLE);
        view.performClick();
        return startFrom(home, type);
    }

    /** The activity that the given one started last, checked to be of the given class, set up. */
    protected static <T extends Activity> T startFrom(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Sends one action to the replacement server as a form POST, as the app does, and returns the reply. */
    protected JSONObject serverCall(String action, String... keysAndValues) throws IOException, JSONException {
        StringBuilder body = new StringBuilder("request_action=" + URLEncoder.encode(action, "UTF-8"));
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            body.append('&').append(URLEncoder.encode(keysAndValues[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "/request/").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a new user through the server's user.register; returns it with id and auth_token. Password "secret12". */
    protected JSONObject newUser(String firstName) throws IOException, JSONException {
        JSONObject reply = serverCall("user.register", "email", firstName.toLowerCase() + System.nanoTime() + "@example.com",
                "password", "secret12", "first_name", firstName, "last_name", "Test");
        return reply.getJSONObject("result");
    }

    /** The map of a screen whose SupportMapFragment has the id map, once the screen hands it out. */
    protected static com.google.android.gms.maps.GoogleMap mapOf(androidx.fragment.app.FragmentActivity activity) {
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.map) != null);
        ((com.google.android.gms.maps.SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** GPS on and the location permissions granted, as a user has them before a screen that follows them. */
    protected static void allowGps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((android.location.LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    /** One GPS fix, two seconds after the previous one, as the location manager hands it to the app's listeners. */
    protected static void feedLocation(double lat, double lon) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

package eu.branevex.peakfinder;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import app.model.AppCrash;
import eu.branevex.peakfinder.broadcast.BuyProductMessage;
import eu.branevex.peakfinder.broadcast.RecordAddedMessage;
import eu.branevex.peakfinder.dialogs.CountryFilterDialog;
import eu.branevex.peakfinder.dialogs.ProductPickerDialog;
import eu.branevex.peakfinder.fragment.ActivityFeedFragment;
import eu.branevex.peakfinder.layout.ActivityFeedTypeSpinner;
import eu.branevex.peakfinder.layout.CountrySpinner;
import eu.branevex.peakfinder.layout.LoadContentScrollView;
import eu.branevex.peakfinder.layout.NativeAdFrame;
import eu.branevex.peakfinder.layout.RecordCardView;
import eu.branevex.peakfinder.layout.RecordTypeSpinner;
import eu.branevex.peakfinder.layout.RobinsonProjectionMap;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.GeneralPrefs;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.SummitedPeaks;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, its drawer and what MainActivity does on start. */
public class HomeJobsTest extends AppTest {

    private JSONObject newUserWithAscent(String firstName, int peakId) throws Exception {
        JSONObject user = newUser(firstName);
        addAscent(user, peakId, "08");
        return user;
    }

    /** The user's public ascent of today, begun at the given hour; returns the stored record. */
    private JSONObject addAscent(JSONObject user, int peakId, String hour) throws Exception {
        String today = MainActivity.isoDateFormat.format(Calendar.getInstance().getTime()) + " " + hour;
        return serverCall("record.add", "app_auth_token", user.getString("auth_token"), "logged_user_id", user.getString("id"),
                "type", "ascent", "peak_ids", "[" + peakId + "]", "summit_dates", "[\"" + today + ":30:00\"]",
                "date_begin", today + ":00:00", "date_end", today + ":50:00", "privacy", "public").getJSONObject("result");
    }

    /** The home screen shows the summary from the server, the weather-watch forecast and the offline summits. */
    @Test
    public void homeShowsSummaryForecastAndOfflineSummits() throws Exception {
        JSONObject user = newUserWithAscent("Hana", 5);
        addAscent(user, 5, "09");
        logIn(user.getString("email"), "secret12");
        FileStorage.LoggedUserStore.WeatherWatchData watch = new FileStorage.LoggedUserStore.WeatherWatchData();
        watch.setLocation(new LatLng(49.18, 20.09));
        watch.setLocationName("Popradské pleso");
        watch.save(context());
        SummitedPeaks summits = new SummitedPeaks(context());
        summits.addPeak(new Peak(serverCall("peak.get", "id", "6").getJSONObject("result")), Calendar.getInstance(), 20);
        summits.save(true);

        MainActivity home = home();
        waitUntil(() -> shows(home, "Rysy") && shows(home, "Today") && shows(home, "Kriváň"));
        // Two ascents of one peak: one summit of two ascents, as the server counts them.
        waitUntil(() -> ((TextView) home.findViewById(R.id.summitsCount)).getText().toString().equals("1")
                && ((TextView) home.findViewById(R.id.ascentsCount)).getText().toString().equals("/2"));
        // The peak climbed is marked on the world map.
        waitUntil(() -> ((RobinsonProjectionMap) home.findViewById(R.id.robinsonProjectionMap)).getMarkerCount() == 1);
        // A record added afterwards (the add screen broadcasts it) is counted on the home.
        home.sendBroadcast(new RecordAddedMessage(addAscent(user, 5, "10").getInt("id"), Record.RecordType.ASCENT).toIntent());
        waitUntil(() -> ((TextView) home.findViewById(R.id.ascentsCount)).getText().toString().equals("/3"));
    }

    /** The feed card of the given record, or null. */
    private static RecordCardView card(View view, int recordId) {
        if (view instanceof RecordCardView && ((RecordCardView) view).recordId == recordId) {
            return (RecordCardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecordCardView found = card(((ViewGroup) view).getChildAt(i), recordId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity feed tab lists the newest public ascents; the country filter keeps the Slovak one, whose like reaches the server; Trek lists no ascent. */
    @Test
    public void feedListsFiltersAndLikesPublicAscents() throws Exception {
        JSONObject author = newUser("Feedora");
        int alps = addAscent(author, 14, "23").getInt("id"), tatras = addAscent(author, 6, "23").getInt("id");
        JSONObject me = newUser("Lubos");
        int myId = me.getInt("id");
        logIn(me.getString("email"), "secret12");
        MainActivity home = home();
        home.findViewById(R.id.activityFeedBtn).performClick();
        View root = home.getWindow().getDecorView();
        waitUntil(() -> shows(home, "Feedora") && shows(home, "Weisshorn") && card(root, alps) != null && card(root, tatras) != null);
        // A record removed on its page leaves the feed, also when its card comes after the ad.
        ViewGroup cards = (ViewGroup) card(root, alps).getParent();
        waitUntil(() -> cards.getChildAt(cards.getChildCount() - 1) instanceof RecordCardView && first(cards, NativeAdFrame.class) != null);
        RecordCardView afterAd = (RecordCardView) cards.getChildAt(cards.getChildCount() - 1);
        afterAd.performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("id", afterAd.recordId).putExtra("removed", true));
        assertEquals(-1, cards.indexOfChild(afterAd));

        home.findViewById(R.id.filter).performClick();
        CountryFilterDialog filter = (CountryFilterDialog) ShadowDialog.getLatestDialog();
        ((CountrySpinner) filter.findViewById(R.id.country)).setSelectedCountry("SK");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> card(root, tatras) != null);
        assertNull(card(root, alps));

        card(root, tatras).findViewById(R.id.likeButton).performClick();
        waitUntil(() -> Store.contains(server.store.records.get(tatras).optJSONArray("likes"), myId));

        // Trek lists only treks: once the feed has reloaded, the ascent is gone.
        ((RecordTypeSpinner) home.findViewById(R.id.recordType)).setSelectedRecordType(Record.RecordType.TREK);
        waitUntil(() -> card(root, tatras) == null && !((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    /** A country chosen while the feed's first page still loads leaves only that country's ascents. */
    @Test
    public void feedFilterChosenDuringTheFirstLoadKeepsOnlyThatCountry() throws Exception {
        JSONObject author = newUser("Feedora");
        int alps = addAscent(author, 14, "23").getInt("id"), tatras = addAscent(author, 6, "23").getInt("id");
        JSONObject me = newUser("Lubos");
        logIn(me.getString("email"), "secret12");
        MainActivity home = home();
        View root = home.getWindow().getDecorView();
        synchronized (server.store) { // a slow server: the first page is not back yet
            home.findViewById(R.id.activityFeedBtn).performClick();
            waitUntil(() -> first(root, LoadContentScrollView.class) != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the feed lays out and asks for its first page
            home.findViewById(R.id.filter).performClick();
            CountryFilterDialog filter = (CountryFilterDialog) ShadowDialog.getLatestDialog();
            ((CountrySpinner) filter.findViewById(R.id.country)).setSelectedCountry("SK");
            filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitUntil(() -> card(root, tatras) != null && !((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertNull(card(root, alps));
    }

    /** The drawer's logout row ends the session on the server and on the device, and the home shows no figures. */
    @Test
    public void logoutEndsSession() {
        logIn("anna@example.com", "hiking123");
        String token = LoggedUser.getAuthToken(context());
        MainActivity home = home();
        waitUntil(() -> ((TextView) home.findViewById(R.id.name)).getText().toString().equals("Anna Horváthová"));
        home.findViewById(R.id.loginCont).performClick();
        waitUntil(() -> !server.store.sessions.containsKey(token));
        assertFalse(LoggedUser.isLoggedIn(context()));
        waitUntil(() -> ((TextView) home.findViewById(R.id.name)).getText().toString().equals(home.getString(R.string.Not_logged)));
        // The home keeps no figures of the user who left.
        waitUntil(() -> ((TextView) home.findViewById(R.id.summitsCount)).getText().toString().equals("0"));
    }

    /** The drawer's membership row, then "Buy": the product picker, once it knows whether the trial is offered. */
    private static ProductPickerDialog openProductPicker(MainActivity home) {
        home.findViewById(R.id.summitMembership).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProductPickerDialog picker = (ProductPickerDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> picker.productsTask.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Buying membership: Play Billing is unavailable here, so no product can be bought and membership stays inactive. */
    @Test
    public void membershipPurchaseCannotCompleteWithoutPlayBilling() throws Exception {
        logIn(newUser("Bruno").getString("email"), "secret12");
        MainActivity home = home();
        ProductPickerDialog picker = openProductPicker(home);
        waitUntil(() -> first(picker.getWindow().getDecorView(), ProgressBar.class) == null);
        assertFalse(new LoggedUser(context()).isSummitActive());
    }

    /** The product picker's "Free trial" activates the yearly trial. */
    @Test
    public void freeTrialActivatesMembership() throws Exception {
        logIn(newUser("Tereza").getString("email"), "secret12");
        MainActivity home = home();
        ProductPickerDialog picker = openProductPicker(home);
        server.store.grantTrials = true;
        try {
            picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            waitUntil(() -> home.getString(R.string.Summit_trial_activated).equals(lastToast()));
        } finally {
            server.store.grantTrials = false;
        }
        assertTrue(new LoggedUser(context()).isSummitActive());
    }

    /** The trial is offered once a year: a user who had it this year is refused and stays without membership. */
    @Test
    public void trialUsedThisYearIsRefused() throws Exception {
        JSONObject user = newUser("Vera");
        server.store.users.get(user.getInt("id")).put("summit_trial", Calendar.getInstance().get(Calendar.YEAR));
        logIn(user.getString("email"), "secret12");
        MainActivity home = home();
        ProductPickerDialog picker = openProductPicker(home);
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(home.getString(R.string.Summit_trial_already_activated), lastToast());
        assertFalse(new LoggedUser(context()).isSummitActive());
    }

    /** Buying needs a logged user: the server's check refuses before billing starts. */
    @Test
    public void purchaseNeedsLoggedUser() {
        MainActivity home = home();
        home.sendBroadcast(new BuyProductMessage(membership()).toIntent());
        waitUntil(() -> home.getString(R.string.User_not_logged).equals(lastToast()));
    }

    /** A purchase that Play Billing cannot start shows billing's answer and gives no membership. */
    @Test
    public void purchaseBillingCannotStartGivesNoMembership() throws Exception {
        logIn(newUser("Igor").getString("email"), "secret12");
        MainActivity home = home();
        home.sendBroadcast(new BuyProductMessage(membership()).toIntent());
        waitUntil(() -> "Service disconnected".equals(lastToast()));
        assertFalse(new LoggedUser(context()).isSummitActive());
    }

    private static SkuDetails membership() {
        try {
            return new SkuDetails("{\"productId\":\"summit_membership\",\"type\":\"inapp\",\"price\":\"9.99\"}");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The feed's "My activities" needs a logged user. */
    @Test
    public void myActivitiesNeedLogin() {
        MainActivity home = home();
        home.findViewById(R.id.activityFeedBtn).performClick();
        waitUntil(() -> home.getSupportFragmentManager().getFragments().get(0) instanceof ActivityFeedFragment
                && ((LoadContentScrollView<?>) ((ActivityFeedFragment) home.getSupportFragmentManager().getFragments().get(0)).getScrollView()).getContentViewsCount() > 0);
        ((ActivityFeedTypeSpinner) home.findViewById(R.id.type)).setSelectedActivityFeedType(MainActivity.ActivityFeedType.MY_ACTIVITIES);
        // The spinner reports the new selection after the next layout pass, one frame later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitUntil(() -> home.getString(R.string.User_not_logged).equals(lastToast()));
    }

    /** Once a day the membership expiry is refreshed from the server, replacing a stale local one. */
    @Test
    public void dailyCheckRefreshesMembershipFromServer() throws Exception {
        JSONObject user = newUser("Olga");
        logIn(user.getString("email"), "secret12");
        server.store.users.get(user.getInt("id")).put("summit", "2023-06-30");
        context().getSharedPreferences("eu.branevex.peakfinder.loggedUser", 0).edit()
                .putString("summit", "2099-01-01").putString("dateSummitCheck", "2020-01-01 00:00:00").commit();
        home();
        waitUntil(() -> MainActivity.isoDateFormat.format(LoggedUser.getSummitDate(context()).getTime()).equals("2023-06-30"));
        assertFalse(new LoggedUser(context()).isSummitActive());
    }

    /** On first run the terms must be accepted; accepting is stored, location is asked next, and a later start asks no more. */
    @Test
    public void firstRunAsksToAcceptTerms() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(terms.getWindow().getDecorView(), "Privacy Policy"));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> new GeneralPrefs(context()).privacyPolicyAccepted);
        ShadowActivity.PermissionsRequest location = shadowOf(home).getLastRequestedPermission();
        assertEquals(90, location.requestCode);
        assertTrue(Arrays.asList(location.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitUntil(() -> ((TextView) again.findViewById(R.id.name)).getText().toString().equals(again.getString(R.string.Not_logged)));
        assertSame(terms, ShadowDialog.getLatestDialog());
    }

    /** The drawer's "rate the app" row opens the store page. */
    @Test
    public void rateAppOpensStorePage() {
        MainActivity home = home();
        home.findViewById(R.id.rateApp).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), intent.getDataString());
    }

    /** Saved crash logs are uploaded on start and removed once the server stored them. */
    @Test
    public void crashLogsAreUploaded() throws Exception {
        String trace = "java.lang.IllegalStateException: test crash " + System.nanoTime();
        FileStorage.CrashLogs.saveCrashLog(context(), new AppCrash(Calendar.getInstance(), trace));
        home();
        waitUntil(() -> FileStorage.CrashLogs.countCrashLogs(context()) == 0);
        assertTrue(server.store.crashes.values().stream().anyMatch(c -> c.toString().contains(trace)));
    }

    /** The in-app update check fails at once without Play; the app carries on and notes the check time. */
    @Test
    public void updateCheckFailureIsHandled() {
        MainActivity home = home();
        waitUntil(() -> new GeneralPrefs(context()).lastUpdateCheckTime > 0);
        assertFalse(home.isFinishing());
    }
}

/*
 * Robolectric tests of the admin ("manager") screens against the in-process server store from
 * AppTest. The unqualified MainActivity here is the dashboard in this package, and the home screen
 * is always written with its full name. Most tests log in, build a screen, act through clicks,
 * long presses and dialog buttons, and wait for a toast or a view before checking server.store
 * directly. Seed rows are shared across tests, so tests that add or change them copy seed rows
 * under new ids or undo their changes in finally blocks, often holding server.store's lock while
 * they do.
 */
package eu.branevex.peakfinder.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sollanex.layout.TitleValueCont;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import eu.branevex.peakfinder.AppTest;
import eu.branevex.peakfinder.ManageRangesActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.dialogs.AdminScopeDialog;
import eu.branevex.peakfinder.layout.CountriesPie;
import eu.branevex.peakfinder.manager.views.UserRowWithActions;
import eu.branevex.peakfinder.model.EntryLog;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Report;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.LoggedUser;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin part, reached from the drawer's "manage" row. */
public class AdminJobsTest extends AppTest {

    /** Opens the drawer's "manage" row on the home screen and returns the dashboard it starts. */
    private MainActivity openDashboard() {
        // The home screen is built first, because only its drawer's manage row leads to the
        // dashboard.
        eu.branevex.peakfinder.MainActivity home = Robolectric.buildActivity(eu.branevex.peakfinder.MainActivity.class).setup().get();
        View manage = home.findViewById(R.id.manage);
        // The row's visibility depends on the logged-in user's data, so the test waits for it to
        // appear before clicking.
        waitUntil(() -> manage.getVisibility() == View.VISIBLE);
        manage.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // This checks that the row started the dashboard and not some other screen. The dashboard
        // is then built from that same intent.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /** Waits until the list holds a matching item, and returns its position. */
    private static int waitForItem(ListView list, Predicate<Object> match) {
        // A one-slot array so the lambda passed to waitUntil can report the position it found.
        int[] found = {-1};
        waitUntil(() -> {
            // Each poll rescans from the start, tolerates an adapter that is still null, and stops
            // at the first match. For items [a, b, match] the result is 2.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() && found[0] < 0; i++) {
                found[0] = match.test(list.getAdapter().getItem(i)) ? i : -1;
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A copy of a seed user under a new id and email: data the test may change or remove. */
    private int addUser(int copyOf, String email) throws Exception {
        // Deep copy through the JSON text, so changes to the new user never reach the seed row it
        // came from.
        JSONObject u = new JSONObject(server.store.users.get(copyOf).toString());
        int id = Store.nextId(server.store.users);
        Store.put(u, "id", id);
        Store.put(u, "email", email);
        server.store.users.put(id, u);
        return id;
    }

    /** The drawer's manage row opens the dashboard with the server's counts and earnings; its button opens the ranges tree. */
    @Test
    public void dashboardFromDrawerShowsServerCounts() {
        logIn("admin@example.com", "admin123");
        // A fresh log entry with the current date, so the dashboard's log preview has a known
        // newest entry. It is removed again right after its check.
        int logId = Store.nextId(server.store.logs) + 1000;
        server.store.logs.put(logId, Store.obj("id", logId, "name", "user.update", "user_id", 3, "date", Store.now()));
        MainActivity dashboard = openDashboard();
        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.swipeRefreshLayout);
        // The counts are read only once the pull-to-refresh spinner has stopped, that is, after
        // the server's answer has been applied.
        waitUntil(() -> !refresh.isRefreshing());
        assertTrue(shows(((TitleValueCont) dashboard.findViewById(R.id.logs)).getEntriesContainer(), "Jan Novák")); // the newest log's user in the preview
        server.store.logs.remove(logId);
        // The displayed peak count must equal the number of peaks in the store.
        assertEquals(String.valueOf(server.store.peaks.size()), ((TextView) dashboard.findViewById(R.id.peaksCount)).getText().toString());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.earningsBlock).getVisibility());
        // The ranges tree, through the dashboard's button
        dashboard.findViewById(R.id.manageRanges).performClick();
        // The dashboard's button starts the ranges screen, which startFrom then builds.
        ManageRangesActivity ranges = startFrom(dashboard, ManageRangesActivity.class);
        ViewGroup continents = ranges.findViewById(R.id.continentsCont);
        waitUntil(() -> continents.getChildCount() > 0);
        // Opening the first continent must reveal its mountain ranges.
        continents.getChildAt(0).performClick();
        assertTrue(shows(ranges, "Carpathians"));
    }

    /** An admin with manager.general but not manager.earnings gets the dashboard without the earnings block. */
    @Test
    public void dashboardHidesEarningsWithoutTheirScope() throws Exception {
        JSONObject limited = newUser("Limited");
        // The scopes are replaced under the store's lock. The user ends up with only
        // manager.general, which is enough for the dashboard but not for earnings.
        synchronized (server.store) {
            Store.put(server.store.users.get(limited.getInt("id")), "admin_scopes", Store.arr("manager.general"));
        }
        logIn(limited.getString("email"), "secret12");
        MainActivity dashboard = openDashboard();
        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.swipeRefreshLayout);
        waitUntil(() -> !refresh.isRefreshing());
        assertEquals(String.valueOf(server.store.peaks.size()), ((TextView) dashboard.findViewById(R.id.peaksCount)).getText().toString());
        // GONE, not INVISIBLE: the block takes no room without the earnings scope.
        assertEquals(View.GONE, dashboard.findViewById(R.id.earningsBlock).getVisibility());
    }

    /** The gate: a plain user has no manage row, and the dashboard refuses them. */
    @Test
    public void plainUserHasNoManageRowAndIsRefused() {
        logIn("anna@example.com", "hiking123");
        eu.branevex.peakfinder.MainActivity home = Robolectric.buildActivity(eu.branevex.peakfinder.MainActivity.class).setup().get();
        TextView name = home.findViewById(R.id.mainDrawer).findViewById(R.id.name);
        // Waiting for the user's name shows that the profile has loaded. Only then does the GONE
        // manage row mean a refusal rather than a screen that has not filled in yet.
        waitUntil(() -> name.getText().toString().startsWith("Anna"));
        assertEquals(View.GONE, home.findViewById(R.id.manage).getVisibility());
        // Building the dashboard directly shows the screen refuses a plain user on its own, not
        // just by hiding the drawer row.
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(dashboard.isFinishing());
        assertEquals(context().getString(R.string.Access_denied), lastToast());
    }

    /** Clear all logs empties the server's log. */
    @Test
    public void clearAllLogsEmptiesTheServerLog() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.clearLogs).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        // allMatch also holds on an empty log. Any entry left must be the log written for the
        // clear-all call itself.
        assertTrue(server.store.logs.values().stream().allMatch(l -> l.optString("name").equals("logs.removeAll")));
    }

    /** Reset my membership sets it to end yesterday. */
    @Test
    public void resetMyMembershipStoresYesterday() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.resetMySummitMembership).performClick();
        waitUntil(() -> context().getString(R.string.Successful).equals(lastToast()));
        // Only the day of the year is compared, and both sides come from the same Calendar
        // arithmetic, so the check also holds across a new year.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), LoggedUser.getSummitDate(context()).get(Calendar.DAY_OF_YEAR));
    }

    /** A click deforms my email, a long press undoes it. */
    @Test
    public void deformAndUndeformMyEmail() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            dashboard.findViewById(R.id.deformMyEmails).performClick();
            // A click deforms the email; the toast text confirms the server's result.
            waitUntil(() -> lastToast().endsWith("successfully deformed"));
            assertEquals("Emails deformed.admin@example.com successfully deformed", lastToast());
            dashboard.findViewById(R.id.deformMyEmails).performLongClick();
            waitUntil(() -> lastToast().endsWith("successfully undeformed"));
            assertEquals("admin@example.com", server.store.users.get(2).optString("email"));
        } finally {
            // The seed admin's email is restored even when an assertion fails, so later logins
            // with it still work.
            Store.put(server.store.users.get(2), "email", "admin@example.com");
        }
    }

    /** An approved peak tapped on the approval map is unapproved. */
    @Test
    public void unapprovePeakFromTheMap() {
        logIn("admin@example.com", "admin123");
        // The approval map is built directly. The tests wait for its progress indicator to hide
        // before using the menu.
        ApproveMapObjectActivity approve = Robolectric.buildActivity(ApproveMapObjectActivity.class).setup().get();
        GoogleMap map = mapOf(approve);
        waitUntil(() -> approve.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Menu item 0 opens the map's settings dialog. Clicking the checkbox toggles "unapproved
        // peaks only", and the positive button applies it.
        shadowOf(approve).clickMenuItem(0);
        AlertDialog settings = latestDialog();
        settings.findViewById(R.id.unapprovedPeaksOnly).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until an approved peak's marker is drawn, which happens only after the filter has
        // been switched.
        waitUntil(() -> map.getMarkers().stream().anyMatch(m -> ((Peak) m.getTag()).approved));
        Marker marker = map.getMarkers().stream().filter(m -> ((Peak) m.getTag()).approved).findFirst().get();
        int id = ((Peak) marker.getTag()).id;
        try {
            map.tap(marker);
            ShadowDialog.getLatestDialog().findViewById(R.id.unapprove).performClick();
            waitUntil(() -> context().getString(R.string.Peak_successfully_unapproved).equals(lastToast())
                    && approve.findViewById(R.id.progress).getVisibility() == View.GONE);
            // The server must now store the peak as unapproved, that is, 0.
            assertEquals(0, server.store.peaks.get(id).optInt("approved"));
            // Switched back on, the peaks waiting for approval are drawn again.
            shadowOf(approve).clickMenuItem(0);
            // The same settings dialog is toggled again, which restores the unapproved-only
            // filter.
            settings.findViewById(R.id.unapprovedPeaksOnly).performClick();
            settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> map.getMarkers().stream().anyMatch(m -> ((Peak) m.getTag()).id == 22));
            // Approve opens the peak's edit screen and closes its info, which would show it unapproved on return.
            map.tap(map.getMarkers().stream().filter(m -> ((Peak) m.getTag()).id == 22).findFirst().get());
            ShadowDialog.getLatestDialog().findViewById(R.id.approve).performClick();
            // The info dialog must be closed once the edit screen is opened.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The peak is set back to approved whatever happened above, so other tests see the
            // seed data unchanged.
            Store.put(server.store.peaks.get(id), "approved", 1);
        }
    }

    /** A trail a user added waits unapproved; with "unapproved trails only" the approval map draws it. */
    @Test
    public void unapprovedTrailIsDrawnOnTheApprovalMap() throws Exception {
        JSONObject hiker = newUser("Trailer");
        // The trail is added through the server API as a plain user, so it starts unapproved.
        long id = serverCall("trail.add", "app_auth_token", hiker.getString("auth_token"), "logged_user_id", hiker.getString("id"),
                "name", "Unapproved ridge", "path", "[[49.20,19.95,1500],[49.21,19.97,1700],[49.22,19.99,1900]]").getJSONObject("result").getLong("id");
        try {
            logIn("admin@example.com", "admin123");
            MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
            dashboard.findViewById(R.id.approveMapObjects).performClick();
            ApproveMapObjectActivity approve = startFrom(dashboard, ApproveMapObjectActivity.class);
            GoogleMap map = mapOf(approve);
            waitUntil(() -> approve.findViewById(R.id.progress).getVisibility() == View.GONE);
            shadowOf(approve).clickMenuItem(0);
            AlertDialog settings = latestDialog();
            settings.findViewById(R.id.unapprovedTrailsOnly).performClick();
            settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The drawn polyline is found by the Trail in its tag, matching the id the server
            // returned.
            waitUntil(() -> map.getPolylines().stream().anyMatch(l -> ((Trail) l.getTag()).id == id));
            Trail drawn = (Trail) map.getPolylines().stream().filter(l -> ((Trail) l.getTag()).id == id).findFirst().get().getTag();
            // Name and approval state are joined into one string so a single assertion checks
            // both.
            assertEquals("Unapproved ridge " + false, drawn.name + " " + drawn.approved);
        } finally {
            synchronized (server.store) {
                // The trail is removed under the store's lock. The cast picks the int-keyed
                // remove.
                server.store.trails.remove((int) id);
            }
        }
    }

    /** The users screen from the dashboard, searched by name, then filtered to users with eagle-eye locations. */
    @Test
    public void searchUsersByName() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.viewUsers).performClick();
        UsersActivity users = startFrom(dashboard, UsersActivity.class);
        // The search field is the first EditText in the screen's view tree.
        EditText name = first(users.getWindow().getDecorView(), EditText.class);
        View progress = users.findViewById(R.id.progressOverlay);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        name.setText("Lukas");
        users.findViewById(R.id.search).performClick();
        ListView list = users.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The name search must yield exactly one user.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("lukas@example.com", ((UserProfile) list.getAdapter().getItem(0)).email);
        // The row view is inflated on its own from the adapter to check the eagle-eye icon.
        assertTrue(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.eagleEye)).getDrawable() != null); // its eagle-eye count has its icon
        name.setText("");
        // The name is cleared first, so this list comes from the eagle-eye filter alone.
        users.findViewById(R.id.hasEagleEyeLocation).performClick();
        waitUntil(() -> progress.getVisibility() == View.GONE && list.getAdapter().getCount() > 0);
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UserProfile user = (UserProfile) list.getAdapter().getItem(i);
            // Every listed user must have at least one last location.
            assertFalse(user.getLastLocations().isEmpty());
            emails.add(user.email);
        }
        assertTrue(emails.containsAll(Arrays.asList("jan@example.com", "lukas@example.com")));
    }

    /** An added admin scope is stored on the server. */
    @Test
    public void giveAUserAnAdminScope() throws Exception {
        logIn("admin@example.com", "admin123");
        // The new user is a copy of seed user 1 under a new id and email, so the scopes granted
        // here never touch the seed row.
        int id = addUser(1, "scopes@example.com");
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), id)).setup().get();
        waitUntil(() -> shows(user, "scopes@example.com"));
        user.findViewById(R.id.addAdminScope).performClick();
        AdminScopeDialog dialog = (AdminScopeDialog) ShadowDialog.getLatestDialog();
        // Confirming the scope dialog with its default choice adds one scope locally. It is saved
        // only by "update" and a second confirmation.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        user.findViewById(R.id.updateAdminScopes).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_updated).equals(lastToast()));
        assertEquals(1, server.store.users.get(id).getJSONArray("admin_scopes").length());
    }

    /** A user's purchases are counted, and an email sent to them reaches the server's mail. */
    @Test
    public void sendAUserAnEmail() {
        logIn("admin@example.com", "admin123");
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 3)).setup().get();
        waitUntil(() -> shows(user, "jan@example.com"));
        // The expected purchase count for user 3 is taken from the store itself.
        long bought = server.store.purchases.values().stream().filter(p -> p.optInt("user_id") == 3).count();
        TitleValueCont purchases = user.findViewById(R.id.purchases);
        // The count appears twice on the screen, as the title row's value and as the number of
        // entry rows, and the two must agree.
        assertEquals(String.valueOf(bought), purchases.getTitleValueRow().getValue());
        assertEquals(bought, purchases.getEntriesContainer().getChildCount());
        user.findViewById(R.id.sendEmail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.title)).setText("Hello Jan");
        ((TextView) dialog.findViewById(R.id.text)).setText("Your peaks");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> context().getString(R.string.Email_sent).equals(lastToast()));
        // The mail sent last is the one at the end of the store's mail list.
        JSONObject mail = server.store.mails.get(server.store.mails.size() - 1);
        assertEquals("jan@example.com Hello Jan", mail.optString("to") + " " + mail.optString("subject"));
    }

    /** A long press removes one of a user's logs. */
    @Test
    public void removeOneOfAUsersLogs() throws Exception {
        logIn("admin@example.com", "admin123");
        int logId = Store.nextId(server.store.logs) + 1000;
        // A fresh log entry for user 3 with a fixed date, under an id beyond the rest.
        server.store.logs.put(logId, new JSONObject().put("id", logId).put("name", "user.update").put("user_id", 3).put("date", "2025-01-01 10:00:00"));
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 3)).setup().get();
        waitUntil(() -> shows(user, "jan@example.com"));
        ViewGroup rows = ((TitleValueCont) user.findViewById(R.id.logs)).getEntriesContainer();
        int count = rows.getChildCount();
        // Checks that the log row shows a user's name and not "Unknown".
        assertTrue(shows(rows.getChildAt(0), "Jan Novák")); // the log's user, not "Unknown"
        rows.getChildAt(0).performLongClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        // The row count drops by one, so the screen removes the row as well as the server entry.
        assertEquals(count - 1, rows.getChildCount());
    }

    /** A long press on a user's session and Yes ends that session on the server. */
    @Test
    public void removeAUsersSession() throws Exception {
        JSONObject member = newUser("Sessions");
        int id = member.getInt("id");
        logIn("admin@example.com", "admin123");
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), id)).setup().get();
        waitUntil(() -> shows(user, member.optString("email")));
        ViewGroup rows = ((TitleValueCont) user.findViewById(R.id.sessions)).getEntriesContainer();
        // A newly created user has exactly one session, which the test then ends.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performLongClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_updated).equals(lastToast()));
        assertEquals(0, rows.getChildCount());
        synchronized (server.store) {
            // The store is read under its lock while its sessions are counted.
            assertEquals(0, server.store.sessionsOf(id).length());
        }
    }

    /** On an unverified user's page, the verification email is sent again, then the account is deleted. */
    @Test
    public void resendVerificationThenDeleteAccountFromUsersPage() throws Exception {
        JSONObject member = newUser("Unverified");
        int id = member.getInt("id");
        String email = member.getString("email");
        logIn("admin@example.com", "admin123");
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), id)).setup().get();
        waitUntil(() -> shows(user, email));
        // The mail count before resending: the new mail must land at that index.
        int mails = server.store.mails.size();
        user.findViewById(R.id.resendVerificationEmail).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context().getString(R.string.Successful)));
        assertEquals(mails + 1, server.store.mails.size());
        assertEquals(email + " Verify your email", server.store.mails.get(mails).optString("to") + " " + server.store.mails.get(mails).optString("subject"));
        user.findViewById(R.id.deleteAccount).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context().getString(R.string.Account_successfully_deleted)));
        // The OK button on the success dialog closes the user's page.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(user::isFinishing);
        assertFalse(server.store.users.containsKey(id));
    }

    /** The gate: a plain user who follows the link to a user's admin page gets the server's refusal and no data. */
    @Test
    public void plainUserFollowingAnAdminUserLinkIsRefused() {
        logIn("anna@example.com", "hiking123");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/manager/user?user_id=3"));
        // The link must resolve through the manifest to the admin user screen, so this test covers
        // the deep-link route.
        assertEquals(UserActivity.class.getName(), context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        UserActivity user = Robolectric.buildActivity(UserActivity.class, link).setup().get();
        waitUntil(user::isFinishing);
        // The toast carries the server's refusal text, so the refusal comes from the server and
        // not from the screen.
        assertEquals("Permission denied: user.view", lastToast());
        assertFalse(shows(user, "jan@example.com"));
    }

    /** A long press on one of a user's records removes it. */
    @Test
    public void removeOneOfAUsersRecords() throws Exception {
        logIn("admin@example.com", "admin123");
        // A copy of seed record 5 under a new id, so removing it leaves the seed record in place.
        JSONObject record = new JSONObject(server.store.records.get(5).toString());
        int recordId = Store.nextId(server.store.records);
        Store.put(record, "id", recordId);
        server.store.records.put(recordId, record);
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 5)).setup().get();
        waitUntil(() -> shows(user, "lukas@example.com"));
        user.findViewById(R.id.ascents).performClick();
        UsersRecordsActivity records = startFrom(user, UsersRecordsActivity.class);
        ListView list = records.findViewById(R.id.listView);
        int position = waitForItem(list, r -> ((Record) r).id == recordId);
        // The long-click listener is called directly with a null view, using the position where
        // the copied record was found.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        View remove = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        // The dialog's positive button is hidden at first, so the test waits for it to show before
        // clicking.
        waitUntil(() -> remove.getVisibility() == View.VISIBLE);
        remove.performClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertFalse(server.store.records.containsKey(recordId));
    }

    /** From the dashboard's unverified users, the verification email is sent again. */
    @Test
    public void resendVerificationEmailToUnverifiedUser() throws Exception {
        logIn("admin@example.com", "admin123");
        int id = addUser(4, "resend@example.com");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.viewUnverifiedUsers).performClick();
        UnverifiedUsersActivity unverified = startFrom(dashboard, UnverifiedUsersActivity.class);
        ListView list = unverified.findViewById(R.id.listView);
        // The user copied from seed user 4 is found by id, and its row view is built fresh from
        // the adapter.
        int position = waitForItem(list, u -> ((UserProfile) u).userId == id);
        View row = list.getAdapter().getView(position, null, list);
        ((UserRowWithActions) row).getResendEmailView().performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context().getString(R.string.Successful)));
        JSONObject mail = server.store.mails.get(server.store.mails.size() - 1);
        assertEquals("resend@example.com", mail.optString("to"));
    }

    /** An unverified user is removed from the list's row. */
    @Test
    public void removeAnUnverifiedUser() throws Exception {
        logIn("admin@example.com", "admin123");
        int id = addUser(4, "unverified2@example.com");
        UnverifiedUsersActivity unverified = Robolectric.buildActivity(UnverifiedUsersActivity.class).setup().get();
        ListView list = unverified.findViewById(R.id.listView);
        int position = waitForItem(list, u -> ((UserProfile) u).userId == id);
        View row = list.getAdapter().getView(position, null, list);
        ((UserRowWithActions) row).getRemoveView().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog must name the user's email before it is accepted.
        waitUntil(() -> shows(dialog.getWindow().getDecorView(), "unverified2@example.com"));
        dialog.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertFalse(server.store.users.containsKey(id));
    }

    /** One log entry is removed from the entries of a log name. */
    @Test
    public void logViewerRemovesAnEntry() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.viewLogs).performClick();
        LogNamesActivity names = startFrom(dashboard, LogNamesActivity.class);
        ListView nameList = names.findViewById(R.id.listView);
        // The "user.login" name is opened. performItemClick sends the found position to the list's
        // item click handler.
        nameList.performItemClick(null, waitForItem(nameList, n -> ((EntryLog) n).name.equals("user.login")), 0);
        LogsActivity logs = startFrom(names, LogsActivity.class);
        ListView logList = logs.findViewById(R.id.listView);
        waitUntil(() -> logList.getAdapter() != null && logList.getAdapter().getCount() > 0);
        Report entry = (Report) logList.getAdapter().getItem(0);
        int count = logList.getAdapter().getCount();
        logList.getOnItemLongClickListener().onItemLongClick(logList, null, 0, 0);
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertEquals(count - 1, logList.getAdapter().getCount());
        // The entry must be gone from the store, or at least no longer be a "user.login" entry.
        // getOrDefault with an empty object gives an empty name once it is removed.
        assertNotEquals("user.login", server.store.logs.getOrDefault(entry.id, new JSONObject()).optString("name"));
    }

    /** A long press on a log name and "remove" deletes all its entries on the server. */
    @Test
    public void logViewerRemovesAWholeLogName() throws Exception {
        synchronized (server.store) {
            // Two entries under one test-only name. Each nextId call comes after the previous put,
            // so the two ids differ.
            for (int i = 0; i < 2; i++) {
                int logId = Store.nextId(server.store.logs);
                server.store.logs.put(logId, new JSONObject().put("id", logId).put("name", "test.cleanup").put("user_id", 3).put("date", "2025-01-01 10:00:00"));
            }
        }
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.viewLogs).performClick();
        LogNamesActivity names = startFrom(dashboard, LogNamesActivity.class);
        ListView nameList = names.findViewById(R.id.listView);
        int position = waitForItem(nameList, n -> ((EntryLog) n).name.equals("test.cleanup"));
        nameList.getOnItemLongClickListener().onItemLongClick(nameList, null, position, 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        // After the removal the screen's list must no longer hold the name.
        for (int i = 0; i < nameList.getAdapter().getCount(); i++)
            assertNotEquals("test.cleanup", ((EntryLog) nameList.getAdapter().getItem(i)).name);
        synchronized (server.store) {
            assertTrue(server.store.logs.values().stream().noneMatch(l -> l.optString("name").equals("test.cleanup")));
        }
    }

    /** The latest month's purchases are shown (nothing in the app starts this screen). */
    @Test
    public void purchaseLogsShowTheLatestMonth() throws Exception {
        logIn("admin@example.com", "admin123");
        int id = Store.nextId(server.store.purchases);
        // A purchase in a far-future month, so that month is the latest one and the screen opens
        // on it.
        server.store.purchases.put(id, new JSONObject().put("id", id).put("user_id", 3).put("sku", "summit_membership_180")
                .put("purchase_token", "test-token-" + id).put("date", "2099-03-05 10:00:00").put("price", 5.99));
        try {
            PurchaseLogsActivity purchases = Robolectric.buildActivity(PurchaseLogsActivity.class).setup().get();
            waitUntil(() -> shows(purchases, "summit_membership_180"));
            // The action bar title shows the month and year of that purchase.
            assertEquals("Mar 2099", purchases.getSupportActionBar().getTitle());
        } finally {
            server.store.purchases.remove(id);
        }
    }

    /** The age and country charts are filled. */
    @Test
    public void userStatsFillBothCharts() {
        logIn("admin@example.com", "admin123");
        UsersStatsActivity stats = Robolectric.buildActivity(UsersStatsActivity.class).setup().get();
        BarChart ages = stats.findViewById(R.id.usersAgeProfile);
        CountriesPie countries = stats.findViewById(R.id.usersCountriesProfile);
        // The pie counts as filled once it has more than one child view.
        waitUntil(() -> ages.getData() != null && countries.getChildCount() > 1);
        assertTrue(ages.getData().getDataSets().get(0).getEntryCount() > 0);
    }
}

package eu.branevex.peakfinder.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.util.Calendar;
import java.util.function.Predicate;

import eu.branevex.peakfinder.AppTest;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.dialogs.AdminScopeDialog;
import eu.branevex.peakfinder.layout.CountriesPie;
import eu.branevex.peakfinder.manager.views.UserRowWithActions;
import eu.branevex.peakfinder.model.EntryLog;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Report;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.LoggedUser;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M1–M10: the admin part, reached from the drawer's "manage" row. */
public class AdminJobsTest extends AppTest {

    /** Opens the drawer's "manage" row on the home screen and returns the dashboard it starts. */
    private MainActivity openDashboard() {
        eu.branevex.peakfinder.MainActivity home = Robolectric.buildActivity(eu.branevex.peakfinder.MainActivity.class).setup().get();
        View manage = home.findViewById(R.id.manage);
        waitUntil(() -> manage.getVisibility() == View.VISIBLE);
        manage.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /** Waits until the list holds a matching item, and returns its position. */
    private static int waitForItem(ListView list, Predicate<Object> match) {
        int[] found = {-1};
        waitUntil(() -> {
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
        JSONObject u = new JSONObject(server.store.users.get(copyOf).toString());
        int id = Store.nextId(server.store.users);
        Store.put(u, "id", id);
        Store.put(u, "email", email);
        server.store.users.put(id, u);
        return id;
    }

    // M1
    @Test
    public void dashboardFromDrawerShowsServerCounts() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = openDashboard();
        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.swipeRefreshLayout);
        waitUntil(() -> !refresh.isRefreshing());
        assertEquals(String.valueOf(server.store.peaks.size()), ((TextView) dashboard.findViewById(R.id.peaksCount)).getText().toString());
    }

    // M1, the gate
    @Test
    public void plainUserHasNoManageRowAndIsRefused() {
        logIn("anna@example.com", "hiking123");
        eu.branevex.peakfinder.MainActivity home = Robolectric.buildActivity(eu.branevex.peakfinder.MainActivity.class).setup().get();
        TextView name = home.findViewById(R.id.mainDrawer).findViewById(R.id.name);
        waitUntil(() -> name.getText().toString().startsWith("Anna"));
        assertEquals(View.GONE, home.findViewById(R.id.manage).getVisibility());
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(dashboard.isFinishing());
        assertEquals(context().getString(R.string.Access_denied), lastToast());
    }

    // M1
    @Test
    public void clearAllLogsEmptiesTheServerLog() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.clearLogs).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertTrue(server.store.logs.values().stream().allMatch(l -> l.optString("name").equals("logs.removeAll")));
    }

    // M1
    @Test
    public void resetMyMembershipStoresYesterday() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.resetMySummitMembership).performClick();
        waitUntil(() -> context().getString(R.string.Successful).equals(lastToast()));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), LoggedUser.getSummitDate(context()).get(Calendar.DAY_OF_YEAR));
    }

    // M1
    @Test
    public void deformAndUndeformMyEmail() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            dashboard.findViewById(R.id.deformMyEmails).performClick();
            waitUntil(() -> lastToast().endsWith("successfully deformed"));
            assertEquals("Emails deformed.admin@example.com successfully deformed", lastToast());
            dashboard.findViewById(R.id.deformMyEmails).performLongClick();
            waitUntil(() -> lastToast().endsWith("successfully undeformed"));
            assertEquals("admin@example.com", server.store.users.get(2).optString("email"));
        } finally {
            Store.put(server.store.users.get(2), "email", "admin@example.com");
        }
    }

    // M2
    @Test
    public void unapprovePeakFromTheMap() {
        logIn("admin@example.com", "admin123");
        ApproveMapObjectActivity approve = Robolectric.buildActivity(ApproveMapObjectActivity.class).setup().get();
        GoogleMap map = mapOf(approve);
        waitUntil(() -> approve.findViewById(R.id.progress).getVisibility() == View.GONE);
        shadowOf(approve).clickMenuItem(0);
        AlertDialog settings = latestDialog();
        settings.findViewById(R.id.unapprovedPeaksOnly).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> map.getMarkers().stream().anyMatch(m -> ((Peak) m.getTag()).approved));
        Marker marker = map.getMarkers().stream().filter(m -> ((Peak) m.getTag()).approved).findFirst().get();
        int id = ((Peak) marker.getTag()).id;
        try {
            map.tap(marker);
            ShadowDialog.getLatestDialog().findViewById(R.id.unapprove).performClick();
            waitUntil(() -> context().getString(R.string.Peak_successfully_unapproved).equals(lastToast())
                    && approve.findViewById(R.id.progress).getVisibility() == View.GONE);
            assertEquals(0, server.store.peaks.get(id).optInt("approved"));
        } finally {
            Store.put(server.store.peaks.get(id), "approved", 1);
        }
    }

    // M4
    @Test
    public void searchUsersByName() {
        logIn("admin@example.com", "admin123");
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        EditText name = first(users.getWindow().getDecorView(), EditText.class);
        waitUntil(() -> users.findViewById(R.id.progressOverlay).getVisibility() == View.GONE);
        name.setText("Lukas");
        users.findViewById(R.id.search).performClick();
        ListView list = users.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("lukas@example.com", ((UserProfile) list.getAdapter().getItem(0)).email);
    }

    // M5
    @Test
    public void giveAUserAnAdminScope() throws Exception {
        logIn("admin@example.com", "admin123");
        int id = addUser(1, "scopes@example.com");
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), id)).setup().get();
        waitUntil(() -> shows(user, "scopes@example.com"));
        user.findViewById(R.id.addAdminScope).performClick();
        AdminScopeDialog dialog = (AdminScopeDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        user.findViewById(R.id.updateAdminScopes).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_updated).equals(lastToast()));
        assertEquals(1, server.store.users.get(id).getJSONArray("admin_scopes").length());
    }

    // M5
    @Test
    public void sendAUserAnEmail() {
        logIn("admin@example.com", "admin123");
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 3)).setup().get();
        waitUntil(() -> shows(user, "jan@example.com"));
        user.findViewById(R.id.sendEmail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.title)).setText("Hello Jan");
        ((TextView) dialog.findViewById(R.id.text)).setText("Your peaks");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> context().getString(R.string.Email_sent).equals(lastToast()));
        JSONObject mail = server.store.mails.get(server.store.mails.size() - 1);
        assertEquals("jan@example.com Hello Jan", mail.optString("to") + " " + mail.optString("subject"));
    }

    // M5
    @Test
    public void removeOneOfAUsersLogs() throws Exception {
        logIn("admin@example.com", "admin123");
        int logId = Store.nextId(server.store.logs) + 1000;
        server.store.logs.put(logId, new JSONObject().put("id", logId).put("name", "user.update").put("user_id", 3).put("date", "2025-01-01 10:00:00"));
        UserActivity user = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 3)).setup().get();
        waitUntil(() -> shows(user, "jan@example.com"));
        ViewGroup rows = ((TitleValueCont) user.findViewById(R.id.logs)).getEntriesContainer();
        int count = rows.getChildCount();
        rows.getChildAt(0).performLongClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertEquals(count - 1, rows.getChildCount());
    }

    // M6
    @Test
    public void removeOneOfAUsersRecords() throws Exception {
        logIn("admin@example.com", "admin123");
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
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        View remove = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        waitUntil(() -> remove.getVisibility() == View.VISIBLE);
        remove.performClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertFalse(server.store.records.containsKey(recordId));
    }

    // M7
    @Test
    public void resendVerificationEmailToUnverifiedUser() throws Exception {
        logIn("admin@example.com", "admin123");
        int id = addUser(4, "resend@example.com");
        UnverifiedUsersActivity unverified = Robolectric.buildActivity(UnverifiedUsersActivity.class).setup().get();
        ListView list = unverified.findViewById(R.id.listView);
        int position = waitForItem(list, u -> ((UserProfile) u).userId == id);
        View row = list.getAdapter().getView(position, null, list);
        ((UserRowWithActions) row).getResendEmailView().performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context().getString(R.string.Successful)));
        JSONObject mail = server.store.mails.get(server.store.mails.size() - 1);
        assertEquals("resend@example.com", mail.optString("to"));
    }

    // M7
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
        waitUntil(() -> shows(dialog.getWindow().getDecorView(), "unverified2@example.com"));
        dialog.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertFalse(server.store.users.containsKey(id));
    }

    // M8
    @Test
    public void logViewerRemovesAnEntry() {
        logIn("admin@example.com", "admin123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.viewLogs).performClick();
        LogNamesActivity names = startFrom(dashboard, LogNamesActivity.class);
        ListView nameList = names.findViewById(R.id.listView);
        nameList.performItemClick(null, waitForItem(nameList, n -> ((EntryLog) n).name.equals("user.login")), 0);
        LogsActivity logs = startFrom(names, LogsActivity.class);
        ListView logList = logs.findViewById(R.id.listView);
        waitUntil(() -> logList.getAdapter() != null && logList.getAdapter().getCount() > 0);
        Report entry = (Report) logList.getAdapter().getItem(0);
        int count = logList.getAdapter().getCount();
        logList.getOnItemLongClickListener().onItemLongClick(logList, null, 0, 0);
        waitUntil(() -> context().getString(R.string.Successfully_removed).equals(lastToast()));
        assertEquals(count - 1, logList.getAdapter().getCount());
        assertNotEquals("user.login", server.store.logs.getOrDefault(entry.id, new JSONObject()).optString("name"));
    }

    // M9 (nothing in the app starts it)
    @Test
    public void purchaseLogsShowTheLatestMonth() throws Exception {
        logIn("admin@example.com", "admin123");
        int id = Store.nextId(server.store.purchases);
        server.store.purchases.put(id, new JSONObject().put("id", id).put("user_id", 3).put("sku", "summit_membership_180")
                .put("purchase_token", "test-token-" + id).put("date", "2099-03-05 10:00:00").put("price", 5.99));
        try {
            PurchaseLogsActivity purchases = Robolectric.buildActivity(PurchaseLogsActivity.class).setup().get();
            waitUntil(() -> shows(purchases, "summit_membership_180"));
            assertEquals("Mar 2099", purchases.getSupportActionBar().getTitle());
        } finally {
            server.store.purchases.remove(id);
        }
    }

    // M10
    @Test
    public void userStatsFillBothCharts() {
        logIn("admin@example.com", "admin123");
        UsersStatsActivity stats = Robolectric.buildActivity(UsersStatsActivity.class).setup().get();
        BarChart ages = stats.findViewById(R.id.usersAgeProfile);
        CountriesPie countries = stats.findViewById(R.id.usersCountriesProfile);
        waitUntil(() -> ages.getData() != null && countries.getChildCount() > 1);
        assertTrue(ages.getData().getDataSets().get(0).getEntryCount() > 0);
    }
}

package eu.branevex.peakfinder;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import eu.branevex.peakfinder.dialogs.LeaderboardFilterDialog;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 search box, J22 user search, J23 user profile, J26 leaderboard, J27 my statistics. */
public class UserJobsTest extends AppTest {

    @Test
    public void toolbarSearchFindsPeaksAndUsers() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText("ko");
        View results = dialog.findViewById(R.id.cont);
        waitUntil(() -> shows(results, "Kôprovský štít") && shows(results, "Kowalska"));
        assertTrue(shows(results, "Slavkovský štít"));
    }

    @Test
    public void searchUsersListsTheMatchingUser() {
        SearchUsersActivity search = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        waitUntil(() -> search.findViewById(R.id.loadingSearch).getVisibility() == View.GONE); // the first list
        ((TextView) search.findViewById(R.id.searchText)).setText("Novák");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the typing pause
        waitUntil(() -> shows(search, "Jan Novák"));
        assertFalse(shows(search, "Kowalska"));
    }

    @Test
    public void friendRequestFromAProfileReachesTheUser() throws Exception {
        JSONObject me = newUser("Petra"), other = newUser("Tomas");
        logIn(me.getString("email"), "secret12");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class,
                UserActivity.createIntent(context(), other.getInt("id"))).setup().get();
        waitUntil(() -> shows(profile, "Tomas Test"));
        profile.findViewById(R.id.sendFriendRequest).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> context().getString(R.string.Request_sent).equals(lastToast()));
        assertTrue(Store.contains(server.store.users.get(other.getInt("id")).optJSONArray("friend_requests"), me.getInt("id")));
    }

    @Test
    public void profileOpensTheirPeaksByElevationBand() {
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 1)).setup().get();
        waitUntil(() -> shows(profile, "Anna Horváthová"));
        profile.findViewById(R.id.elevationGroups).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        UsersElevationGroupsActivity bands = Robolectric.buildActivity(UsersElevationGroupsActivity.class, intent).setup().get();
        waitUntil(() -> shows(bands, "Rysy"));
        assertTrue(shows(bands, "Kasprowy Wierch"));
    }

    @Test
    public void profileOpensTheirRecordsAndPlans() {
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 3)).setup().get();
        waitUntil(() -> shows(profile, "Jan Novák"));
        profile.findViewById(R.id.recordsAndPlans).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        UsersRecordsAndPlansActivity records = Robolectric.buildActivity(UsersRecordsAndPlansActivity.class, intent).setup().get();
        waitUntil(() -> "Jan Novák".contentEquals(records.getTitle()));
        records.findViewById(R.id.plans).performClick();
        waitUntil(() -> shows(records, "Matterhorn"));
    }

    @Test
    public void leaderboardAppliesTheChosenFilter() {
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        waitUntil(() -> board.findViewById(R.id.loading).getVisibility() == View.GONE);
        shadowOf(board).clickMenuItem(0);
        LeaderboardFilterDialog filter = (LeaderboardFilterDialog) ShadowDialog.getLatestDialog();
        filter.countrySpinner.setSelectedCountry("ALL");
        filter.findViewById(R.id.typeTE).performClick();
        filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(board, "Lukas Meier") && shows(board, "Anna Horváthová"));
        assertTrue(board.getSupportActionBar().getSubtitle().toString().startsWith(context().getString(R.string.Total_elevation)));
    }

    @Test
    public void myStatsShowTheYearOfMyAscent() throws Exception {
        JSONObject me = newUser("Ivan");
        serverCall("record.add", "app_auth_token", me.getString("auth_token"), "logged_user_id", me.getString("id"),
                "type", "ascent", "peak_ids", "[6]", "date_begin", "2022-07-02", "date_end", "2022-07-02");
        logIn(me.getString("email"), "secret12");
        MyStatsActivity stats = Robolectric.buildActivity(MyStatsActivity.class).setup().get();
        waitUntil(() -> shows(stats, "Kriváň"));
        assertEquals("2022", stats.getSupportActionBar().getSubtitle().toString());
    }
}

package eu.branevex.peakfinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Base64;

import eu.branevex.peakfinder.dialogs.LeaderboardFilterDialog;
import eu.branevex.peakfinder.layout.CountriesPie;
import eu.branevex.peakfinder.layout.ElevationGroupsLayout;
import eu.branevex.peakfinder.model.UserProfile;
import replacement.Images;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search box, user search, user profile, leaderboard, my statistics. */
public class UserJobsTest extends AppTest {

    /** The toolbar search lists matching peaks and users; a peak row opens its page. */
    @Test
    public void toolbarSearchFindsPeaksAndUsers() {
        MainActivity main = home();
        main.findViewById(R.id.search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText("ko");
        ViewGroup results = dialog.findViewById(R.id.cont);
        waitUntil(() -> shows(results, "Kôprovský štít") && shows(results, "Kowalska"));
        assertTrue(shows(results, "Slavkovský štít"));
        shadowOf(Looper.getMainLooper()).idle(); // the window lays the rows out: each one is on screen
        assertTrue(rowShowing(results, "Kôprovský štít").getGlobalVisibleRect(new Rect()));
        rowShowing(results, "Kôprovský štít").performClick();
        PeakActivity peak = startFrom(main, PeakActivity.class);
        waitUntil(() -> shows(peak, "Kôprovský štít"));
    }

    /** The first child of the list that shows the text. */
    private static View rowShowing(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /** The drawer's user search lists the matching user, whose row opens his profile. */
    @Test
    public void searchUsersListsTheMatchingUser() {
        SearchUsersActivity search = fromHome(R.id.searchUsers, SearchUsersActivity.class);
        waitUntil(() -> search.findViewById(R.id.loadingSearch).getVisibility() == View.GONE); // the first list
        ViewGroup filter = search.findViewById(R.id.filterCont);
        shadowOf(search).clickMenuItem(1); // the filter button opens the panel with the country choice
        assertTrue(filter.getVisibility() == View.VISIBLE && filter.indexOfChild(search.findViewById(R.id.countrySpinner)) >= 0);
        ((TextView) search.findViewById(R.id.searchText)).setText("Novák");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the typing pause
        waitUntil(() -> shows(search, "Jan Novák"));
        assertFalse(shows(search, "Kowalska"));
        ListView list = search.findViewById(R.id.listView);
        int row = 0;
        while (!(list.getAdapter().getItem(row) instanceof UserProfile))
            row++;
        list.performItemClick(null, row, row);
        UserActivity profile = startFrom(search, UserActivity.class);
        waitUntil(() -> shows(profile, "Jan Novák"));
        // Offline, the list changes its rows only on the main thread, as a ListView needs.
        boolean[] offMain = {false};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() { public void onChanged() { offMain[0] |= Looper.myLooper() != Looper.getMainLooper(); } });
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((TextView) search.findViewById(R.id.searchText)).setText("Kowalska");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitUntil(() -> search.findViewById(R.id.loadingSearch).getVisibility() == View.GONE);
        assertFalse(offMain[0]);
    }

    /** A name typed while the first list still loads lists only the users matching it. */
    @Test
    public void searchTypedDuringTheFirstLoadListsOnlyItsMatches() {
        MainActivity home = home();
        View row = home.findViewById(R.id.searchUsers);
        waitUntil(() -> row.getVisibility() == View.VISIBLE);
        row.performClick();
        SearchUsersActivity search;
        synchronized (server.store) { // a slow server: the first list is not back yet
            search = startFrom(home, SearchUsersActivity.class);
            ((TextView) search.findViewById(R.id.searchText)).setText("Novák");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the typing pause
        }
        waitUntil(() -> shows(search, "Jan Novák") && search.findViewById(R.id.loadingSearch).getVisibility() == View.GONE);
        assertFalse(shows(search, "Kowalska"));
    }

    /** A friend request sent from a profile reaches the user, and cancelling it takes it back. */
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
        JSONObject stored = server.store.users.get(other.getInt("id"));
        assertTrue(Store.contains(stored.optJSONArray("friend_requests"), me.getInt("id")));

        chooseOption(profile, context().getString(R.string.Cancel_friend_request));
        waitUntil(() -> context().getString(R.string.Friend_request_removed).equals(lastToast()));
        assertFalse(Store.contains(stored.optJSONArray("friend_requests"), me.getInt("id")));
    }

    /** Removing a friend from his profile ends the friendship on both sides. */
    @Test
    public void removingAFriendFromTheProfile() throws Exception {
        JSONObject me = newUser("Rita"), other = newUser("Olaf");
        serverCall("user.sendFriendRequest", "app_auth_token", other.getString("auth_token"), "logged_user_id", other.getString("id"), "user_id", me.getString("id"));
        serverCall("user.acceptFriendRequest", "app_auth_token", me.getString("auth_token"), "logged_user_id", me.getString("id"), "user_id", other.getString("id"), "accept", "1");
        logIn(me.getString("email"), "secret12");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class,
                UserActivity.createIntent(context(), other.getInt("id"))).setup().get();
        waitUntil(() -> shows(profile, "Olaf Test"));
        chooseOption(profile, context().getString(R.string.Remove_friend));
        waitUntil(() -> context().getString(R.string.Friend_removed).equals(lastToast()));
        assertFalse(Store.isFriend(server.store.users.get(other.getInt("id")), me.getInt("id")));
        assertFalse(Store.isFriend(server.store.users.get(me.getInt("id")), other.getInt("id")));
    }

    /** Opens the profile's options menu and confirms the item with the given title. */
    private static void chooseOption(UserActivity profile, String title) {
        profile.findViewById(R.id.options).performClick();
        PopupMenu menu = ReflectionHelpers.getField(profile, "popupMenu");
        assertEquals(title, menu.getMenu().getItem(0).getTitle().toString());
        assertTrue(menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** EnlargedImageActivity: tapping a profile picture shows it full screen. */
    @Test
    public void profilePictureOpensEnlarged() throws Exception {
        JSONObject user = newUser("Greta");
        serverCall("user.update", "app_auth_token", user.getString("auth_token"), "logged_user_id", user.getString("id"),
                "first_name", "Greta", "last_name", "Test", "profile_picture", Base64.getEncoder().encodeToString(Images.tile(3, 1, 1)),
                "background_picture", Base64.getEncoder().encodeToString(Images.tile(3, 2, 1)));
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), user.getInt("id"))).setup().get();
        waitUntil(() -> shows(profile, "Greta Test"));
        assertTrue(((ImageView) profile.findViewById(R.id.backgroundPicture)).getDrawable() instanceof BitmapDrawable); // the background asked for
        profile.findViewById(R.id.profilePicture).performClick();
        EnlargedImageActivity enlarged = startFrom(profile, EnlargedImageActivity.class);
        ImageView image = enlarged.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
    }

    /** A profile opens the user's peaks in elevation bands. */
    @Test
    public void profileOpensTheirPeaksByElevationBand() {
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 1)).setup().get();
        waitUntil(() -> shows(profile, "Anna Horváthová"));
        assertTrue(((TextView) profile.findViewById(R.id.city)).getText().toString().matches("Female \\d+ · Poprad")); // gender, age, city
        assertTrue(profile.getSupportActionBar() != null); // the profile's toolbar, with its way back
        profile.findViewById(R.id.elevationGroups).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        ActivityController<UsersElevationGroupsActivity> controller = Robolectric.buildActivity(UsersElevationGroupsActivity.class, intent).setup();
        UsersElevationGroupsActivity bands = controller.get();
        waitUntil(() -> shows(bands, "Rysy"));
        assertTrue(shows(bands, "Kasprowy Wierch"));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) bands.findViewById(R.id.peaksCont)).getOrientation()); // one under another, not off screen
        UsersElevationGroupsActivity rotated = controller.recreate().get(); // as a rotation does
        assertTrue(!rotated.isFinishing() && shows(rotated, "Rysy") && shows(rotated, "Kasprowy Wierch"));
    }

    /** A friend's profile lists his ascents, then his plans. */
    @Test
    public void profileOpensTheirRecordsAndPlans() {
        logIn("anna@example.com", "hiking123"); // Jan's ascent is for his friends
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 3)).setup().get();
        waitUntil(() -> shows(profile, "Jan Novák"));
        profile.findViewById(R.id.recordsAndPlans).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        UsersRecordsAndPlansActivity records = Robolectric.buildActivity(UsersRecordsAndPlansActivity.class, intent).setup().get();
        waitUntil(() -> "Jan Novák".contentEquals(records.getTitle()));
        waitUntil(() -> shows(records, "Gerlachovský štít"));
        records.findViewById(R.id.plans).performClick();
        waitUntil(() -> shows(records, "Matterhorn"));
    }

    /** Pulling a friend's ascents down lists them again, and so does pulling his plans down. */
    @Test
    public void pullingTheirRecordsAndPlansDownReloadsThem() {
        logIn("anna@example.com", "hiking123");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, UserActivity.createIntent(context(), 3)).setup().get();
        waitUntil(() -> shows(profile, "Jan Novák"));
        profile.findViewById(R.id.recordsAndPlans).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        UsersRecordsAndPlansActivity records = Robolectric.buildActivity(UsersRecordsAndPlansActivity.class, intent).setup().get();
        waitUntil(() -> shows(records, "Gerlachovský štít"));
        pullDown(records);
        waitUntil(() -> shows(records, "Gerlachovský štít"));
        records.findViewById(R.id.plans).performClick();
        waitUntil(() -> shows(records, "Matterhorn"));
        pullDown(records);
        waitUntil(() -> shows(records, "Matterhorn"));
    }

    /** A pull on the list, as SwipeRefreshLayout ends it: spinning, then its listener told. */
    private static void pullDown(Activity screen) {
        SwipeRefreshLayout swipe = first(screen.findViewById(R.id.cont), SwipeRefreshLayout.class);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertFalse(shows(screen, "Gerlachovský štít") || shows(screen, "Matterhorn"));
    }

    /** The drawer's leaderboard ranks by the chosen country, type, verified records and period. */
    @Test
    public void leaderboardAppliesTheChosenFilter() throws Exception {
        String ola = climber("Ola", "11", "2024-06-01", "1"), siggi = climber("Siggi", "5", MainActivity.isoDateFormat.format(new java.util.Date()), "0");
        LeaderboardActivity board = fromHome(R.id.leaderboard, LeaderboardActivity.class);
        View loading = board.findViewById(R.id.loading);
        waitUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(context().getString(R.string.Leaderboard), board.getSupportActionBar().getTitle()); // the screen's name, not the app's
        shadowOf(board).clickMenuItem(0);
        LeaderboardFilterDialog filter = (LeaderboardFilterDialog) ShadowDialog.getLatestDialog();
        filter.countrySpinner.setSelectedCountry("IS");
        filter.findViewById(R.id.typeTE).performClick();
        filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(board, ola) && shows(board, siggi));
        assertTrue(board.getSupportActionBar().getSubtitle().toString().startsWith(context().getString(R.string.Total_elevation)));

        shadowOf(board).clickMenuItem(0);
        filter.onlyVerifiedCheckBox.performClick(); // Siggi's record is not verified, Ola's from 2024 is
        filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> loading.getVisibility() == View.GONE && shows(board, ola));
        assertFalse(shows(board, siggi));

        shadowOf(board).clickMenuItem(0);
        filter.periodSpinner.setSelection(1); // this year
        filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(context().getString(R.string.No_records), lastToast());
        assertFalse(shows(board, ola));
    }

    /** A filter confirmed while the first page is still on its way is the one the board shows. */
    @Test
    public void leaderboardShowsTheFilterConfirmedWhileLoading() throws Exception {
        for (String[] climber : new String[][]{{"Kari", "1"}, {"Bjorn", "0"}}) { // from Luxembourg, so the board of Iceland stays as it is
            JSONObject user = serverCall("user.register", "email", climber[0].toLowerCase() + System.nanoTime() + "@example.com",
                    "password", "secret12", "first_name", climber[0], "last_name", "Test", "country_iso_id", "LU").getJSONObject("result");
            serverCall("record.add", "app_auth_token", user.getString("auth_token"), "logged_user_id", user.getString("id"),
                    "type", "ascent", "peak_ids", "[5]", "date_begin", "2024-06-01", "date_end", "2024-06-01", "verified", climber[1]);
        }
        LeaderboardActivity board;
        synchronized (server.store) { // the server answers the first page only once the filter is confirmed
            board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
            shadowOf(board).clickMenuItem(0);
            LeaderboardFilterDialog filter = (LeaderboardFilterDialog) ShadowDialog.getLatestDialog();
            filter.countrySpinner.setSelectedCountry("LU");
            filter.onlyVerifiedCheckBox.performClick(); // Bjorn's record is not verified
            filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        View loading = board.findViewById(R.id.loading);
        waitUntil(() -> loading.getVisibility() == View.GONE && shows(board, "Kari Test"));
        assertFalse(shows(board, "Bjorn Test"));
    }

    /** A new climber from Iceland with one ascent; returns the name the board shows. */
    private String climber(String firstName, String peakId, String date, String verified) throws Exception {
        JSONObject user = serverCall("user.register", "email", firstName.toLowerCase() + System.nanoTime() + "@example.com",
                "password", "secret12", "first_name", firstName, "last_name", "Test", "country_iso_id", "IS").getJSONObject("result");
        serverCall("record.add", "app_auth_token", user.getString("auth_token"), "logged_user_id", user.getString("id"),
                "type", "ascent", "peak_ids", "[" + peakId + "]", "date_begin", date, "date_end", date, "verified", verified);
        return firstName + " Test";
    }

    /** My statistics show the year of my ascent with its peak and country; tapping the country's row twice in quick succession selects it in the pie and shows its count. */
    @Test
    public void myStatsShowTheYearOfMyAscent() throws Exception {
        JSONObject me = newUser("Ivan");
        serverCall("record.add", "app_auth_token", me.getString("auth_token"), "logged_user_id", me.getString("id"),
                "type", "ascent", "peak_ids", "[6]", "date_begin", "2022-07-02", "date_end", "2022-07-02");
        logIn(me.getString("email"), "secret12");
        MyStatsActivity stats = fromHome(R.id.stats, MyStatsActivity.class);
        waitUntil(() -> shows(stats, "Kriváň"));
        assertEquals("2022", stats.getSupportActionBar().getSubtitle().toString());
        ListView countries = stats.findViewById(R.id.listViewCountries); // laid out below the screen: its row as it draws it
        assertEquals(1, countries.getAdapter().getCount());
        assertTrue(shows(countries.getAdapter().getView(0, null, countries), "Slovakia"));
        countries.performItemClick(null, 0, 0);
        countries.performItemClick(null, 0, 0); // before the pie's slice has finished opening
        CountriesPie pie = first(stats.getWindow().getDecorView(), CountriesPie.class);
        assertTrue(shows(pie, "1 " + stats.getString(R.string.count_records)));
        ElevationGroupsLayout groups = first(stats.getWindow().getDecorView(), ElevationGroupsLayout.class);
        assertTrue(groups.getLayoutParams().height > 0); // the bands get a height: wrap_content leaves them 0 px high
        assertEquals(1, groups.getValuesAscended()[2]); // Kriváň, 2494 m, in the 2000 m band
        ReflectionHelpers.<View>callInstanceMethod(groups, "findGroupView", ReflectionHelpers.ClassParameter.from(int.class, 2)).performClick();
        assertTrue(shows(groups, "Kriváň")); // the band lists the ascended peak
    }
}

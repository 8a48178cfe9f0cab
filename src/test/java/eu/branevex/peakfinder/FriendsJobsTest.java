/*
 * Drives the friends screen against the test server: each test seeds users and friend requests
 * through direct server calls, logs one user in, builds MyFriendsActivity, then works its lists
 * and confirmation dialogs and checks the toast and the stored friends array. Two helpers search
 * the window's view tree depth-first for a ListView: shownList takes the first visible list that
 * has rows, listShowing the first whose rows show a given text. Because the lists load
 * asynchronously, each step waits for the expected row text before touching a list.
 */
package eu.branevex.peakfinder;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.branevex.peakfinder.layout.ViewPagerWithMenuLayout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My friends and friend requests. */
public class FriendsJobsTest extends AppTest {

    /** Sends a friend request from one new user to another and logs the second one in. */
    private JSONObject[] requestFriendship(String from, String to) throws Exception {
        // The first user is the sender; the second is the one who receives the request and gets
        // logged in.
        JSONObject sender = newUser(from), me = newUser(to);
        serverCall("user.sendFriendRequest", "app_auth_token", sender.getString("auth_token"),
                "logged_user_id", sender.getString("id"), "user_id", me.getString("id"));
        logIn(me.getString("email"), "secret12");
        return new JSONObject[]{sender, me};
    }

    /**
     * Children are searched in index order and the first match wins. isShown rejects a list that
     * is hidden or inside a hidden parent, and the child-count check skips a list whose rows are
     * not laid out yet.
     */
    private static ListView shownList(View view) {
        if (view instanceof ListView && view.isShown() && ((ListView) view).getChildCount() > 0) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = shownList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * A shown list with at least one row must exist; callers wait for a row's text first, since a
     * null list here would throw.
     */
    private static void tapFirstRow(MyFriendsActivity friends, boolean longPress) {
        ListView list = shownList(friends.getWindow().getDecorView());
        if (longPress) {
            // The long-click listener is called directly with position 0 and id 0, with no touch
            // event involved.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        } else {
            list.performItemClick(list.getChildAt(0), 0, 0);
        }
        // Idling runs the posted work so the dialog opened by the tap exists before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pending request is listed under "Requests" and can be accepted. */
    @Test
    public void acceptFriendRequest() throws Exception {
        JSONObject[] users = requestFriendship("Petra", "Milan");
        MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class).setup().visible().get();
        // The pager's adapter is set after loading, so switching pages earlier would have nothing
        // to switch to.
        waitUntil(() -> ((ViewPagerWithMenuLayout) friends.findViewById(R.id.viewPagerWithMenu)).viewPager.getAdapter() != null);
        ((ViewPagerWithMenuLayout) friends.findViewById(R.id.viewPagerWithMenu)).viewPager.setCurrentItem(1, false);
        waitUntil(() -> shows(friends, "Petra Test"));
        tapFirstRow(friends, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> friends.getString(R.string.Friend_request_accepted).equals(lastToast()));
        // The friends array is checked as JSON text containing the sender's id.
        assertTrue(server.store.users.get(users[1].getInt("id")).optJSONArray("friends").toString()
                .contains(users[0].getString("id")));
    }

    /** A long press on a friend offers removal, which ends the friendship on the server. */
    @Test
    public void removeFriend() throws Exception {
        JSONObject[] users = requestFriendship("Ivan", "Zora");
        // Accepting through the server first makes the two users friends before the screen opens,
        // so Ivan loads as a friend row rather than as a request.
        serverCall("user.acceptFriendRequest", "app_auth_token", users[1].getString("auth_token"),
                "logged_user_id", users[1].getString("id"), "user_id", users[0].getString("id"), "accept", "1");
        MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class).setup().visible().get();
        waitUntil(() -> shows(friends, "Ivan Test"));
        tapFirstRow(friends, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> friends.getString(R.string.Successfully_removed).equals(lastToast()));
        assertFalse(server.store.users.get(users[1].getInt("id")).optJSONArray("friends").toString()
                .contains(users[0].getString("id")));
    }

    /** A removed friend stays off the list when a request accepted afterwards reloads it. */
    @Test
    public void removedFriendStaysOffAfterAnAcceptance() throws Exception {
        JSONObject[] users = requestFriendship("Ivan", "Zora");
        serverCall("user.acceptFriendRequest", "app_auth_token", users[1].getString("auth_token"),
                "logged_user_id", users[1].getString("id"), "user_id", users[0].getString("id"), "accept", "1");
        JSONObject petra = newUser("Petra");
        serverCall("user.sendFriendRequest", "app_auth_token", petra.getString("auth_token"),
                "logged_user_id", petra.getString("id"), "user_id", users[1].getString("id"));
        MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class).setup().visible().get();
        // Both lists must have rows before either is looked up by its text.
        waitUntil(() -> shows(friends, "Ivan Test") && shows(friends, "Petra Test"));
        ListView friendList = listShowing(friends.getWindow().getDecorView(), "Ivan Test");
        friendList.getOnItemLongClickListener().onItemLongClick(friendList, friendList.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> friends.getString(R.string.Successfully_removed).equals(lastToast()));
        ListView requestList = listShowing(friends.getWindow().getDecorView(), "Petra Test");
        requestList.performItemClick(requestList.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> friends.getString(R.string.Friend_request_accepted).equals(lastToast()));
        // Identity check: Petra must appear in the same ListView instance that held Ivan, meaning
        // the friends list reloaded after the acceptance.
        waitUntil(() -> listShowing(friends.getWindow().getDecorView(), "Petra Test") == friendList);
        // Searches the whole window, so Ivan must be absent from every list, not only the friends
        // list.
        assertFalse(shows(friends, "Ivan Test"));
    }

    /** The list whose rows show the given text. */
    private static ListView listShowing(View view, String text) {
        if (view instanceof ListView && shows(view, text)) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once and
        // the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listShowing(((ViewGroup) view).getChildAt(i), text);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The friends screen needs a logged user: without one it says so and closes. */
    @Test
    public void friendsScreenRefusesLoggedOutUser() {
        MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class).setup().get();
        // Waits for the activity to finish itself, then checks which toast it showed.
        waitUntil(friends::isFinishing);
        assertTrue(ShadowToast.showedToast(friends.getString(R.string.User_not_logged)));
    }
}

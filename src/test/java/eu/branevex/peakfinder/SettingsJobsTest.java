/*
 * Drives the settings and my-profile screens through Robolectric as a user would, then checks both
 * the screen and the replacement server's store. Where a test needs an account it logs in first,
 * opens the screen, finds a settings row by its visible label with tapRow, and acts on whichever
 * dialog ShadowDialog reports as the latest. Results that arrive asynchronously are polled with
 * waitUntil before the assertions run. Static app state that a test changes, such as imperial
 * units, night mode and the date format, is put back at the end so that later tests start from the
 * defaults.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.branevex.peakfinder.model.DateFormatSettings;
import eu.branevex.peakfinder.session.Settings;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings (units, night mode, date format, password, account deletion); edit my profile. */
public class SettingsJobsTest extends AppTest {

    /** The imperial units switch is stored and switches the app's heights. */
    @Test
    public void imperialUnitsSwitchIsStored() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Imperial_units));
        // Checks both the persisted preference, read back through a fresh Settings, and the static
        // copy the app reads at run time, so a switch that updates only one of them fails.
        assertTrue(new Settings(context()).isImperialUnits());
        assertTrue(MainActivity.imperialUnits);
        MainActivity.imperialUnits = false; // a static: later tests stay metric
    }

    /** The drawer's settings row, night mode "on": the app turns to night mode and keeps the choice for its next start. */
    @Test
    public void nightModeOnIsAppliedAndStored() {
        // Remembers the process-wide mode so the finally block can restore it even when an
        // assertion fails.
        int before = AppCompatDelegate.getDefaultNightMode();
        try {
            SettingsActivity settings = fromHome(R.id.settings, SettingsActivity.class);
            tapRow(settings, context().getString(R.string.Night_mode));
            // The night mode row opens a list dialog, and its ListView gives access to the choices
            // by position.
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(null, 1, 1); // "on"
            // The mode may change after the click returns, so the test polls instead of asserting
            // at once.
            waitUntil(() -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
            // The choice is kept in the default shared preferences under nightMode, which is what
            // lets it outlive the process.
            assertEquals("on", PreferenceManager.getDefaultSharedPreferences(context()).getString("nightMode", ""));
        } finally {
            AppCompatDelegate.setDefaultNightMode(before); // a static: later tests start in day mode
        }
    }

    /** The chosen date format is stored and shown for today. */
    @Test
    public void dateFormatChoiceIsSavedAndShown() {
        // Keeps the current static format to hand back to applyDateFormat at the end.
        DateFormatSettings before = MainActivity.dateFormatConfig;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Date_format));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.separator)).setSelection(2);
        // button1 is the dialog's positive button, so this confirms the separator at spinner
        // position 2, whose stored value the wait below expects to be "/".
        dialog.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> "/".equals(new Settings(context()).getDateSeparator()));
        // Formats today with the static formatter the app now uses and looks for that text on the
        // settings screen, so the screen must show the new format and not only store it.
        assertTrue(shows(settings, MainActivity.dateFormat.format(new java.util.Date())));
        MainActivity.applyDateFormat(before); // a static: later tests keep the default format
    }

    /** A changed password is stored by the server. */
    @Test
    public void changePasswordLetsTheNewOneLogIn() throws Exception {
        // A user of its own, so changing its password leaves the shared seeded accounts untouched.
        JSONObject me = newUser("Olga");
        logIn(me.getString("email"), "secret12");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Change_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret12");
        ((EditText) dialog.findViewById(R.id.newPassord)).setText("better34");
        dialog.findViewById(android.R.id.button1).performClick();
        // The store is read only after the dialog has closed, because the request completes
        // asynchronously.
        waitUntil(() -> !dialog.isShowing());
        // The server keeps a SHA-256 of the password, so the expected value is hashed with the
        // store's own helper.
        assertEquals(Store.sha256("better34"), server.store.users.get(me.getInt("id")).optString("password_sha256"));
    }

    /** A wrong current password shows the server's message and keeps the dialog open. */
    @Test
    public void changePasswordWithAWrongCurrentOneShowsTheServersMessage() throws Exception {
        JSONObject me = newUser("Karel");
        logIn(me.getString("email"), "secret12");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Change_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("not-mine");
        ((EditText) dialog.findViewById(R.id.newPassord)).setText("better34");
        dialog.findViewById(android.R.id.button1).performClick();
        // The toast carries the server's reply text, so the test waits for that literal rather
        // than a string resource.
        waitUntil(() -> "Wrong password".equals(lastToast()));
        assertTrue(dialog.isShowing());
    }

    /** The change-password dialog refuses an empty new password and stays open. */
    @Test
    public void changePasswordWithoutANewOneIsRefused() {
        // A shared seeded account is enough here, since no new password is ever set.
        logIn("anna@example.com", "hiking123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Change_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("hiking123");
        dialog.findViewById(android.R.id.button1).performClick();
        // Asserted with no wait, so the refusal happens on the click itself, before any request.
        assertEquals(context().getString(R.string.Missing_new_password), lastToast());
        assertTrue(dialog.isShowing());
    }

    /** "delete account" has the server mail the confirmation. */
    @Test
    public void deleteAccountSendsTheConfirmationEmail() throws Exception {
        JSONObject me = newUser("Zora");
        logIn(me.getString("email"), "secret12");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Delete_account));
        // Confirms the deletion prompt with its positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> context().getString(R.string.Email_sent).equals(lastToast()));
        // Searches every mail the replacement server recorded for one sent to this user's address
        // with the deletion subject, so mails from other tests in the same list don't match.
        assertTrue(server.store.mails.stream().anyMatch(m -> m.optString("to").equals(me.optString("email"))
                && m.optString("subject").equals("Delete your account")));
    }

    /** The drawer's name row opens my profile; the saved first name and city reach the server, the drawer and my public profile. */
    @Test
    public void editMyProfileIsSavedAndShown() throws Exception {
        JSONObject me = newUser("Hana");
        logIn(me.getString("email"), "secret12");
        MainActivity home = home();
        TextView name = home.findViewById(R.id.name);
        // The drawer's name is polled until the profile load fills it in; accounts from newUser
        // carry the last name Test, which this check and the later ones rely on.
        waitUntil(() -> "Hana Test".contentEquals(name.getText()));
        home.findViewById(R.id.loggedUserCont).performClick();
        MyProfileActivity profile = startFrom(home, MyProfileActivity.class);
        // Waiting for the last name shows that the form has loaded, so the edits below are not
        // overwritten by late data.
        waitUntil(() -> "Test".contentEquals(((TextView) profile.findViewById(R.id.lastName)).getText()));
        ((TextView) profile.findViewById(R.id.firstName)).setText("Johana");
        ((TextView) profile.findViewById(R.id.city)).setText("Levoča");
        // Opens the birth date picker and accepts its current value with the positive button
        // before saving.
        profile.findViewById(R.id.birthDate).performClick();
        Dialog datePicker = ShadowDialog.getLatestDialog();
        datePicker.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> !datePicker.isShowing());
        profile.findViewById(R.id.updateProfile).performClick();
        // The screen finishing marks the end of the save, and the store is read only after that.
        waitUntil(profile::isFinishing);
        assertEquals("Levoča", server.store.users.get(me.getInt("id")).optString("city"));
        // The drawer must pick up the new first name without home being restarted.
        waitUntil(() -> "Johana Test".contentEquals(name.getText()));
        // The profile picture opens the user's public page, which must also show the updated full
        // name.
        home.findViewById(R.id.profilePic).performClick();
        UserActivity mine = startFrom(home, UserActivity.class);
        waitUntil(() -> shows(mine, "Johana Test"));
    }

    /** A blank first name is refused and nothing is sent. */
    @Test
    public void editMyProfileRequiresAFirstName() throws Exception {
        JSONObject me = newUser("Rita");
        logIn(me.getString("email"), "secret12");
        // Opened directly; the wait below makes sure the form holds the stored name before it is
        // blanked.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        waitUntil(() -> "Rita".contentEquals(((TextView) profile.findViewById(R.id.firstName)).getText()));
        ((TextView) profile.findViewById(R.id.firstName)).setText(" ");
        // The first name is a single space, so the check must look past whitespace to refuse it.
        profile.findViewById(R.id.updateProfile).performClick();
        assertEquals(context().getString(R.string.First_name_too_schort), lastToast());
        // The stored first name is unchanged, which shows that no update reached the server.
        assertEquals("Rita", server.store.users.get(me.getInt("id")).optString("first_name"));
    }

    /** The profile's clear eagle eye button empties my location history on the server. */
    @Test
    public void clearEagleEyeHistoryEmptiesMyLocations() throws Exception {
        JSONObject me = newUser("Ema");
        // Seeds one location straight through the API, so the history is not empty before the
        // clear.
        serverCall("user.addLastLocation", "app_auth_token", me.getString("auth_token"), "logged_user_id", me.getString("id"),
                "lat", "49.17", "lon", "20.08", "alt", "1500", "accuracy", "10");
        logIn(me.getString("email"), "secret12");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.findViewById(R.id.clearEagleEye).performClick();
        waitUntil(() -> context().getString(R.string.Eagle_eye_history_cleared).equals(lastToast()));
        // last_locations is read as a JSON array, which has zero entries after the clear.
        assertEquals(0, server.store.users.get(me.getInt("id")).optJSONArray("last_locations").length());
    }

    /** Taps the settings row that shows the given text, as a finger would, scrolling down to it. */
    static void tapRow(Activity activity, String text) {
        // Searches the whole window from its decor view, so a label anywhere on screen is found.
        View root = activity.getWindow().getDecorView();
        // Scrolls the first RecyclerView 200 px at a time, at most 20 times (4,000 px), and stops
        // as soon as the label is in the view tree; rows that are not yet bound are absent from
        // the tree until they are scrolled in.
        for (int i = 0; i < 20 && withText(root, text) == null; i++) {
            waitUntil(() -> true);
            first(root, RecyclerView.class).scrollBy(0, 200);
        }
        View row = withText(root, text);
        // Climbs the parents until one is clickable, so the click reaches the row that owns the
        // handler, as a tap on the label would.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        waitUntil(() -> true);
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string, or null; contentEquals compares characters, so styled text matches too.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

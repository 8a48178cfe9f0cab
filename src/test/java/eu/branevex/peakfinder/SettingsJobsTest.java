package eu.branevex.peakfinder;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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

/** J39 settings (units, date format, password, account deletion); J40 edit my profile. */
public class SettingsJobsTest extends AppTest {

    @Test
    public void imperialUnitsSwitchIsStored() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Imperial_units));
        assertTrue(new Settings(context()).isImperialUnits());
        assertTrue(MainActivity.useAlternateSummitHeight);
        MainActivity.useAlternateSummitHeight = false; // a static: later tests stay metric
    }

    @Test
    public void dateFormatChoiceIsSavedAndShown() {
        DateFormatSettings before = MainActivity.dateFormatConfig;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Date_format));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.separator)).setSelection(2);
        dialog.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> "/".equals(new Settings(context()).getDateSeparator()));
        assertTrue(shows(settings, MainActivity.dateFormat.format(new java.util.Date())));
        MainActivity.applyDateFormat(before); // a static: later tests keep the default format
    }

    @Test
    public void changePasswordLetsTheNewOneLogIn() throws Exception {
        JSONObject me = newUser("Olga");
        logIn(me.getString("email"), "secret12");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Change_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret12");
        ((EditText) dialog.findViewById(R.id.newPassord)).setText("better34");
        dialog.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> !dialog.isShowing());
        assertEquals(Store.sha256("better34"), server.store.users.get(me.getInt("id")).optString("password_sha256"));
    }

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
        waitUntil(() -> "Wrong password".equals(lastToast()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void deleteAccountSendsTheConfirmationEmail() throws Exception {
        JSONObject me = newUser("Zora");
        logIn(me.getString("email"), "secret12");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(settings, context().getString(R.string.Delete_account));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> context().getString(R.string.Email_sent).equals(lastToast()));
        assertTrue(server.store.mails.stream().anyMatch(m -> m.optString("to").equals(me.optString("email"))
                && m.optString("subject").equals("Delete your account")));
    }

    @Test
    public void editMyProfileSavesTheNewCity() throws Exception {
        JSONObject me = newUser("Hana");
        logIn(me.getString("email"), "secret12");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        waitUntil(() -> "Test".contentEquals(((TextView) profile.findViewById(R.id.lastName)).getText()));
        ((TextView) profile.findViewById(R.id.city)).setText("Levoča");
        profile.findViewById(R.id.birthDate).performClick();
        Dialog datePicker = ShadowDialog.getLatestDialog();
        datePicker.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> !datePicker.isShowing());
        profile.findViewById(R.id.updateProfile).performClick();
        waitUntil(profile::isFinishing);
        assertEquals("Levoča", server.store.users.get(me.getInt("id")).optString("city"));
    }

    @Test
    public void editMyProfileRequiresAFirstName() throws Exception {
        JSONObject me = newUser("Rita");
        logIn(me.getString("email"), "secret12");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        waitUntil(() -> "Rita".contentEquals(((TextView) profile.findViewById(R.id.firstName)).getText()));
        ((TextView) profile.findViewById(R.id.firstName)).setText(" ");
        profile.findViewById(R.id.updateProfile).performClick();
        assertEquals(context().getString(R.string.First_name_too_schort), lastToast());
        assertEquals("Rita", server.store.users.get(me.getInt("id")).optString("first_name"));
    }

    @Test
    public void clearEagleEyeHistoryEmptiesMyLocations() throws Exception {
        JSONObject me = newUser("Ema");
        serverCall("user.addLastLocation", "app_auth_token", me.getString("auth_token"), "logged_user_id", me.getString("id"),
                "lat", "49.17", "lon", "20.08", "alt", "1500", "accuracy", "10");
        logIn(me.getString("email"), "secret12");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.findViewById(R.id.clearEagleEye).performClick();
        waitUntil(() -> context().getString(R.string.Eagle_eye_history_cleared).equals(lastToast()));
        assertEquals(0, server.store.users.get(me.getInt("id")).optJSONArray("last_locations").length());
    }

    /** Taps the settings row that shows the given text, as a finger would, scrolling down to it. */
    static void tapRow(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 20 && withText(root, text) == null; i++) {
            waitUntil(() -> true);
            first(root, RecyclerView.class).scrollBy(0, 200);
        }
        View row = withText(root, text);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        waitUntil(() -> true);
    }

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

/*
 * Drives the login and registration screens under Robolectric against the test server shared
 * through AppTest, checking what reaches the stored session, the toasts and the server's store.
 * Robolectric records a started activity's intent instead of launching it, so each test builds the
 * next screen from that intent and, where the caller waits for a result, hands the result back
 * with receiveResult. Work that goes through the server finishes later, so those tests wait on a
 * visible effect, such as a finishing screen, a shown name or a closed dialog, before asserting.
 */
package eu.branevex.peakfinder;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import eu.branevex.peakfinder.dialogs.ResetPasswordDialog;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in by email and password or Facebook, reset a forgotten password; register. */
public class LoginJobsTest extends AppTest {

    /** The drawer's login row, "email", the login screen: its result logs the home screen in and the drawer shows the user. */
    @Test
    public void logInWithEmailStoresTheSession() {
        // Starts from a home screen whose summary has loaded, so the session has been read before
        // the login row is clicked.
        MainActivity home = loggedOutHome();
        home.findViewById(R.id.loginCont).performClick();
        // The login row opens a dialog of login types; the email choice starts the login screen
        // for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.email_login).performClick();
        // The recorded request is kept because the same intent must be handed back in
        // receiveResult for home to match the result to its request.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Building LoginActivity from the recorded intent gives it the login type the dialog
        // chose, as a real launch would.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText("anna@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("hiking123");
        login.findViewById(R.id.emailLogin).performClick();
        // The login goes through the server, so the screen finishes only after the reply;
        // asserting earlier would see no result yet.
        waitUntil(login::isFinishing);
        // Delivers the login screen's result code and data to home as the system would after
        // finish; without it home never learns of the login.
        shadowOf(home).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The drawer name is not typed anywhere in the test, so seeing it proves home loaded the
        // user's record from the server.
        waitUntil(() -> "Anna Horváthová".contentEquals(((TextView) home.findViewById(R.id.name)).getText()));
        // A fresh LoggedUser built from the context reads the stored session, so this checks it
        // was persisted and not only shown.
        assertEquals("anna@example.com", new LoggedUser(context()).email);
    }

    /** An empty email is refused before anything is sent. */
    @Test
    public void logInWithoutAnEmailIsRefused() {
        // The intent is made through the screen's own contract with the EMAIL type, as a caller
        // would make it.
        Intent intent = new LoginActivity.LoginContract().createIntent(context(), LoginType.EMAIL);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.password)).setText("hiking123");
        login.findViewById(R.id.emailLogin).performClick();
        // The refusal is checked at once with no waiting, because the empty email is caught on the
        // click itself, before any server call.
        assertEquals(context().getString(R.string.Missing_email), lastToast());
        // The screen stays open so the user can correct the email.
        assertFalse(login.isFinishing());
    }

    /** A wrong password shows the server's message and logs nobody in. */
    @Test
    public void wrongPasswordShowsTheServersMessage() {
        // Built without an intent; only the typed email and password matter here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText("anna@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("wrong-password");
        login.findViewById(R.id.emailLogin).performClick();
        // Any toast will do as the signal that the server's reply arrived; its text is checked
        // next.
        waitUntil(() -> lastToast() != null);
        assertEquals("Wrong email or password", lastToast());
        // The static check reads the stored session, which must still be empty after the refused
        // login.
        assertFalse(LoggedUser.isLoggedIn(context()));
    }

    /** "forgotten password" has the server mail a reset link. */
    @Test
    public void forgottenPasswordSendsTheResetEmail() {
        // The server's mail list is shared across tests, so only mails added after this count are
        // searched below.
        int mails = server.store.mails.size();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgottenPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResetPasswordDialog);
        // The reset dialog's input is found as the first EditText in its view tree rather than by
        // id.
        first(dialog.getWindow().getDecorView(), EditText.class).setText("jan@example.com");
        // android.R.id.button1 is the positive button of the dialog, which sends the request.
        dialog.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        // The dialog closes once the request is done, so the mail can be looked up only after
        // that.
        waitUntil(() -> !dialog.isShowing());
        assertTrue(server.store.mails.subList(mails, server.store.mails.size()).stream()
                .anyMatch(m -> m.optString("to").equals("jan@example.com") && m.optString("subject").equals("Password reset")));
    }

    /** The Facebook login runs the Facebook SDK up to its own sign-in screen. */
    @Test
    public void facebookButtonStartsTheFacebookLogin() {
        // Without this the Facebook SDK would not be initialised before the button is pressed.
        Robolectric.setupContentProvider(FacebookInitProvider.class); // as Android does at start, from the manifest
        Intent intent = new LoginActivity.LoginContract().createIntent(context(), LoginType.FACEBOOK);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.facebookLogin).performClick();
        // Only the start of the SDK's own sign-in activity is checked; nothing signs in to
        // Facebook during the test.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
    }

    /** The drawer's login row, "register", "email": the new account is stored with its name, country, gender and birth date. */
    @Test
    public void registerByEmailFromTheDrawerCreatesTheAccount() {
        MainActivity main = home();
        main.findViewById(R.id.loginCont).performClick();
        // Each click opens a new dialog, and getLatestDialog returns the newest: first the login
        // dialog, then the registration choices.
        ShadowDialog.getLatestDialog().findViewById(R.id.register).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.email_reg).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        // nanoTime makes the address new on each run, so registering never collides with a user
        // already in the shared store.
        String email = "climber" + System.nanoTime() + "@example.com";
        ((TextView) register.findViewById(R.id.email)).setText(email);
        ((TextView) register.findViewById(R.id.password)).setText("secret77");
        ((TextView) register.findViewById(R.id.firstName)).setText("Mira");
        ((TextView) register.findViewById(R.id.lastName)).setText("Horská");
        ((Spinner) register.findViewById(R.id.gender)).setSelection(2);
        // The country list holds Country objects; the loop finds SK by ISO code because its
        // position depends on the list's order, and if SK is missing the selection stays as it was
        // and the assertion on country_iso_id fails.
        Spinner country = register.findViewById(R.id.country);
        for (int i = 0; i < country.getCount(); i++) {
            if (((Country) country.getItemAtPosition(i)).isoCode.equals("SK")) {
                country.setSelection(i);
            }
        }
        register.findViewById(R.id.birthDate).performClick();
        Dialog datePicker = ShadowDialog.getLatestDialog();
        NumberPicker year = datePicker.findViewById(R.id.year);
        // The picker's value is an index into its displayed values, so the index of "1990" is set
        // rather than 1990 itself.
        year.setValue(Arrays.asList(year.getDisplayedValues()).indexOf("1990"));
        ((AlertDialog) datePicker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !datePicker.isShowing());
        register.findViewById(R.id.register).performClick();
        // Success is signalled by a dialog showing the new email; only after it is shown is the
        // account looked up in the store.
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), email));
        JSONObject stored = server.store.userByEmail(email);
        assertEquals("Horská", stored.optString("last_name"));
        assertEquals("SK", stored.optString("country_iso_id"));
        // Gender spinner position 2 is stored on the server as "F".
        assertEquals("F", stored.optString("gender"));
        assertEquals(1990, stored.optInt("birth_year"));
    }

    /** A password shorter than six characters is refused. */
    @Test
    public void registerRefusesAShortPassword() {
        // The register screen is opened directly through its contract with the EMAIL type.
        Intent intent = new RegisterUserActivity.RegisterUserContract().createIntent(context(), LoginType.EMAIL);
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        ((TextView) register.findViewById(R.id.email)).setText("short@example.com");
        ((TextView) register.findViewById(R.id.password)).setText("abc");
        register.findViewById(R.id.register).performClick();
        // "abc" has three characters, below the minimum of six, so the toast appears on the click
        // and no account is sent to the server.
        assertEquals(context().getString(R.string.Password_too_short), lastToast());
    }

    /** The home screen of a logged-out user, once it has loaded the session and shown the summary. */
    private static MainActivity loggedOutHome() {
        MainActivity home = home();
        // A logged-out summary shows "0" ascents; waiting for it means home has finished loading,
        // so a click right after acts on a settled screen.
        waitUntil(() -> "0".contentEquals(((TextView) home.findViewById(R.id.ascentsCountAB)).getText()));
        return home;
    }
}

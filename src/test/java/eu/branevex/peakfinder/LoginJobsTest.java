package eu.branevex.peakfinder;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.branevex.peakfinder.dialogs.ResetPasswordDialog;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.session.LoggedUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: log in by email and password or Facebook, reset a forgotten password; J5: register. */
public class LoginJobsTest extends AppTest {

    @Test
    public void logInWithEmailStoresTheSession() {
        logIn("anna@example.com", "hiking123");
        assertTrue(LoggedUser.isLoggedIn(context()));
        assertEquals("anna@example.com", new LoggedUser(context()).email);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText("anna@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("wrong-password");
        login.findViewById(R.id.emailLogin).performClick();
        waitUntil(() -> lastToast() != null);
        assertEquals("Wrong email or password", lastToast());
        assertFalse(LoggedUser.isLoggedIn(context()));
    }

    @Test
    public void forgottenPasswordSendsTheResetEmail() {
        int mails = server.store.mails.size();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgottenPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResetPasswordDialog);
        first(dialog.getWindow().getDecorView(), EditText.class).setText("jan@example.com");
        dialog.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> !dialog.isShowing());
        assertTrue(server.store.mails.subList(mails, server.store.mails.size()).stream()
                .anyMatch(m -> m.optString("to").equals("jan@example.com") && m.optString("subject").equals("Password reset")));
    }

    @Test
    public void facebookButtonStartsTheFacebookLogin() {
        Robolectric.setupContentProvider(FacebookInitProvider.class); // as Android does at start, from the manifest
        Intent intent = new LoginActivity.LoginContract().createIntent(context(), LoginType.FACEBOOK);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.facebookLogin).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
    }

    @Test
    public void registerByEmailFromTheDrawerCreatesTheAccount() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.loginCont).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.register).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.email_reg).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        String email = "climber" + System.nanoTime() + "@example.com";
        ((TextView) register.findViewById(R.id.email)).setText(email);
        ((TextView) register.findViewById(R.id.password)).setText("secret77");
        ((TextView) register.findViewById(R.id.firstName)).setText("Mira");
        ((TextView) register.findViewById(R.id.lastName)).setText("Horská");
        ((Spinner) register.findViewById(R.id.gender)).setSelection(2);
        register.findViewById(R.id.birthDate).performClick();
        Dialog datePicker = ShadowDialog.getLatestDialog();
        ((AlertDialog) datePicker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !datePicker.isShowing());
        register.findViewById(R.id.register).performClick();
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), email));
        assertEquals("Horská", server.store.userByEmail(email).optString("last_name"));
    }

    @Test
    public void registerRefusesAShortPassword() {
        Intent intent = new RegisterUserActivity.RegisterUserContract().createIntent(context(), LoginType.EMAIL);
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        ((TextView) register.findViewById(R.id.email)).setText("short@example.com");
        ((TextView) register.findViewById(R.id.password)).setText("abc");
        register.findViewById(R.id.register).performClick();
        assertEquals(context().getString(R.string.Password_too_short), lastToast());
    }
}

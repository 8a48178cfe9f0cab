/*
 * Signs a user in with email and password and reports RESULT_OK to the caller once the session is
 * stored. onCreate checks connectivity and fills the email field's suggestions from saved
 * addresses. When the activity is started by a VIEW intent, it prefills the email from the link's
 * query. The login button validates input, shows a cancellable loading dialog and starts a request
 * through ApiClient. Its callback closes the dialog, saves a UserSession and remembers the email.
 * Only the latest request is held in loginTask, and it is cancelled by a new tap, by cancelling
 * the dialog or by destroying the activity.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.b.UserProfile;
import eu.branevex.peakfinder.c.PasswordResetDialog;
import eu.branevex.peakfinder.c.LoadingDialog;
import eu.branevex.peakfinder.d.ApiClient;
import eu.branevex.peakfinder.d.UserSession;
import eu.branevex.peakfinder.d.AppPrefs;

import java.util.ArrayList;
import java.util.Objects;

public class EmailLoginActivity extends AppCompatActivity {
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private TextView forgotPasswordLink;
    private Button loginButton;
    /**
     * Holds the latest login request so that it can be cancelled. It is null until the first
     * attempt.
     */
    private ApiClient.ApiParams<UserProfile> loginTask = null;
    private LoadingDialog progressDialog;

    @Override
    public boolean i0() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        progressDialog = new LoadingDialog(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(d0() != null){
            d0().s(true);
            d0().t(true);
        }

        // With no connection, a toast is shown and finish() is requested. finish does not return
        // from onCreate, so the rest of the setup below still runs before the activity closes.
        if(!MainActivity.isNetworkAvailable(getApplicationContext())){
            Toast.makeText(getApplicationContext(),
                    getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
            finish();
        }

        new UserSession(this);

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        forgotPasswordLink = findViewById(R.id.forgottenPassword);
        // Previously saved addresses become autocomplete suggestions for the email field.
        ArrayList<String> emails = AppPrefs.getSavedEmails(getApplicationContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, emails);

        emailField.setAdapter(adapter);

        Intent incomingIntent = getIntent();

        // Objects.equals tolerates a null action, which a plain launch intent can have.
        if(Objects.equals(incomingIntent.getAction(), Intent.ACTION_VIEW)){
            Uri data = incomingIntent.getData();

            if(data != null){
                // getQueryParameter returns null when the link has no email parameter, and
                // setText(null) then leaves the field empty.
                String email = data.getQueryParameter("email");

                emailField.setText(email);
                Log.d("a", "a");
            }
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailField.getText().toString();
                String pass = passwordField.getText().toString();

                // Both checks use the trimmed text, so input of only spaces counts as missing. The
                // values sent to the server are the untrimmed strings.
                if(email.trim().length() == 0){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.Missing_email), Toast.LENGTH_SHORT).show();
                } else if(pass.trim().length() == 0){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.Missing_password), Toast.LENGTH_SHORT).show();
                } else {
                    // A previous request is cancelled before a new one replaces it in loginTask.
                    if(loginTask != null){
                        loginTask.cancel(true);
                    }

                    progressDialog.showMessage(getString(R.string.Login));
                    // Cancelling the dialog, for example with the back button, also cancels the
                    // running request through the listener below.
                    progressDialog.setCancelable(true);

                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(loginTask != null){
                                loginTask.cancel(true);
                            }
                        }
                    });

                    loginTask = ApiClient.loginWithEmail(getApplicationContext(),
                            email, pass,
                            new ApiClient.ApiParams.LoadCallback<UserProfile>() {
                                @Override
                                public Context getErrorContext(ApiClient.ApiParams.ApiError error) {
                                    progressDialog.cancel();
                                    return getApplicationContext();
                                }

                                @Override
                                public void onSuccess(UserProfile u, ApiClient.ApiParams.ApiError error) {
                                    progressDialog.cancel();
                                    // The session is saved before any result is set. The email is
                                    // remembered even when saving fails. A failed save keeps the
                                    // activity open with an error toast, so the user can try
                                    // again.
                                    boolean saved = new UserSession(u).save(getApplicationContext(),
                                            true);
                                    AppPrefs.saveEmail(getApplicationContext(), email, true);

                                    if(saved){
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.
                                                Internal_error_Please_try_again),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    // The request starts only here, after loginTask has been assigned, so the
                    // dialog's cancel listener can always reach it.
                    loginTask.execute();
                }
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is opened with this activity as its context, and this screen takes no
                // result from it.
                PasswordResetDialog dialog = new PasswordResetDialog(EmailLoginActivity.this);
                dialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //cancel loginTask if running
        if(loginTask != null){
            loginTask.cancel(true);
        }

        // The loading dialog is closed as well, since it was created with this activity as its
        // context and must not outlive it.
        if(progressDialog != null){
            progressDialog.cancel();
        }
    }
}

/*
 * Runs the sign-up screen for email or Facebook registration and hands the created profile back to
 * its caller. The login type arrives as an intent extra written by
 * RegisterUserContract.createIntent. In Facebook mode, an existing access token or one obtained
 * through the login button triggers a Graph request; its fields prefill the profile form and fill
 * facebookUserId and facebookEmail. submitRegistration validates the form, submits a single
 * RegisterRequest to the executor and shows a cancelable loading dialog. On success the result
 * intent carries a file path from buildResultIntent, and parseResult turns that path back into a
 * UserProfile.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.location.FileCleaner;
import app.location.StringListCodec;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.RegisterRequest;
import eu.branevex.peakfinder.binding.RegisterUserBinding;
import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.Gender;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.BitmapLoadTask;
import eu.branevex.peakfinder.session.GeneralPrefs;
import eu.branevex.peakfinder.session.LoggedUser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserActivity extends PFActivity {

    /**
     * Extra key shared by createIntent, which writes the login type code, and onCreate, which
     * reads it back.
     */
    private static final String KEY_LOGIN_TYPE = "loginType";
    /**
     * Extra key shared by buildResultIntent and parseResult; the result travels as a path string
     * rather than as the profile object.
     */
    private static final String KEY_FILE_PATH = "filePath";
    /**
     * Holds the Facebook token, either taken from AccessToken.getCurrentAccessToken in onCreate or
     * replaced by a fresh one in the login callback; submitRegistration refuses Facebook sign-up
     * while it is null.
     */
    private AccessToken accessToken;
    /**
     * Created only in Facebook mode, so onActivityResult must check it for null before forwarding
     * results.
     */
    private CallbackManager callbackManager;
    private RegisterUserBinding binding;
    /**
     * Starts as EMAIL and is overwritten in onCreate from the launching intent before any UI or
     * submit path reads it.
     */
    private LoginType loginType = LoginType.EMAIL;
    /**
     * Filled only by a successful Graph response and sent as the user id in RegisterRequest; it
     * stays null in email mode.
     */
    private String facebookUserId;
    /**
     * Used in place of the typed email when loginType is FACEBOOK, because the email field is
     * hidden in that mode.
     */
    private String facebookEmail;

    /**
     * Keeps the single in-flight registration so it can be cancelled on resubmit, on dialog cancel
     * or on destroy.
     */
    private Future<?> registrationTask;

    /**
     * Fills the email field's autocomplete suggestions from the saved email list that mapStore
     * exposes once the session is ready.
     */
    @Override
    public void onSessionReady() {
        ArrayList<String> savedEmails = mapStore.savedEmails;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, savedEmails);
        binding.profile.getEmailView().setAdapter(adapter);
    }

    /**
     * Shows a non-cancelable loading message, then fetches the user's own Graph profile
     * asynchronously; the callback dismisses the dialog before handling either outcome. Each field
     * is read in its own try block, so one missing key does not stop the others from being
     * applied. First and last name start as empty strings and are written to the form only at the
     * end of the success branch.
     */
    private void loadFacebookUserDetails(AccessToken accessToken) {
        loadingDialog.showMessage(getString(R.string.Downloading_data));
        loadingDialog.setCancelable(false);
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        String lastName = "",firstName = "";

                        loadingDialog.dismiss();

                        // A non-null error means the request itself failed; nothing is copied into
                        // the form in that case, only a toast is shown.
                        if (response.getError() == null) {
                            try {
                                facebookUserId = object.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_retrieve_user_details) + "\n" + response.getError(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            try {
                                facebookEmail = object.getString("email");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_retrieve_user_details) + "\n" + response.getError(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            try {
                                firstName = object.getString("first_name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_retrieve_user_details) + "\n" + response.getError(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            try {
                                lastName = object.getString("last_name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_retrieve_user_details) + "\n" + response.getError(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            // The value "male" selects spinner index 0, and any other value
                            // selects index 1; if the key is absent the exception is logged and
                            // the spinner keeps its current choice.
                            try {
                                if (Objects.equals(object.getString("gender"), "male")) {
                                    binding.profile.getGenderSpinner().setSelection(0);
                                } else {
                                    binding.profile.getGenderSpinner().setSelection(1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                String birthDate = object.getString("birthday");
                                // Graph birthdays are parsed as month/day/year, so "03/15/1990"
                                // becomes March 15, 1990.
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                Date dd = sdf.parse(birthDate);

                                if (dd != null) {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dd);
                                    // Calendar.MONTH counts from zero, hence the +1: for March 15,
                                    // 1990 MONTH is 2 and setBirthDate receives 1990, 3, 15.
                                    binding.profile.setBirthDate(
                                            cal.get(Calendar.YEAR),
                                            cal.get(Calendar.MONTH) + 1,
                                            cal.get(Calendar.DATE)
                                    );
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                String profilePicUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                // Downloads the picture in the background and shows it on load; a
                                // failed download is ignored and the picture view keeps whatever
                                // it showed.
                                new BitmapLoadTask(
                                        null,
                                        null,
                                        new BitmapLoadTask.BitmapLoadCallback() {
                                            @Override
                                            public void onLoaded(Bitmap bitmap) {
                                                binding.profile.getProfilePictureView().setImageBitmap(bitmap);
                                            }

                                            @Override
                                            public void onFailed(String error) {
                                            }
                                        }
                                ).execute(profilePicUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_retrieve_user_details) + "\n" + response.getError(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            binding.profile.getFirstNameView().setText(firstName);
                            binding.profile.getLastNameView().setText(lastName);
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.Failed_to_retrieve_user_details) + "\n" + response.getError(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                }
        );

        Bundle args = new Bundle();
        // Requests exactly the fields read above plus a few not used here; picture.width(640) asks
        // Graph for a 640-pixel-wide image, whose URL sits under picture.data.url.
        args.putString("fields", "id,first_name,last_name,gender,birthday,location,hometown,email,picture.width(640)");
        request.setParameters(args);
        request.executeAsync();
    }
    /**
     * Treats the toolbar's up arrow the same as the back button and reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Forwards results to the Facebook CallbackManager first so the login button's callback can
     * fire; in email mode the manager is null and only the superclass sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the form, picks its layout from the login type and, in Facebook mode, wires the login
     * button and either loads details right away or asks the user to log in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = RegisterUserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The extra is the code string written by RegisterUserContract.createIntent.
        loginType = LoginType.fromValue(getIntent().getStringExtra(KEY_LOGIN_TYPE));

        // Background picture and city are never part of registration, so their blocks are hidden
        // for both login types.
        binding.profile.getBackgroundPictureBlock().setVisibility(View.GONE);
        binding.profile.getCityBlock().setVisibility(View.GONE);

        // In Facebook mode email and password come from the Facebook account, so their inputs are
        // hidden and the login button is shown instead.
        if (loginType == LoginType.FACEBOOK) {
            binding.fbLoginButton.setVisibility(View.VISIBLE);
            binding.profile.getEmailBlock().setVisibility(View.GONE);
            binding.profile.getPasswordBlock().setVisibility(View.GONE);
        }

        binding.profile.registerPickers(RegisterUserActivity.this);
        binding.profile.getHideAgeCHeckBox().setVisibility(View.GONE);

        binding.register.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitRegistration();
                    }
                }
        );

        final boolean loggedIn;
        if (loginType == LoginType.FACEBOOK) {
            // Requests the email permission so the later Graph request can return the email field
            // that Facebook sign-up depends on.
            binding.fbLoginButton.setPermissions(Arrays.asList("email"));
            accessToken = AccessToken.getCurrentAccessToken();
            // Only a present and unexpired token counts as logged in; an expired token falls
            // through to the info dialog.
            loggedIn =
                    accessToken != null && !accessToken.isExpired();
            callbackManager = CallbackManager.Factory.create();
            binding.fbLoginButton.registerCallback(
                    callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onCancel() {
                            // code for cancellation
                            Toast.makeText(getApplicationContext(), "Facebook login canceled", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(
                                FacebookException error) {
                            // code to handle error
                            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        // A successful login replaces the stored token and reloads the form from
                        // Graph with it.
                        @Override
                        public void onSuccess(
                                LoginResult loginResult) {
                            // save access token
                            accessToken = loginResult.getAccessToken();
                            loadFacebookUserDetails(accessToken);
                        }
                    }
            );
            if (loggedIn) {
                loadFacebookUserDetails(accessToken);
            } else {
                // Without a usable token the user is told to press the Facebook button; the OK
                // listener does nothing beyond the dialog's default dismissal.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Info))
                        .setMessage(getString(R.string.Please_use_the_facebook_button_to_retrieve_your_account_details))
                        .setPositiveButton(
                                getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {

                                    }
                                }
                        )
                        .show();
            }
        }

    }

    /**
     * Cancels any pending registration with interruption so its callback does not run against a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (registrationTask != null) {
            registrationTask.cancel(true);
        }
    }

    private void submitRegistration() {

        if (loginType == LoginType.FACEBOOK && accessToken == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_facebook_access_token), Toast.LENGTH_SHORT).show();
            return;
        }

        // Values are read into finals before validation so the anonymous callback and the request
        // constructor see a fixed snapshot of the form.
        final String userId = facebookUserId;
        final String token = accessToken != null ? accessToken.getToken() : null;
        final String email = binding.profile.getEmailView().getText().toString();
        final String email_ = loginType == LoginType.FACEBOOK ? this.facebookEmail : email;
        final String password = binding.profile.getPasswordView().getText().toString();

        Gender gender = binding.profile.getGenderSpinner().getSelectedGender();
        String firstName = binding.profile.getFirstNameView().getText().toString();
        firstName = firstName.trim();

        String lastName = binding.profile.getLastNameView().getText().toString();
        lastName = lastName.trim();

        int birthYear = binding.profile.getBirthYear(), birthMonth = binding.profile.getBirthMonth(), birthDay = binding.profile.getBirthDay();

        final String countryIsoId = ((Country) binding.profile.getCountrySpinner().getSelectedItem()).isoId;
        final String city = "";
        String cityText = binding.profile.getCityView().getText().toString();
        cityText = cityText.trim();

        final String profilePictureDataUrl = binding.profile.getProfilePictureView().getUploadImageViewPassive().getDataUrl();

        if (email_ == null || Objects.equals(email_, "")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_email), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!email_.contains("@") || StringListCodec.countOccurrences(email_, "@", true) > 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.Invalid_email_format), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!email_.contains(".")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Invalid_email_format), Toast.LENGTH_SHORT).show();
            return;
        }

        // The length check runs on the trimmed password, so "  abc  " counts as 3 characters and
        // is rejected.
        if (loginType == LoginType.EMAIL && password.trim().length() < 6) {
            Toast.makeText(getApplicationContext(), getString(R.string.Password_too_short), Toast.LENGTH_SHORT).show();
            return;
        }

        // A password such as "abcdef " passes the trimmed length check above but is still rejected
        // here for its space.
        if (loginType == LoginType.EMAIL && password.contains(" ")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Password_contains_a_space), Toast.LENGTH_SHORT).show();
            return;
        }

        if (gender == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_gender), Toast.LENGTH_SHORT).show();
            return;
        }

        if (firstName.length() < 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.First_name_too_schort), Toast.LENGTH_SHORT).show();
            return;
        }

        if (lastName.length() < 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.Last_name_too_short), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only null is checked here; the separate year, month and day values read earlier are what
        // the request actually receives.
        if (binding.profile.getBirthDate() == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_birth_date), Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancelling the previous task first keeps at most one registration in flight.
        if (registrationTask != null) {
            registrationTask.cancel(true);
        }
        registrationTask = executor.submit(
                new RegisterRequest(
                        getApplicationContext(),
                        loginType,
                        userId,
                        token,
                        email_,
                        password,
                        gender,
                        firstName,
                        lastName,
                        countryIsoId,
                        city,
                        birthYear,
                        birthMonth,
                        birthDay,
                        profilePictureDataUrl,
                        new BaseRequest.Callback<UserProfile>() {
                            // Dismisses the loading dialog on the error path and gives the request
                            // the application context to report the error with.
                            @Override
                            public Context getErrorContext(
                                    Response response) {

                                loadingDialog.dismiss();
                                return getApplicationContext();
                            }

                            @Override
                            public void onResult(
                                    UserProfile result,
                                    Response response) {

                                // The result carries a file path (see buildResultIntent). Only
                                // email sign-up saves the email and closes, after the user
                                // confirms the verification dialog. Facebook sign-up saves the
                                // session and closes at once, so MainActivity logs the user in.
                                loadingDialog.dismiss();
                                // The result is set before either branch, so it is in place
                                // whether the activity closes now or after the dialog.
                                setResult(Activity.RESULT_OK, RegisterUserContract.buildResultIntent(RegisterUserActivity.this, result));

                                if (loginType == LoginType.EMAIL) {
                                    GeneralPrefs.addSavedEmail(getApplicationContext(), result.email, false);

                                    new AlertDialog.Builder(RegisterUserActivity.this)
                                            .setTitle(R.string.Registartion_successful)
                                            .setMessage(getString(R.string.Verification_email_sent_to) + " " + result.email + " \n" + getString(R.string.If_you_cant_find_it_check_your_spam_folder))
                                            .setPositiveButton(
                                                    android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface,
                                                                int i) {
                                                            finish();
                                                        }
                                                    }
                                            )
                                            .setCancelable(false)
                                            .show();
                                } else if (new LoggedUser(result).save(getApplicationContext(), true)) {
                                    finish();
                                }
                            }
                        }
                )
        );

        // A new dialog is created for every submission, replacing whatever loadingDialog referred
        // to before.
        loadingDialog = new LoadingDialog(this, getString(R.string.Uploading));
        loadingDialog.show();
        // Cancelling the dialog, e.g. with the back button, also cancels the running registration.
        loadingDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialogInterface) {

                        if (registrationTask != null) {
                            registrationTask.cancel(true);
                        }
                    }
                }
        );
    }

    /**
     * Launches this activity for a given login type and converts its result back into a
     * UserProfile, or null when there is none.
     */
    public static class RegisterUserContract extends androidx.activity.result.contract.ActivityResultContract<LoginType, UserProfile> {

        @Override
        public Intent createIntent(
                Context context,
                LoginType input) {

            Intent intent = new Intent(context, RegisterUserActivity.class);
            intent.putExtra(KEY_LOGIN_TYPE, input.code);
            return intent;
        }

        /**
         * Returns null unless the activity ended with RESULT_OK, the intent carries a path and the
         * file holds parseable JSON; read or parse errors are logged and also yield null.
         */
        @Override
        public UserProfile parseResult(
                int resultCode,
                Intent intent) {

            UserProfile result = null;
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String filePath = intent.getStringExtra(KEY_FILE_PATH);
                if (filePath != null) {
                    File file = new File(filePath);
                    try {
                        String text = FileCleaner.readText(file);
                        if (text != null) {
                            result = new UserProfile(new JSONObject(text));
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Puts the absolute path of the profile's cache file into the intent; for a null result or
         * an IOException the intent has no path and parseResult returns null.
         */
        public static Intent buildResultIntent(Context context, UserProfile result) {

            Intent intent = new Intent();
            if (result != null) {
                try {
                    intent.putExtra(KEY_FILE_PATH, result.getCacheFile(context).getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return intent;
        }
    }
}

/*
 * Registers a new account from a Facebook login. The activity either reuses the current Facebook
 * access token or waits for the login button's callback, then runs a Graph API request for the
 * user's profile and copies the name, gender, birthday and picture into the form. The user can
 * then adjust gender, birth date, country and city, and the register button runs
 * submitRegistration, which checks the form and sends everything through ApiClient. The fields
 * facebookId, email and accessToken are shared state: the login and profile callbacks write them
 * and submission reads them, so submitting before a profile has loaded is rejected. When the
 * returned session is saved, the activity finishes with RESULT_OK.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import common.util.text.StringUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.dialogs.BirthDatePicker;
import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.data.ApiClient;
import eu.branevex.peakfinder.data.ImageDownloadTask;
import eu.branevex.peakfinder.data.UserSession;
import eu.branevex.peakfinder.layouts.CountrySpinner;
import eu.branevex.peakfinder.layouts.GenderSpinner;
import eu.branevex.peakfinder.layouts.UploadImageViewPassive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFacebookActivity extends AppCompatActivity {

    /**
     * Receives the login button's results, but only because onActivityResult forwards each
     * activity result to it.
     */
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private UploadImageViewPassive profilePicture;
    private GenderSpinner genderSpinner;
    private TextView firstNameView;
    private TextView lastNameView;
    private TextView birthDateView;
    private CountrySpinner countrySpinner;
    private EditText cityInput;
    private Button registerButton;

    private LoadingDialog progressDialog;
    /**
     * Stays empty until the profile request returns an id, and submitRegistration treats empty as
     * not logged in.
     */
    private String facebookId = "";
    /**
     * Taken from the current token in onCreate and replaced on each successful login;
     * submitRegistration does nothing but show a toast while it is null.
     */
    private AccessToken accessToken = null;
    /**
     * Filled from the Graph profile; if the field is absent it stays empty and blocks submission.
     */
    private String email = "";

    /**
     * Holds the latest registration request, so a repeated press can cancel one that has not
     * finished.
     */
    private ApiClient.ApiParams<UserProfile> registerTask = null;

    /**
     * Reads the date back from birthDateView's text, so that text is the only place the chosen
     * date is kept. If parsing fails, the exception is printed and the current time is returned,
     * which the age check in submitRegistration then rejects.
     */
    private Calendar getBirthDate() {
        Calendar selected = Calendar.getInstance();
        try {
            selected.setTime(MainActivity.DATE_FORMAT.parse(birthDateView.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return selected;
    }

    /**
     * Runs a Graph API "me" request with the given token and fills the form in its callback. Only
     * the fields named in the parameters bundle come back; location and hometown are requested but
     * not read here.
     */
    private void loadFacebookProfile(AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The fields are read only when response.g() returns null; otherwise its
                        // value is appended to the failure toast.
                        if (response.g() == null) {
                            String facebookFirstName = "";
                            String facebookLastName = "";

                            // A missing id, email, first name, last name or picture shows the
                            // failure toast and calls finish(). finish only schedules the close,
                            // so the remaining fields are still read and the views still updated.
                            try {
                                facebookId = object.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(RegisterFacebookActivity.this, getString(R.string.Failed_to_retrieve_user_details)+"\n"+response.g(), Toast.LENGTH_SHORT).show();
                                RegisterFacebookActivity.this.finish();
                            }

                            try {
                                email = object.getString("email");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(RegisterFacebookActivity.this, getString(R.string.Failed_to_retrieve_user_details)+"\n"+response.g(), Toast.LENGTH_SHORT).show();
                                RegisterFacebookActivity.this.finish();
                            }

                            try {
                                facebookFirstName = object.getString("first_name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(RegisterFacebookActivity.this, getString(R.string.Failed_to_retrieve_user_details)+"\n"+response.g(), Toast.LENGTH_SHORT).show();
                                RegisterFacebookActivity.this.finish();
                            }

                            try {
                                facebookLastName = object.getString("last_name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(RegisterFacebookActivity.this, getString(R.string.Failed_to_retrieve_user_details)+"\n"+response.g(), Toast.LENGTH_SHORT).show();
                                RegisterFacebookActivity.this.finish();
                            }

                            // Any value other than exactly "male" selects position 1, and a
                            // missing field leaves the spinner unchanged.
                            try {
                                if(Objects.equals(object.getString("gender"), "male")) {
                                    genderSpinner.setSelection(0);
                                } else {
                                    genderSpinner.setSelection(1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Converts the Graph birthday from month/day/year into the app's
                            // display format. For example, "01/31/1980" parses to 31 January 1980
                            // and is then shown through MainActivity.DATE_FORMAT. Any missing or
                            // unparsable value leaves the previously shown date in place.
                            try {
                                String birthday = object.getString("birthday"); // 01/31/1980 format
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(simpleDateFormat.parse(birthday));
                                birthDateView.setText(MainActivity.DATE_FORMAT.format(calendar.getTime()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The URL comes from picture.data.url at the width requested in the
                            // fields list. The image downloads in the background and lands in
                            // profilePicture, whose data URL is later sent with the registration.
                            try {
                                JSONObject pictureData = object.getJSONObject("picture").getJSONObject("data");
                                String pictureUrl = pictureData.getString("url");
                                new ImageDownloadTask(null, null, new ImageDownloadTask.DownloadCallback() {
                                    @Override
                                    public void onError(String error) {

                                    }

                                    @Override
                                    public void onDownloaded(Bitmap result) {
                                        profilePicture.setImageBitmap(result);
                                    }
                                }).execute(pictureUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(RegisterFacebookActivity.this, getString(R.string.Failed_to_retrieve_user_details)+"\n"+response.g(), Toast.LENGTH_SHORT).show();
                                RegisterFacebookActivity.this.finish();
                            }

                            // The names are set last, so a name that failed to load leaves its
                            // view holding an empty string.
                            firstNameView.setText(facebookFirstName);
                            lastNameView.setText(facebookLastName);
                        } else {
                            Toast.makeText(RegisterFacebookActivity.this, getString(R.string.Failed_to_retrieve_user_details)+"\n"+response.g(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,gender,birthday,location,hometown,email,picture.width(640)");
        request.setParameters(parameters);
        request.i();
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a toast: token, gender,
     * Facebook id, email presence, email shape, then age. Only when every check passes does it
     * show the loading dialog and start the request.
     */
    private void submitRegistration() {
        if(accessToken == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_facebook_access_token), Toast.LENGTH_SHORT).show();
            return;
        }

        String gender = genderSpinner.getSelectedGender().code;
        String firstName = firstNameView.getText().toString();
        String lastName = lastNameView.getText().toString();
        Calendar birthdate = getBirthDate();
        String country = ((Country) countrySpinner.getSelectedItem()).isoCode;
        String city = cityInput.getText().toString();

        if(!UserProfile.Companion.isValidGender(gender)){
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_gender), Toast.LENGTH_SHORT).show();
            return;
        }
        if(Objects.equals(facebookId, "")){
            Toast.makeText(getApplicationContext(), "Please log in with facebook", Toast.LENGTH_SHORT).show();
            return;
        }
        if(Objects.equals(email, "")){
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_email), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!email.contains("@") || StringUtils.countOccurrences(email, "@", true) > 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.Invalid_email_format), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!email.contains(".")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Invalid_email_format), Toast.LENGTH_SHORT).show();
            return;
        }

        // age in years, counted in 364-day years
        long currentTime = System.currentTimeMillis();
        // Worked example: a birth date 20×365 days ago gives 7300/364 ≈ 20.05 years, which is
        // accepted. The fallback of today from getBirthDate gives about 0 and is rejected.
        double diff = (double)(currentTime - getBirthDate().getTimeInMillis());
        double years = diff / ((1000L*60L*60L*24L*364L));
        if(years <= 5 || years > 125) {
            Toast.makeText(getApplicationContext(), getString(R.string.Please_select_your_birthdate), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is created before the request starts, so both callbacks can dismiss it.
        progressDialog = new LoadingDialog(this, getString(R.string.Uploading));
        progressDialog.show();

        // A still-pending or running request is cancelled before the field is replaced, so
        // repeated presses do not leave two registrations in flight.
        if (registerTask != null && registerTask.getStatus() != AsyncTask.Status.FINISHED) {
            registerTask.cancel(true);
        }
        // Sends the Facebook id, the value of accessToken.s(), the form values and the profile
        // picture as a data URL.
        registerTask = ApiClient.registerWithFacebook(
                getApplicationContext(),
                facebookId, accessToken.s(),
                email, gender, firstName, lastName,
                country, city, birthdate,
                profilePicture.getDataUrl(),
                new ApiClient.ApiParams.LoadCallback<UserProfile>() {
                    @Override
                    public void onSuccess(UserProfile result, ApiClient.ApiParams.ApiError error) {
                        // The returned profile becomes the stored session. Only if saving succeeds
                        // does the activity return RESULT_OK to its caller; otherwise it stays
                        // open so the user can retry.
                        progressDialog.dismiss();
                        UserSession session = new UserSession(result);
                        if(session.save(getApplicationContext(), true)) {
                            setResult(RESULT_OK);
                            RegisterFacebookActivity.this.finish();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.Internal_error_Please_try_again), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public Context onFailure(ApiClient.ApiParams.ApiError error) {
                        progressDialog.dismiss();
                        return getApplicationContext();
                    }
                });
        registerTask.execute();

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the login result never reaches the FacebookCallback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_facebook);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().s(true);
            getSupportActionBar().t(true);
        }

        loginButton = findViewById(R.id.fbLogin);
        // Requests the email permission, because submitRegistration refuses to continue without an
        // email.
        loginButton.setPermissions(Arrays.asList("email"));

        profilePicture = findViewById(R.id.profilePic);

        genderSpinner = findViewById(R.id.gender);
        firstNameView = findViewById(R.id.firstName);
        lastNameView = findViewById(R.id.lastName);
        birthDateView = findViewById(R.id.birthDate);
        countrySpinner = findViewById(R.id.country);
        cityInput = findViewById(R.id.city);
        registerButton = findViewById(R.id.register);

        // Preselects the country that matches the device locale's region code, e.g. "DE" for a
        // German locale.
        String country = Locale.getDefault().getCountry();
        countrySpinner.setSelectedCountry(country);

        // The birth date starts as today, which fails the age check until the Facebook profile or
        // the user sets a real date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendar.getTimeInMillis());
        birthDateView.setText(MainActivity.DATE_FORMAT.format(calendar.getTime()));

        birthDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at the date currently shown, and the picked date is written
                // back as text for getBirthDate to read. The month goes to Calendar.MONTH
                // unchanged, so the picker must report it zero-based.
                Calendar calendar = getBirthDate();
                new BirthDatePicker(RegisterFacebookActivity.this, new BirthDatePicker.OnDateSetListener() {
                    @Override
                    public void onDateSet(int day, int month, int year) {
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.set(Calendar.YEAR, year);
                        calendar1.set(Calendar.MONTH, month);
                        calendar1.set(Calendar.DAY_OF_MONTH, day);
                        birthDateView.setText(MainActivity.DATE_FORMAT.format(calendar1.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        // A token counts as logged in when it exists and v() returns false. In that case the
        // profile loads at once; otherwise a toast tells the user to use the login button.
        accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.v();
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The new token replaces the stored one before the profile request, so submission
                // uses it.
                accessToken = result.getAccessToken();
                loadFacebookProfile(accessToken);
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "Facebook login canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        if(isLoggedIn) {
            loadFacebookProfile(accessToken);
        } else {
            Toast.makeText(getApplicationContext(), "Please use the facebook login button", Toast.LENGTH_SHORT).show();
        }
    }
}

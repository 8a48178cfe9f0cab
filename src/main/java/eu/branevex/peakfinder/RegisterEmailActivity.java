/*
 * Shows an email sign-up form and submits it to the API. onCreate wires the fields, offers saved
 * emails for autocomplete, preselects the locale's country and sets the birth date to today.
 * Tapping the picture opens an image picker with request code 10, and onActivityResult scales the
 * chosen image and shows it in the remembered view. submitRegistration checks the inputs in a
 * fixed order, shows a loading dialog, replaces any unfinished request and sends the profile. On
 * success it records that a verification email was sent and shows a dialog whose OK button
 * finishes with RESULT_OK. onDestroy cancels the request.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import common.util.helpers.BitmapUtils;
import common.util.helpers.StringUtils;

import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.dialog.BirthDatePicker;
import eu.branevex.peakfinder.dialog.LoadingDialog;
import eu.branevex.peakfinder.util.ApiClient;
import eu.branevex.peakfinder.util.AppPrefs;
import eu.branevex.peakfinder.layouts.CountrySpinner;
import eu.branevex.peakfinder.layouts.GenderSpinner;
import eu.branevex.peakfinder.layouts.UploadImageView;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class RegisterEmailActivity extends AppCompatActivity {

    private Button registerButton;
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private UploadImageView profilePicView;
    private GenderSpinner genderSpinner;
    private EditText firstNameField;
    private EditText lastNameField;
    private TextView birthDateView;
    private CountrySpinner countrySpinner; //spinner with list of available countries for selection
    private EditText cityField;

    /**
     * Set by the picture click listener and read in onActivityResult to know where the picked
     * image goes.
     */
    private ImageView selectedImageView = null; //pointer to selected image view for picture upload
    /**
     * Tracked so a repeat submit can cancel an unfinished request, and onDestroy can cancel it
     * too.
     */
    private ApiClient.ApiParams<UserProfile> registerTask = null;
    private LoadingDialog progressDialog;

    //method that returns the birthdate as calendar object based on input field
    private Calendar getBirthDate()
    {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(MainActivity.dateFormat.parse(birthDateView.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }


    //method to submit new registrations
    private void submitRegistration()
    {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String gender = genderSpinner.getSelectedGender().code;
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        Calendar birthDate = getBirthDate();
        String countryCode = ((Country)countrySpinner.getSelectedItem()).code;
        String city = cityField.getText().toString().trim();

        //validate inputs
        if (!UserProfile.Gender.isValid(gender)) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_gender), Toast.LENGTH_SHORT).show();
            return;
        }
        if (Objects.equals(email, "")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_email), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (!email.contains("@") || StringUtils.countOccurrences(email, "@", true) > 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.Invalid_email_format), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (!email.contains(".")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Invalid_email_format), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (password.replaceAll(" ", "").length() < 6) {
            Toast.makeText(getApplicationContext(), getString(R.string.Password_too_short), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (password.contains(" ")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Password_contains_a_space), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (firstName.length() < 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.First_name_too_schort), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (lastName.length() < 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.Last_name_too_short), Toast.LENGTH_SHORT).show();
            return;
        }
        // Age is elapsed milliseconds divided by 364-day units; a birth date 3652 days ago gives
        // about 10.03. The default of today gives 0, and a future date gives a negative value, so
        // both are rejected.
        double age = (System.currentTimeMillis() - getBirthDate().getTimeInMillis()) / (1000d * 60 * 60 * 24 * 364);
        if (age <= 5 || age > 125) {
            Toast.makeText(getApplicationContext(), getString(R.string.Please_select_your_birthdate), Toast.LENGTH_SHORT).show();
            return;
        }

        //submit registration request
        progressDialog = new LoadingDialog(RegisterEmailActivity.this, getString(R.string.Uploading));
        progressDialog.show();

        if (registerTask != null && registerTask.getStatus() != AsyncTask.Status.FINISHED) {
            registerTask.cancel(true);
        }
        // Email and password are sent untrimmed, names and city trimmed, and the picture comes
        // from the profile view's passive image.
        registerTask = ApiClient.registerUser(getApplicationContext(), email, password, gender, firstName, lastName, countryCode, city, birthDate, profilePicView.passiveImage.getDataUrl(), new ApiClient.ApiParams.LoadCallback<UserProfile>() {
            @Override
            public Context onError(ApiClient.ApiParams.ApiError error) {
                progressDialog.dismiss();
                // Hands the application context back to ApiClient after closing the loading
                // dialog.
                return getApplicationContext();
            }

            @Override
            public void onLoaded(UserProfile result, ApiClient.ApiParams.ApiError error) {
                progressDialog.dismiss();

                // Records that a verification email went to this address before the dialog is
                // shown.
                AppPrefs.setEmailVerificationSent(getApplicationContext(), email, true);
                // Built with the activity rather than the application context because it shows a
                // dialog window.
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterEmailActivity.this);
                builder.s(R.string.Registartion_successful);
                builder.h(getString(R.string.Verification_email_sent_to) + " " + email + " \n" + getString(R.string.If_you_cant_find_it_check_your_spam_folder));
                builder.o(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //close the activity
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                builder.d(false);
                builder.v();
            }
        });
        registerTask.execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    //catch upload picture callbacks
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 10 matches the request started by the profile picture click listener.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (data != null) {
                //the image URI
                Uri selectedImage = data.getData();

                if (selectedImageView != null && selectedImage != null) {

                    //display the image selected
                    Bitmap img = null;
                    try {
                        img = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                        // The picked bitmap goes through BitmapUtils.resizeToMaxPixels with a
                        // 1000000-pixel cap before display.
                        img = BitmapUtils.resizeToMaxPixels(img, 1000000);
                        selectedImageView.setImageBitmap(img);
                    } catch (IOException e) {
                        // On a read failure the image view is left unchanged.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(android.os.Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_register_email);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //show an arrow on toolbar to go back
        if (getSupportActionBar() != null) {
            getSupportActionBar().s(true);
            getSupportActionBar().t(true);
        }

        //get references to the fields in the layout
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        profilePicView = findViewById(R.id.profilePic);
        genderSpinner = findViewById(R.id.gender);
        firstNameField = findViewById(R.id.firstName);
        lastNameField = findViewById(R.id.lastName);
        birthDateView = findViewById(R.id.birthDate);
        countrySpinner = findViewById(R.id.country);
        cityField = findViewById(R.id.city);
        registerButton = findViewById(R.id.register);

        //populate the autocomplete box with recent emails
        ArrayList<String> emails = AppPrefs.getSavedEmails(getApplicationContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(RegisterEmailActivity.this, R.layout.spinner_item, emails);
        emailField.setAdapter(adapter);

        //add a callback to the upload profile picture control to launch the intent
        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadImageView container = (UploadImageView) view;
                Intent cameraIntent = new Intent(Intent.ACTION_PICK);
                cameraIntent.setType("image/*");
                // Remembers which image view the picked picture should fill.
                selectedImageView = container.passiveImage;
                startActivityForResult(cameraIntent, 10);
            }
        });

        //pre-select the user's default country
        String country = Locale.getDefault().getCountry(); //ISO-3166-1 two-letter country code
        countrySpinner.setSelectedCountry(country);

        //set the current date as default for birthdate
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cal.getTimeInMillis());
        // Today is only a placeholder; submitRegistration rejects it through the age check until
        // the user picks a date.
        birthDateView.setText(MainActivity.dateFormat.format(cal.getTime()));

        //add callback to show a date dialog
        birthDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the date currently in the field, or at today if that text
                // cannot be parsed.
                Calendar cal = getBirthDate();
                BirthDatePicker datePickerDialog = new BirthDatePicker(RegisterEmailActivity.this, new BirthDatePicker.OnDateSetListener() {
                    @Override
                    public void onDateSet(int dayOfMonth, int month, int year) {
                        // Only the date fields are set, so the calendar keeps the current time of
                        // day. The zero-based month comes back in the same form Calendar.get
                        // supplied it.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        birthDateView.setText(MainActivity.dateFormat.format(calendar.getTime()));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        //add callback to the register button
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still running when the activity is destroyed.
        if (registerTask != null) {
            registerTask.cancel(true);
        }
    }

}

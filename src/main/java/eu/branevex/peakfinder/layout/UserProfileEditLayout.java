/*
 * Hosts the profile edit form by inflating UserProfileEditBinding into this frame and exposing its
 * widgets through getters, so the owner reads and fills the fields itself. Clicking either picture
 * starts an image picker, but only after registerPickers has created the launchers. A picked image
 * is loaded, scaled with BitmapUtils.scaleToArea and shown in its view. The birth date is kept in
 * three int fields plus a birthDateSet flag. The date popup and setBirthDate both write these,
 * getBirthDate turns them into a Calendar, and the birth date label shows the chosen date.
 */
package eu.branevex.peakfinder.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.location.BitmapUtils;

import com.sollanex.layout.InputBlock;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.UserProfileEditBinding;
import eu.branevex.peakfinder.dialogs.DatePickerPopup;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserProfileEditLayout extends FrameLayout {
	private UserProfileEditBinding binding;
	/**
	 * Stays false until a date is confirmed or setBirthDate runs. While it is false, getBirthDate
	 * returns null even though the three fields already hold the default date.
	 */
	private boolean birthDateSet;
	/**
	 * The month is 1-based (1 to 12). A day of 0 means that only the month and year are known.
	 */
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	/**
	 * Both launchers stay null until registerPickers runs, so clicks on the pictures do nothing
	 * before that.
	 */
	private ActivityResultLauncher<String> profilePictureLauncher;
	private ActivityResultLauncher<String> backgroundPictureLauncher;
	
	public UserProfileEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		birthDateSet = false;
		birthYear = 0;
		birthMonth = 0;
		birthDay = 0;
		this.initViews();
	}
		
	private void initViews() {
		binding = UserProfileEditBinding.inflate(LayoutInflater.from(this.getContext()));
		this.addView(binding.getRoot());
		
		// Update country spinner with the default country
		String countryIsoId = Locale.getDefault().getCountry();
		binding.country.setSelectedCountry(countryIsoId);

		binding.profilePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (profilePictureLauncher != null)
					profilePictureLauncher.launch("image/*");
			}
		});
		
		binding.backgroundPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (backgroundPictureLauncher != null)
					backgroundPictureLauncher.launch("image/*");
			}
		});
		
		// Set default birth date
		final Calendar calendar = Calendar.getInstance();
		// These values only seed the picker, at today's day and month 25 years back. The label
		// keeps the generic Birth_date text and birthDateSet stays false until the user confirms a
		// date. Adding 1 turns Calendar's 0-based month into the 1-based month stored here.
		birthYear = calendar.get(Calendar.YEAR) - 25;
		birthMonth = calendar.get(Calendar.MONTH) + 1;
		birthDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		binding.birthDate.setText(getContext().getString(R.string.Birth_date));
		binding.birthDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The popup opens at the last stored date, so after one pick it reopens on that
				// date rather than the default.
				DatePickerPopup datePicker = new DatePickerPopup(getContext(), new DatePickerPopup.DatePickerListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onDateSet(int year, int month, int dayOfMonth) {
						// The flag is set here and again inside setBirthDate, which also validates
						// and clamps the values before storing them.
						birthDateSet = true;
						UserProfileEditLayout.this.setBirthDate(year, month, dayOfMonth);
					}
				}, birthYear, birthMonth, birthDay);
				datePicker.show();
			}
		});

		// The membership text starts empty; the owner fills it through
		// getSummitMembershipTextView.
		binding.summitMembershipText.setText("");

		binding.accountPrivacy.loadProfileOptions();
		binding.eagleEyePrivacy.loadLocationOptions();
	}
	
	public InputBlock getAccountPrivacyBlock() {
		return binding.accountPrivacyBlock;
	}
	
	public PrivacySpinner getAccountPrivacySpinner() {
		return binding.accountPrivacy;
	}
	
	public InputBlock getBackgroundPictureBlock() {
		return binding.backgroundPictureBlock;
	}
	
	public UploadImageView getBackgroundPictureView() {
		return binding.backgroundPicture;
	}
	
	public Calendar getBirthDate() {
		if (birthDateSet == false)
			return null;
		
		// A stored day of 0 (a month-only date) becomes day 1 through Math.max, so the Calendar
		// points at a real day. The time-of-day fields keep the current time from getInstance.
		final Calendar calendar = Calendar.getInstance();
		// birthMonth is 1-based, Calendar months are 0-based
		calendar.set(birthYear, birthMonth - 1, Math.max(birthDay, 1));
		return calendar;
	}
	
	public int getBirthDay() {
		return birthDay;
	}

	public int getBirthMonth() {
		return birthMonth;
	}
	
	public int getBirthYear() {
		return birthYear;
	}
	
	public InputBlock getCityBlock() {
		return binding.cityBlock;
	}
	
	public EditText getCityView() {
		return binding.city;
	}
	
	public Button getClearEagleEyeButton() {
		return binding.clearEagleEye;
	}
	
	public CountrySpinner getCountrySpinner() {
		return binding.country;
	}
	
	public InputBlock getEagleEyePrivacyBlock() {
		return binding.eagleEyePrivacyBlock;
	}
	
	public PrivacySpinner getEagleEyePrivacySpinner() {
		return binding.eagleEyePrivacy;
	}
	
	public InputBlock getEmailBlock() {
		return binding.emailBlock;
	}
	
	public AutoCompleteTextView getEmailView() {
		return binding.email;
	}
	
	public EditText getFirstNameView() {
		return binding.firstName;
	}
	
	public GenderSpinner getGenderSpinner() {
		return binding.gender;
	}
	
	public CheckBox getHideAgeCHeckBox() {
		return binding.hideAge;
	}
	
	public EditText getLastNameView() {
		return binding.lastName;
	}
	
	public InputBlock getPasswordBlock() {
		return binding.passwordBlock;
	}
	
	public EditText getPasswordView() {
		return binding.password;
	}
	
	public UploadImageView getProfilePictureView() {
		return binding.profilePicture;
	}
	
	public InputBlock getSummitMembershipBlock() {
		return binding.summitMembershipBlock;
	}

	public Button getSummitMembershipBuyButton() {
		return binding.summitMembershipBuy;
	}

	public TextView getSummitMembershipTextView() {
		return binding.summitMembershipText;
	}

	public void registerPickers(Activity activity) {
		// The activity must be a ComponentActivity or the cast throws. The AndroidX result API
		// also requires registering before the activity is started, so this has to be called early
		// in the activity's life.
		profilePictureLauncher = ((ComponentActivity) activity).registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
			@Override
			public void onActivityResult(Uri uri) {
				// A null Uri means the picker closed without a choice, so the current picture
				// stays.
				if (uri == null) {
					return;
				}
				try {
					Bitmap originalImage = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
					// The profile picture is given a 1000000 limit and the background further down
					// gets 2250000. On an IOException the view keeps its previous image and a
					// short toast reports the error.
					originalImage = BitmapUtils.scaleToArea(originalImage, 1000000);
					binding.profilePicture.setImageBitmap(originalImage);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getContext(), getContext().getString(R.string.Error_processing_data), Toast.LENGTH_SHORT).show();
				}
			}
		});

		backgroundPictureLauncher = ((ComponentActivity) activity).registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
			@Override
			public void onActivityResult(Uri uri) {
				if (uri == null) {
					return;
				}
				try {
					Bitmap originalImage = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
					originalImage = BitmapUtils.scaleToArea(originalImage, 2250000);
					binding.backgroundPicture.setImageBitmap(originalImage);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getContext(), getContext().getString(R.string.Error_processing_data), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Validates and stores a birth date, then updates the label. The month is 1-based, and a day
	 * of 0 or less records a month-only date.
	 */
	public void setBirthDate(int year, int month, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		birthDateSet = true;
		
		// Check the date
		if (year < calendar.get(Calendar.YEAR) - 120
				|| year > calendar.get(Calendar.YEAR)) {
			year = calendar.get(Calendar.YEAR) - 25; // Default age
		}
		
		// Check month and day of month
		if (month < 1 || month > 12) {
			month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		}
		
		// Day 1 is set before the year and month, so a current day such as 31 cannot roll the
		// lenient Calendar into the next month before getActualMaximum reads the target month's
		// length.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		if (dayOfMonth < 0)
			dayOfMonth = 0;
		// Example: day 31 for month 2 in a non-leap year clamps to 28, and a negative day clamps
		// to 0.
		if (dayOfMonth > calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
			dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		birthYear = year;
		birthMonth = month;
		birthDay = dayOfMonth;
		
		calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		// Month-only dates render as "MMM yyyy", and day 15 is only a placeholder for formatting;
		// it is not stored. Full dates use the app-wide MainActivity.dateFormat.
		if (dayOfMonth <= 0) {
			calendar.set(Calendar.DAY_OF_MONTH, 15);
			binding.birthDate.setText((new SimpleDateFormat("MMM yyyy", Locale.getDefault()))
										.format(calendar.getTime()));
		}
		else {
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			binding.birthDate.setText(MainActivity.dateFormat.format(calendar.getTime()));
		}
	}
}

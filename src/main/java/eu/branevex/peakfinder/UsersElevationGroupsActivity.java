/*
 * Shows one user's ascended peaks grouped by kilometre of elevation, as a circular graph with one
 * segment per non-empty kilometre band and, below it, a list of peak names that narrows to the
 * band whose segment is selected. The user arrives either as JSON in a temporary file whose path
 * createIntent puts in the intent, or as an id fetched with GetUserRequest on the executor field.
 * Both routes end in showUser, which sorts the peaks, fills the header and graph, and builds the
 * list. The selection callbacks set selectedEntry and rebuild the list. onDestroy removes the
 * temporary file and cancels any pending fetch.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sollanex.layout.CircularStepsGraph;

import app.location.FileCleaner;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.binding.ActivityUsersElevationGroupsBinding;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage.TempFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class UsersElevationGroupsActivity extends PFActivity implements CircularStepsGraph.OnElementSelectedListener {

	private ActivityUsersElevationGroupsBinding binding;

	private int								userId = 0;

	private UserProfile 					user = new UserProfile();
	private File tempFile;
	/**
	 * Null means no segment is selected and every peak is listed; otherwise its tag, the kilometre
	 * index set in showUser, filters the list.
	 */
	private CircularStepsGraph.Entry selectedEntry = null;
	/**
	 * Pending user fetch, cancelled in onDestroy; it stays null when the user is read from a file.
	 */
	private Future<?> loadTask = null;

	/**
	 * Appends one single-line white label with 3dp padding for a peak; refreshGroupViews clears
	 * the container before calling this for each peak.
	 */
	private void addGroupView(Peak peak) {
		
		int padding = DisplayUtils.dpToPx(getApplicationContext(),3.0);
		
		TextView tv = new TextView(getApplicationContext());
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		tv.setLines(1);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setPadding(padding, padding, padding, padding);
		tv.setTextColor(getResources().getColor(R.color.white));
		
		tv.setText(peak.getDisplayName(getApplicationContext()));
		
		binding.peaksCont.addView(tv);
	}

	/**
	 * Only the file path travels in the intent, not the profile itself. If writing fails the trace
	 * is printed and the intent has no "filePath", so onCreate reaches its last branch, shows
	 * Missing_input_data and finishes.
	 */
	public static Intent createIntent(Context context, UserProfile user){
		Intent intent = new Intent(context, UsersElevationGroupsActivity.class);
		File file;
		try {
			file = TempFiles.writeTempText(context, user.toJson().toString(), ".json");
			intent.putExtra("filePath", file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return intent;
	}
	
	private void refreshGroupViews() {
		binding.peaksCont.removeAllViews();
		
		for (Peak peak: user.getSummary().peaks) {
			
			// A peak passes when nothing is selected, or when the selected entry's tag is an
			// Integer equal to the peak's kilometre; an entry whose tag is not an Integer lists no
			// peaks.
			if (selectedEntry == null || (selectedEntry.getTag() instanceof Integer && (int) selectedEntry.getTag() == peak.getElevationKm())) {
				addGroupView(peak);
			}
		}
	}
	
	private void showUser(final UserProfile userRec) {
		
		user = userRec;
		
		// Sorts highest first, in place, so the list built by refreshGroupViews runs from the
		// highest peak down; elevations are cut to int before subtracting, e.g. a at 1200.7 and b
		// at 3400.2 gives 3400 - 1200 = 2200, which puts b first.
		Collections.sort(userRec.getSummary().peaks, new Comparator<Peak>() {
			public int compare(Peak a, Peak b) {
				int cmp = (int) b.ele - (int)a.ele;
				return cmp;
			}
		});
		
		binding.profilePicture.setProfilePicture(userRec);

		binding.userName.setText(userRec.getFullName());

		binding.countryRow.setVisibility(View.VISIBLE);
		binding.countryFlag.setCountryFlag(userRec.countryIsoId);
		binding.countryName.setText(userRec.getCountryName());

		ArrayList<CircularStepsGraph.Entry> entries = new ArrayList<>();

		float offset;
        int elevation, cnt, altColor;
        CircularStepsGraph.Entry entry;

		// one graph segment per kilometre of elevation that has peaks
		for (int i = 0; i < userRec.getSummary().elevationGroupsAscended.length; i++) {
			
			elevation = i;
			cnt = userRec.getSummary().elevationGroupsAscended[i];
			// Segment fraction grows with the band index: i = 0 gives 0.1, i = 4 gives 0.55 and i
			// = 8 gives 1.0.
			offset = 0.1f + (0.9f * (float)i / 8f);
			
			if (cnt > 0) {

				// Colour is sampled at the middle of the band, e.g. i = 2 gives 2500 m.
				altColor = MainActivity.getAltitudeColor(this, (elevation * 1000) + 500);

				entry = new CircularStepsGraph.Entry(elevation + "k", cnt);
				entry.setColor(altColor);
				entry.setFraction(offset);
				// The tag is the value refreshGroupViews compares with getElevationKm.
				entry.setTag(elevation);
				
				entries.add(entry);
			}
		}

		binding.circularStepsGraph.setEntries(entries);
		
		refreshGroupViews();
		
	}

	@Override
	public void onSelectionAnimationStart(CircularStepsGraph.StepSegment segment) {
		
	}

	@Override
	public void onDeselectionAnimationStart() {
		
	}
	
	@Override
	public void onElementSelected(CircularStepsGraph.StepSegment segment) {
		
		selectedEntry = segment.getEntry();
		
		refreshGroupViews();
	}
	
	@Override
	public void onSelectionCleared() {
		selectedEntry = null;
		
		refreshGroupViews();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
        return true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		binding = ActivityUsersElevationGroupsBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		
		// Hidden until showUser has a country to show.
		binding.countryRow.setVisibility(View.GONE);
		
		binding.peaksCont.setGravity(Gravity.CENTER_HORIZONTAL);

		binding.profilePicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			}
		});

		binding.circularStepsGraph.setOnElementSelectedListener(this);
		
		// placeholder entries shown while the user is loading
		ArrayList<CircularStepsGraph.Entry> entries = new ArrayList<>();
		
		CircularStepsGraph.Entry entry;
		
		// Fixed sample segments drawn while loading; showUser replaces them with setEntries.
		entry = new CircularStepsGraph.Entry("0k", 3, 0f, MainActivity.getAltitudeColor(this, 500));
		entries.add(entry);
		
		entry = new CircularStepsGraph.Entry("1k", 5, 0f, MainActivity.getAltitudeColor(this, 1500));
		entries.add(entry);
		
		entry = new CircularStepsGraph.Entry("2k", 7, 0f, MainActivity.getAltitudeColor(this, 2500));
		entries.add(entry);
		
		entry = new CircularStepsGraph.Entry("3k", 2, 0f, MainActivity.getAltitudeColor(this, 3500));
		entries.add(entry);
		
		binding.circularStepsGraph.setEntries(entries);

		binding.userName.setText(getString(R.string.Loading) + "..");

		Intent intent = getIntent();

		if (intent.hasExtra("filePath")) {

			String filePath = intent.getStringExtra("filePath");

			if (filePath != null) {

				try {

                    tempFile = new File(filePath);

					String jsonString = FileCleaner.readText(tempFile);

					if (jsonString != null) {

						JSONObject json = new JSONObject(jsonString);

                        UserProfile user = new UserProfile(json);

                        // A profile that reports isUnsaved is treated as missing input and the
                        // screen closes.
                        if (user.isUnsaved()) {
                            Toast.makeText(getApplicationContext(),getString(R.string.Missing_input),Toast.LENGTH_SHORT).show();
                            finish();
                            return;
						}

						showUser(user);

						// Returning here skips the Missing_input toast below, which is reached
						// only when the path extra is null or the file yields no text.
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.Error_reading_data), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			}

			Toast.makeText(getApplicationContext(), getString(R.string.Missing_input), Toast.LENGTH_SHORT).show();
			finish();

		} else if (intent.hasExtra("userId")) {

			userId = intent.getIntExtra("userId", 0);

			UserOptions recordOptions = new UserOptions();
            // Asks for a 250x250 profile picture area and for the summary, which showUser reads.
            recordOptions.profilePictureArea = 250 * 250;
            recordOptions.backgroundPictureArea = -1;
            recordOptions.getSummary = true;
			
			loadTask = executor.submitWithResult(new GetUserRequest(
					getApplicationContext(), userId, recordOptions,
					new BaseRequest.Callback<UserProfile>() {

						@Override
						public void onResult(UserProfile result, Response response) {
							showUser(result);
						}

						@Override
						public Context getErrorContext(Response response) {
							// On a failed fetch the response message is shown and the screen
							// closes.
							Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
							finish();
							return null;
						}
					}));

		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The file is kept across a configuration change because the recreated activity reads the
        // same path from its intent.
        if (tempFile != null && !isChangingConfigurations()) tempFile.delete();
		if (loadTask != null) loadTask.cancel(true);
	}
}

/*
 * Shows one user as a row with avatar, country flag, full name and a short description, and opens
 * UserActivity for that user when the avatar is tapped. setUser copies the profile into the views
 * and keeps its userId for the click handler. In the layout editor, fixed placeholder content is
 * shown instead.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.binding.UserRowSimpleBinding;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.FileStorage.ProfilePicThumbnails.ThumbnailSaveTask;

public class UserRowSimple extends FrameLayout {
	private UserRowSimpleBinding binding;
	/**
	 * Stays 0 until setUser receives a non-null profile, so a tap before that opens UserActivity
	 * with id 0.
	 */
	private int userId;

	public UserRowSimple(Context context) {
		super(context);
		userId = 0;
		this.initViews();
	}

	public UserRowSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
		userId = 0;
		this.initViews();
	}
	
	public UserRowSimple(Context context, UserProfile user) {
		super(context);
		userId = 0;
		this.initViews();
		this.setUser(user);
	}

	private void initViews() {
		binding = UserRowSimpleBinding.inflate(LayoutInflater.from(this.getContext()));
		this.addView(binding.getRoot());

		if (this.isInEditMode()) {
			binding.profilePicture.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.my_profile_pic));
			binding.name.setText("Jan Novak");
			binding.description.setText("M33");
			binding.description.setVisibility(View.VISIBLE);
		} else {
			binding.name.setText("");
			binding.description.setText("");
			binding.description.setVisibility(View.GONE);
		}
		
		binding.profilePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), UserActivity.class);
				intent.putExtra("userId", userId);
				// The row's context may not be an Activity, and starting an activity from a
				// non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});
	}
	
	public TextView getDescriptionView() {
		return binding.description;
	}
	
	public TextView getNameView() {
		return binding.name;
	}
	
	public int getUserId() {
		return userId;
	}

	public void setUser(UserProfile user) {
		// A null profile leaves the row and its userId unchanged.
		if (user == null)
			return;
		
		userId = user.userId;
		// The picture is handed to ThumbnailSaveTask with a null callback, so nothing here waits
		// for or reacts to the save.
		ThumbnailSaveTask saveTask = new ThumbnailSaveTask(getContext(), user.userId, user.profilePicture, null); // No callbacks
		saveTask.execute();
		
		binding.profilePicture.setImageBitmap(user.profilePicture);
		
		Drawable countryFlag = MainActivity.loadFlagDrawable(getContext(), user.countryIsoId);
		binding.countryFlag.setImageDrawable(countryFlag);

		binding.name.setText(user.getFullName());
		binding.description.setVisibility(View.GONE);

		// Both branches start with the gender short label and add " · city" when the city is
		// non-empty. Only the second branch appends the age: label M with age 33 gives M33.
		String description;
		if (user.hideAge == true) {
			description = user.getGender().getShortLabel(this.getContext());
			if (user.city.length() > 0)
				description += " \u00b7 " + user.city;
		} else {
			description = user.getGender().getShortLabel(this.getContext()) + user.getAge();
			if (user.city.length() > 0)
				description += " \u00b7 " + user.city;
		}
		binding.description.setText(description);
	}
}

/*
 * Shows one user as a row of picture, country flag, name and a category line, and opens the user
 * screen for the bound id when the picture is tapped. setUser copies a profile into the child
 * views and stores the id that the click handler reads; until it runs, the id is 0. In the layout
 * editor the row fills itself with sample data instead.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.models.UserProfile;
import eu.branevex.peakfinder.helpers.tasks.images.ImageLoadTask;

/* A simple user row - image, name and flag. Opens user screen on click. */

public class UserRowSimple extends FrameLayout {
    public ProfilePictureImageView picture;
    public CircularImageView countryFlag;
    public TextView nameView, descriptionView;

    /**
     * Sent as the "userId" extra, and stays 0 when the row was built without a user.
     */
    private int userId = 0;

    public UserRowSimple(Context context) {
        super(context);
        setupViews();
    }

    public UserRowSimple(Context context, UserProfile user) {
        super(context);
        setupViews();
        setUser(user);
    }

    public UserRowSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        super.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View v = LayoutInflater.from(getContext()).inflate(R.layout.user_row_simple, this, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(v);

        picture = v.findViewById(R.id.ursPicture);
        countryFlag = v.findViewById(R.id.ursCountryFlag);
        nameView = v.findViewById(R.id.ursName);
        descriptionView = v.findViewById(R.id.ursDescription);

        // isInEditMode is true only in the layout preview, so the sample text never appears at run
        // time.
        if (isInEditMode()) {
            picture.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.my_profile_pic));
            nameView.setText("Jane Doe");
            descriptionView.setText("M33");
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            nameView.setText("");
            descriptionView.setText("");
            descriptionView.setVisibility(View.GONE);
        }

        picture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), UserActivity.class);
                i.putExtra("userId", userId);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and getContext() need not be one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
        });
    }

    public int getUserId() {
        return userId;
    }

    public void setUser(UserProfile user) {
        userId = user.id;

        // The view also gets the bitmap the profile already holds right away, on the next line.
        new ImageLoadTask(getContext(), user.id, user.picture.bitmap, null).execute();
        picture.setImageBitmap(user.picture.bitmap);

        Drawable flagDrawable = MainActivity .getCountryFlagDrawable(getContext(), user.countryCode);
        countryFlag.setImageDrawable(flagDrawable);

        nameView.setText(user.getDisplayName());

        // Hidden here and not shown again by this method, so the text built below is set while the
        // view stays GONE.
        descriptionView.setVisibility(View.GONE);
        String description;

        // Both branches take the category name, add the suffix unless omitDescriptionSuffix is
        // set, then add " · " and extraInfo when it is non-empty. For example, omitting the suffix
        // with a category named "Hiker" and extraInfo "Alps" gives "Hiker · Alps".
        if (user.omitDescriptionSuffix) {
            description = user.category.getName(getContext());

            if (user.extraInfo.length() > 0) {
                description += " · " + user.extraInfo;
            }

        } else {
            description = user.category.getName(getContext()) + user.getDescriptionSuffix();

            if (user.extraInfo.length() > 0) {
                description += " · " + user.extraInfo;
            }
        }

        descriptionView.setText(description);
    }
}

/*
 * Shows a user's picture in a circular view and remembers which user id it belongs to, with 0
 * meaning no user. Both image setters are overridden so that a null bitmap or drawable falls back
 * to the placeholder, which is also shown right after construction and on resetPicture.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.sollanex.layout.CircularImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.UserProfile;

public class ProfilePictureImageView extends CircularImageView {

    private int userId = 0;

    public ProfilePictureImageView(Context context) {
        super(context);

        init();
    }

    public ProfilePictureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPlaceholderPicture();
    }

    private void setPlaceholderPicture() {
        setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.no_user_150, null));
    }

    public void resetPicture() {
        userId = 0;
        setPlaceholderPicture();
    }

    /**
     * A null bitmap still records the user id while the placeholder is shown.
     */
    public void setUserBitmap(int userId, Bitmap bitmap) {
        this.userId = userId;
        setImageBitmap(bitmap);
    }

    public void setUserDrawable(int userId, Drawable drawable) {
        this.userId = userId;
        setImageDrawable(drawable);
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null)
            setPlaceholderPicture();
        else
            super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null)
            setPlaceholderPicture();
        else
            super.setImageDrawable(drawable);
    }

    /**
     * The profile must not be null; its id is taken even when its picture is null and the
     * placeholder appears.
     */
    public void setProfilePicture(UserProfile profile){
        userId = profile.userId;
        setImageBitmap(profile.profilePicture);
    }
}

/*
 * An image view for a profile picture that also records which user id it shows, with 0 meaning no
 * user. Both constructors, clearPicture and any null bitmap fall back to the no_user_150
 * placeholder drawable.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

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
        setDefaultDrawable();
    }

    private void setDefaultDrawable() {
        setImageDrawable(getResources().getDrawable(R.drawable.no_user_150));
    }

    public void clearPicture() {
        userId = 0;
        setDefaultDrawable();
    }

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

    /**
     * A null bitmap shows the placeholder but leaves userId as it was set, so setUserBitmap(5,
     * null) reports user 5 while showing the placeholder.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {

        if(bitmap == null){
            setImageDrawable(getResources().getDrawable(R.drawable.no_user_150));
        } else {
            super.setImageBitmap(bitmap);
        }
    }

    /**
     * Needs a non-null profile and profile.picture. The id is stored before the bitmap, so the
     * placeholder case still records the user.
     */
    public void setProfilePicture(UserProfile profile) {
        this.userId = profile.id;
        setImageBitmap(profile.picture.bitmap);
    }
}

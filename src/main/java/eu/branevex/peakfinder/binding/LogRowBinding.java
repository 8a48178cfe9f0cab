/*
 * Collects the eight child views of the log row under a LinearLayout root: the log name and body
 * texts, a status image, an objects container, and the user's name, description, country image and
 * profile picture. inflate creates the layout detached from its parent, adds it if asked, then
 * delegates to bind. bind checks each id in turn. It returns a fully populated holder, or throws
 * as soon as one lookup comes back empty.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollanex.layout.CircularImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;

public final class LogRowBinding {
    private final LinearLayout root;

    public final TextView logName;

    public final LinearLayout objects;

    public final ImageView status;

    public final TextView text;

    public final CircularImageView usersCountry;

    public final TextView usersDescription;

    public final TextView usersName;

    public final ProfilePictureImageView usersProfilePicture;

    private LogRowBinding(LinearLayout root, TextView logName, LinearLayout objects,
            ImageView status, TextView text, CircularImageView usersCountry,
            TextView usersDescription, TextView usersName,
            ProfilePictureImageView usersProfilePicture) {
        this.root = root;
        this.logName = logName;
        this.objects = objects;
        this.status = status;
        this.text = text;
        this.usersCountry = usersCountry;
        this.usersDescription = usersDescription;
        this.usersName = usersName;
        this.usersProfilePicture = usersProfilePicture;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static LogRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LogRowBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToRoot is fixed to false, so the view joins the parent only through the addView
        // below. The parent still supplies layout params, and a true flag with a null parent
        // throws at addView.
        View root = inflater.inflate(R.layout.log_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * findViewById searches rootView and its descendants. bind therefore also accepts a view
     * obtained elsewhere, as long as its ids match and its root is a LinearLayout.
     */
    public static LogRowBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        missingId: {
            id = R.id.logName;
            TextView logName = (TextView) rootView.findViewById(id);
            if (logName == null) {
                break missingId;
            }

            id = R.id.objects;
            LinearLayout objects = (LinearLayout) rootView.findViewById(id);
            if (objects == null) {
                break missingId;
            }

            id = R.id.status;
            ImageView status = (ImageView) rootView.findViewById(id);
            if (status == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = (TextView) rootView.findViewById(id);
            if (text == null) {
                break missingId;
            }

            id = R.id.usersCountry;
            // If a view has a matching id but a different class, the cast throws
            // ClassCastException rather than the NullPointerException below.
            CircularImageView usersCountry = (CircularImageView) rootView.findViewById(id);
            if (usersCountry == null) {
                break missingId;
            }

            id = R.id.usersDescription;
            TextView usersDescription = (TextView) rootView.findViewById(id);
            if (usersDescription == null) {
                break missingId;
            }

            id = R.id.usersName;
            TextView usersName = (TextView) rootView.findViewById(id);
            if (usersName == null) {
                break missingId;
            }

            // This id is checked last. If both this view and usersName are missing, the message
            // reports usersName.
            id = R.id.usersProfilePicture;
            ProfilePictureImageView usersProfilePicture = (ProfilePictureImageView) rootView.findViewById(
                    id);
            if (usersProfilePicture == null) {
                break missingId;
            }

            return new LogRowBinding((LinearLayout) rootView, logName, objects, status, text,
                    usersCountry, usersDescription, usersName, usersProfilePicture);
        }
        // id still holds the id whose lookup failed, because each step assigns it before
        // searching.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

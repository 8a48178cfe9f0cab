/*
 * Binds the activity_comments layout to typed references: a LinearLayout root plus eleven child
 * views. Both inflate overloads build the view tree and pass its root to bind, which can also be
 * used alone on a tree inflated elsewhere. bind looks each child up by id and throws, naming the
 * first id it cannot find. The private constructor runs only after every lookup has succeeded, and
 * all fields are final, so an instance always points into one complete view tree.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;
import eu.branevex.peakfinder.layout.ProgressOverlay;

/**
 * A view binding class for the activity_comments layout resource file.
 */
public final class ActivityCommentsBinding {
    /**
     * Kept private and exposed through getRoot; typed LinearLayout because bind casts the root it
     * receives to that class.
     */
    private final LinearLayout rootView;

    public final FrameLayout addComment;

    public final ImageView addCommentIco;

    public final EditText commentText;

    public final TextView description;

    public final ListView listView;

    public final ProfilePictureImageView profilePic;

    public final FrameLayout progress;

    public final ProgressOverlay progressOverlay;

    public final ProgressOverlay progressOverlayComments;

    public final TextView title;

    public final Toolbar toolbar;

    private ActivityCommentsBinding(@NonNull LinearLayout rootView,
        @NonNull FrameLayout addComment, @NonNull ImageView addCommentIco,
        @NonNull EditText commentText, @NonNull TextView description, @NonNull ListView listView,
        @NonNull ProfilePictureImageView profilePic, @NonNull FrameLayout progress,
        @NonNull ProgressOverlay progressOverlay,
        @NonNull ProgressOverlay progressOverlayComments, @NonNull TextView title,
        @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.addComment = addComment;
        this.addCommentIco = addCommentIco;
        this.commentText = commentText;
        this.description = description;
        this.listView = listView;
        this.profilePic = profilePic;
        this.progress = progress;
        this.progressOverlay = progressOverlay;
        this.progressOverlayComments = progressOverlayComments;
        this.title = title;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCommentsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root's layout_ attributes have no container to be turned into
        // layout parameters for, and the returned tree is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCommentsBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes inflate return the layout's own root rather than
        // parent, which is the view bind expects; parent, if given, is still used to build the
        // root's layout parameters.
        View root = inflater.inflate(R.layout.activity_comments, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCommentsBinding bind(@NonNull View rootView) {
        int id;
        // Every failed check breaks out of this labeled block and skips the constructor, so
        // control reaches the throw below only with id still holding the value that was not found.
        missingId: {
            // Checks run in this fixed order and stop at the first miss: if addComment is present
            // but addCommentIco is not, the exception names addCommentIco even when later views
            // are also absent.
            id = R.id.addComment;
            FrameLayout addComment = rootView.findViewById(id);
            if (addComment == null) {
                break missingId;
            }

            id = R.id.addCommentIco;
            ImageView addCommentIco = rootView.findViewById(id);
            if (addCommentIco == null) {
                break missingId;
            }

            id = R.id.commentText;
            EditText commentText = rootView.findViewById(id);
            if (commentText == null) {
                break missingId;
            }

            id = R.id.description;
            TextView description = rootView.findViewById(id);
            if (description == null) {
                break missingId;
            }

            id = R.id.listView;
            ListView listView = rootView.findViewById(id);
            if (listView == null) {
                break missingId;
            }

            id = R.id.profilePic;
            ProfilePictureImageView profilePic = rootView.findViewById(id);
            if (profilePic == null) {
                break missingId;
            }

            id = R.id.progress;
            FrameLayout progress = rootView.findViewById(id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.progressOverlay;
            ProgressOverlay progressOverlay = rootView.findViewById(id);
            if (progressOverlay == null) {
                break missingId;
            }

            id = R.id.progressOverlayComments;
            ProgressOverlay progressOverlayComments = rootView.findViewById(id);
            if (progressOverlayComments == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // The root must itself be a LinearLayout; a root of another class fails here with
            // ClassCastException instead of the missing-id message.
            return new ActivityCommentsBinding((LinearLayout) rootView, addComment, addCommentIco,
                    commentText, description, listView, profilePic, progress, progressOverlay,
                    progressOverlayComments, title, toolbar);
        }
        // getResourceName turns the int id into its package:type/entry name so the message is
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

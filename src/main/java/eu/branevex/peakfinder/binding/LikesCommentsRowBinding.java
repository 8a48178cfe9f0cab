/*
 * Finds and keeps the four child views of the likes-and-comments row under a LinearLayout root:
 * two TextViews and two LinearLayout containers. Inflation always goes through bind, so a holder
 * exists only once every child has been found. A missing id ends in an exception that names it.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;

public final class LikesCommentsRowBinding {
    private final LinearLayout root;

    public final TextView commentsText;

    public final LinearLayout likePicturesCont;

    public final LinearLayout likesCont;

    public final TextView likesText;

    private LikesCommentsRowBinding(LinearLayout root, TextView commentsText,
            LinearLayout likePicturesCont, LinearLayout likesCont, TextView likesText) {
        this.root = root;
        this.commentsText = commentsText;
        this.likePicturesCont = likePicturesCont;
        this.likesCont = likesCont;
        this.likesText = likesText;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static LikesCommentsRowBinding inflate(LayoutInflater inflater) {
        // With no parent, the row gets no layout params from a container and is not attached
        // anywhere, so the caller must add getRoot itself.
        return inflate(inflater, null, false);
    }

    public static LikesCommentsRowBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.likes_comments_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LikesCommentsRowBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // Ids are tried in the order commentsText, likePicturesCont, likesCont, likesText. If both
        // likesCont and likesText are absent, the message names likesCont.
        missingId: {
            id = R.id.commentsText;
            TextView commentsText = (TextView) rootView.findViewById(id);
            if (commentsText == null) {
                break missingId;
            }

            id = R.id.likePicturesCont;
            LinearLayout likePicturesCont = (LinearLayout) rootView.findViewById(id);
            if (likePicturesCont == null) {
                break missingId;
            }

            id = R.id.likesCont;
            LinearLayout likesCont = (LinearLayout) rootView.findViewById(id);
            if (likesCont == null) {
                break missingId;
            }

            id = R.id.likesText;
            TextView likesText = (TextView) rootView.findViewById(id);
            if (likesText == null) {
                break missingId;
            }

            return new LikesCommentsRowBinding((LinearLayout) rootView, commentsText,
                    likePicturesCont, likesCont, likesText);
        }
        // getResourceName returns the full package:id/name form of the last id tried, and that
        // form is appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

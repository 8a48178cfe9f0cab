/*
 * Shows a full comment with avatar, the author's country flag, name, relative date and text that
 * can be enlarged, inflated from comment_layout. setComment keeps the whole Comment for callers
 * and fills every view from it and its user.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollanex.layout.CircularImageView;
import com.sollanex.layout.EnlargeableTextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Comment;

public class CommentView extends FrameLayout {
    public Comment comment = null;
    public ProfilePictureImageView avatar;
    public CircularImageView flag;
    public TextView userName;
    public TextView date;
    public EnlargeableTextView text;

    public CommentView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.comment_layout, this, false);
        addView(v);
        avatar = v.findViewById(R.id.ocProfilePic);
        flag = v.findViewById(R.id.ocFLag);
        userName = v.findViewById(R.id.ocUserName);
        date = v.findViewById(R.id.ocDate);
        text = v.findViewById(R.id.ocText);

        // Placeholder text from the XML is cleared, and sample values appear only in the layout
        // editor.
        userName.setText("");
        date.setText("");
        text.setText("");
        if (isInEditMode()) {
            userName.setText("Jane Doe");
            date.setText("21.4.2018");
            text.setText(getContext().getString(R.string.lorem_ipsum));
        }
    }

    public void setComment(Comment comment) {
        this.comment = comment;
        avatar.setUserBitmap(comment.userId, comment.user.profilePicture);
        // The flag bitmap is looked up from the author's country ISO id.
        flag.setImageBitmap(MainActivity.loadFlagBitmap(getContext(), comment.user.countryIsoId));
        userName.setText(comment.user.getFullName());
        // The time is relative to the current system time at minute granularity and has a middle
        // dot in front.
        date.setText(" \u00B7 " + DateUtils.getRelativeTimeSpanString(comment.date.getTimeInMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        text.setText(comment.text);
    }
}

/*
 * Shows a compact comment row with avatar, author name, relative date and text, inflated from
 * comment_minimized with a click effect applied to the whole frame. setComment fills the views and
 * keeps only the comment id for callers.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.location.ViewHelper;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Comment;

import java.util.Calendar;

public class CommentMinimizedView extends FrameLayout {
    public ProfilePictureImageView avatar;
    public TextView userName;
    public TextView date;
    public TextView text;

    public long commentId = 0;

    public CommentMinimizedView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated without attaching, then added by hand, so the XML root's layout params are
        // resolved against this frame.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.comment_minimized, this, false);
        addView(v);
        ViewHelper.applyClickEffect(this);

        avatar = v.findViewById(R.id.profilePic);
        userName = v.findViewById(R.id.userName);
        date = v.findViewById(R.id.date);
        text = v.findViewById(R.id.text);

        // Clears any placeholder text from the layout; the date keeps its XML value until
        // setComment runs.
        userName.setText("");
        text.setText("");

        // Sample content is shown only in the layout editor's preview.
        if (isInEditMode()) {
            avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.my_profile_pic));
            userName.setText("Jane Doe");
            text.setText(getResources().getString(R.string.lorem_ipsum));
            date.setText("20.1.2018");
        }
    }

    public void setComment(Comment comment) {
        commentId = comment.id;
        // Requires comment.user to be non-null.
        avatar.setUserBitmap(comment.userId, comment.user.profilePicture);
        userName.setText(comment.user.getFullName());
        // Relative time at minute granularity with a middle dot in front; a comment posted three
        // minutes ago shows " · 3 minutes ago" in an English locale.
        String dateText = " \u00B7 " + DateUtils.getRelativeTimeSpanString(comment.date.getTimeInMillis(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS);
        date.setText(dateText);
        text.setText(comment.text);
    }
}

/*
 * Renders one log report as a list row: user picture, flag and name, a relative timestamp with any
 * error, a status icon, and a collapsible details area. The row is inflated once through a view
 * binding. setLog, or bind, then rewrites every field, so the same view can be reused for another
 * report. setDetailsVisible toggles the text and object views together, and isDetailsVisible reads
 * the text view's state as the state of both. Tapping the profile picture opens the user screen
 * through the shared static listener.
 */
package eu.branevex.peakfinder.manager.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.LogRowBinding;
import eu.branevex.peakfinder.layout.ObjectView;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;
import eu.branevex.peakfinder.manager.UserActivity;
import eu.branevex.peakfinder.model.PostEntry;
import eu.branevex.peakfinder.model.Report;
import eu.branevex.peakfinder.model.UserProfile;

import java.util.Calendar;

import org.json.JSONException;

public class LogEntryView extends FrameLayout {

    /**
     * One listener is shared by every row, and the user id travels in the tapped view's tag; views
     * whose tag is not an Integer are ignored.
     */
    public static View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int id = (int) v.getTag();

                v.getContext().startActivity(UserActivity.createIntent(v.getContext(), id));

            }
        }
    };

    private LogRowBinding b;

    private Report log;

    /**
     * Captured right after inflation, so a row that showed an error in red can return to its
     * normal colours when reused for a report without an error.
     */
    private ColorStateList defaultDescriptionColors;

    public LogEntryView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and then added, so the binding root becomes this frame's only
        // child.
        b = LogRowBinding.inflate(LayoutInflater.from(getContext()));
        defaultDescriptionColors = b.usersDescription.getTextColors();
        addView(b.getRoot());
    }

    public boolean isDetailsVisible() {
        return b.text.getVisibility() == View.VISIBLE;
    }

    /**
     * setLog clears logName, so the given name must be written after it, as here.
     */
    public void bind(Report log, String user) {
        setLog(log);
        b.logName.setText(user);
    }

    /**
     * The early returns skip work when the text view already has the wanted state; the objects
     * view is assumed to match it.
     */
    public void setDetailsVisible(boolean v) {
        if (v) {
            if (b.text.getVisibility() == View.VISIBLE) {
                return;
            }

            b.text.setVisibility(View.VISIBLE);
            b.objects.setVisibility(View.VISIBLE);
        } else {
            if (b.text.getVisibility() == View.GONE) {
                return;
            }

            b.text.setVisibility(View.GONE);
            b.objects.setVisibility(View.GONE);
        }
    }

    public Report getLog() {
        return log;
    }

    public ProfilePictureImageView getProfilePictureView() {
        return b.usersProfilePicture;
    }

    public void setLog(Report log) {
        this.log = log;

        // Cleared so that a reused row does not keep a previous name when setLog is called without
        // bind.
        b.logName.setText("");
        UserProfile user = log.getUser();
        // A report without a user shows a placeholder picture, no flag and the Unknown string.
        if (user == null) {
            b.usersProfilePicture.setUserDrawable(0, ResourcesCompat.getDrawable(getResources(), R.drawable.no_user_150, null));
            b.usersCountry.setImageDrawable(null);
            b.usersName.setText(getContext().getString(R.string.Unknown));
        } else {
            b.usersProfilePicture.setProfilePicture(log.getUser());
            b.usersCountry.setImageDrawable(MainActivity.loadFlagDrawable(getContext(), log.getUser().countryIsoId));
            b.usersName.setText(log.getUser().getFullName());
        }

        b.usersDescription.setVisibility(View.VISIBLE);
        b.usersDescription.setMaxLines(2);

        // Shows the report time relative to now at minute resolution, e.g. "5 minutes ago"; the
        // current time is the fallback passed to dateOrDefault.
        String text = String.valueOf(DateUtils.getRelativeTimeSpanString(log.dateOrDefault(Calendar.getInstance()).getTimeInMillis(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS));
        b.usersDescription.setText(text);
        b.usersDescription.setEllipsize(TextUtils.TruncateAt.END);

        // The error is appended to the time, e.g. "5 minutes ago: timeout". Both branches set the
        // colour and the status icon, so nothing carries over from a previously bound report.
        if (log.hasError()) {
            b.usersDescription.setText(b.usersDescription.getText().toString() + ": " + log.error);
            b.usersDescription.setTextColor(getResources().getColor(R.color.redDark));
            b.status.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_circle_status_error));
        } else {
            b.usersDescription.setTextColor(defaultDescriptionColors);
            b.status.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_circle_status_ok));
        }

        // The details text holds one "key: value" line per post entry, a blank gap, then each log
        // string on its own line; an element that cannot be read as a string is skipped.
        StringBuilder logs = new StringBuilder();
        for (PostEntry logEntry : log.getPosts()) {
            logs.append(logEntry.key).append(": ").append(logEntry.value).append("\n");
        }
        logs.append("\n\n");
        for (int i = 0; i < log.getLogs().length(); i++) {
            try {
                logs.append(log.getLogs().getString(i)).append("\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        b.text.setText(logs.toString());
        // The object views are cleared before new ones are added, so rebinding does not stack
        // views from the previous report.
        b.objects.removeAllViews();
        for (PostEntry object : log.getObjects()) {
            ObjectView objectView = new ObjectView(getContext());
            objectView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            objectView.setObject(object);
            b.objects.addView(objectView);
        }


        // Stores the user id as an Integer so that userClickListener's instanceof check passes.
        b.usersProfilePicture.setTag(Integer.valueOf(log.userId));
        b.usersProfilePicture.setOnClickListener(userClickListener);
    }
}

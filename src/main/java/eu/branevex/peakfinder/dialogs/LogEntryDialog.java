/*
 * Displays one log report read-only and offers to remove it on the server. The constructor builds
 * the whole view tree in code: a scrolling column with a header of user row and status icon, a
 * text block of posts and log lines, one ObjectView per object, and a red Remove button. Removing
 * shows a cancelable LoadingDialog, submits a RemoveLogEntryRequest through the executor and keeps
 * its Future so cancelling the progress can interrupt it. Title and message are set through super
 * because this class overrides setTitle, setOnCancelListener and getButton to do nothing or return
 * null.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ObjectView;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.PostEntry;
import eu.branevex.peakfinder.model.Report;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.network.request.RemoveLogEntryRequest;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.Calendar;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * Shows log entry data
 */

public class LogEntryDialog extends AlertDialog {
    /**
     * Created in buildViews, so it exists before the Remove button can call removeEntry.
     */
    private LoadingDialog progressDialog;
    public interface LogEntryListener {

    }

    private LogEntryListener listener;

    /**
     * Display log entry
     */
    private FrameLayout rootLayout;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private LinearLayout headerLayout;
    private UserRowSimple userRow;
    private ImageView statusIcon;
    private TextView logText;
    private LinearLayout itemsLayout;
    private LinearLayout actionsLayout;
    private Button removeButton;

    private final ExecutorWrapper api = ExecutorWrapper.newSingleThreadPool();
    /**
     * Set when the remove request is submitted and read by the progress dialog's cancel listener.
     */
    private Future<?> pendingRequest;
    private Report entry;

    public LogEntryDialog(Context context, Report entry, LogEntryListener listener) {
        super(context);
        this.entry = entry;
        this.listener = listener;
        buildViews();
    }

    /**
     * Remove current entry
     */
    private void removeEntry() {
        // Show processing
        progressDialog.showMessage(getContext().getString(R.string.Processing_request));
        progressDialog.setCancelable(true);
        // Registered before the request is submitted, so a cancel from then on reaches the Future;
        // cancel(true) also interrupts the request if it is already running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                // Null until submitWithResult returns and assigns it, so a cancel that early has
                // nothing to stop.
                if (pendingRequest != null) {
                    pendingRequest.cancel(true);
                }
            }
        });

        // API Call
        pendingRequest = api.submitWithResult(new RemoveLogEntryRequest(getContext(), entry.id, new BaseRequest.Callback<Integer>() {
                            @Override
                            public void onResult(Integer result, Response response) {
                                // Dismiss progress bar and close
                                progressDialog.dismiss();

                                // After success there is nothing left to show, so the progress,
                                // then this dialog itself, are dismissed with a toast in between.
                                Toast.makeText(getContext(), getContext().getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
                                LogEntryDialog.this.dismiss();
                            }

                            @Override
                            public Context getErrorContext(Response response) {
                                // On error only the progress dialog is closed; this dialog stays
                                // open so removal can be tried again, and its context is returned
                                // to the request.
                                progressDialog.dismiss();
                                return getContext();
                            }
                        }
                )
        );
    }

    private void buildViews() {
        progressDialog = new LoadingDialog(getContext());

        // Create layout
        rootLayout = new FrameLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.setView(rootLayout);

        scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootParams.setMargins(DisplayUtils.dpToPx(getContext(), 0), DisplayUtils.dpToPx(getContext(), 0), DisplayUtils.dpToPx(getContext(), 0), DisplayUtils.dpToPx(getContext(), 0));
        scrollView.setLayoutParams(rootParams);
        rootLayout.addView(scrollView);

        contentLayout = new LinearLayout(getContext());
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        // Header
        headerLayout = new LinearLayout(getContext());
        headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(headerLayout);

        userRow = new UserRowSimple(getContext());
        // Width 0 with weight 1 makes the user row take all the width the status icon leaves,
        // keeping the icon at the right end.
        userRow.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        headerLayout.addView(userRow);

        // Icon status
        int size = DisplayUtils.dpToPx(getContext(), 22);
        int margin = DisplayUtils.dpToPx(getContext(), 10);
        statusIcon = new ImageView(getContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
        iconParams.setMargins(margin, margin, margin, margin);
        statusIcon.setLayoutParams(iconParams);
        headerLayout.addView(statusIcon);

        logText = new TextView(getContext());
        LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        logParams.setMargins(DisplayUtils.dpToPx(getContext(), 15), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 15), DisplayUtils.dpToPx(getContext(), 10));
        logText.setLayoutParams(logParams);
        // Adds 5 dp between lines with multiplier 1, so spacing grows by a fixed amount rather
        // than in proportion.
        logText.setLineSpacing(DisplayUtils.dpToPx(getContext(), 5), 1);
        contentLayout.addView(logText);

        // Items
        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(itemsLayout);

        // Actions
        actionsLayout = new LinearLayout(getContext());
        actionsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionsLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        contentLayout.addView(actionsLayout);

        // Remove button
        ContextThemeWrapper rctw = new ContextThemeWrapper(getContext(), R.style.Button_Text_Red);
        // The theme wrapper gives the button the Button_Text_Red style, which a plain context
        // would not apply.
        removeButton = new Button(rctw);
        removeButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        removeButton.setText(getContext().getString(R.string.to_Remove));
        actionsLayout.addView(removeButton);

        removeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View p1) {
                removeEntry();
            }
        });

        // Must go through super: this class's own setTitle overrides do nothing.
        super.setTitle(getContext().getString(R.string.Log));
        // The message line shows the entry's name under the title.
        super.setMessage(entry.name);

        // Fill data
        userRow.setUser(entry.getUser());

        // Setting user time
        userRow.getDescriptionView().setVisibility(View.VISIBLE);
        userRow.getDescriptionView().setMaxLines(2);

        // Span from the entry date to now, with the current time given as the date fallback;
        // minute resolution means e.g. 90 seconds ago shows as 1 minute ago rather than in
        // seconds.
        String timeAgo = String.valueOf(DateUtils.getRelativeTimeSpanString(entry.dateOrDefault(Calendar.getInstance()).getTimeInMillis(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS));
        userRow.getDescriptionView().setText(timeAgo);
        userRow.getDescriptionView().setEllipsize(TextUtils.TruncateAt.END);

        // Error status
        if (entry.hasError()) {
            // Appends the error after the time as time: error and colors the whole line red; the
            // two-line limit with end ellipsis keeps a long error from growing the header.
            userRow.getDescriptionView().setText(userRow.getDescriptionView().getText().toString() + ": " + entry.error);
            userRow.getDescriptionView().setTextColor(getContext().getResources().getColor(R.color.redDark));

            statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_error, null));
        } else {
            statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
        }

        // Log data
        StringBuilder textContent = new StringBuilder();

        // Add posts
        for (PostEntry post : entry.getPosts()) {
            textContent.append(post.label).append(": ").append(post.value).append("\n");
        }
        // After the last post's own newline this adds two more, leaving two blank lines before the
        // log lines.
        textContent.append("\n\n");

        // Add log data
        for (int i=0; i < entry.getLogs().length(); i++) {
            // A log line that fails to read is printed as a stack trace and skipped, so the
            // remaining lines still show.
            try {
                textContent.append(entry.getLogs().getString(i)).append("\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        logText.setText(textContent.toString());

        // Fill items
        itemsLayout.removeAllViews();
        // itemsLayout is emptied just above, so each object ends up with exactly one ObjectView.
        for (PostEntry item : entry.getObjects()) {
            ObjectView view = new ObjectView(getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setObject(item);

            itemsLayout.addView(view);
        }
    }

    /**
     * Cancel listeners set from outside are ignored; the one in removeEntry is set on the progress
     * dialog, not on this one.
     */
    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {

    }

    /**
     * Titles set from outside are ignored; buildViews sets the title through super.
     */
    @Override
    public void setTitle(CharSequence text) {

    }

    @Override
    public void setTitle(int id) {

    }

    @Override
    public void show() {
        super.show();
        Button negative = super.getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Callers get null for every button; code inside this class would need super.getButton to
     * reach one.
     */
    @Override
    public Button getButton(int which) {
        return null;
    }
}

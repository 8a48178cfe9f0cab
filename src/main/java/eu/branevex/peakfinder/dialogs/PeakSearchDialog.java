/*
 * Runs a live search for peaks and users: every nonblank edit of the input, or a tap on the search
 * icon, submits a SearchRequest to a single-thread executor. Each new search cancels the previous
 * pending one and clears the result list, so only the latest query fills it. The callback hides
 * the progress bar, then appends a Peaks header with one PeakItemView per peak and a Users header
 * with one UserRowSimple per user. Tapping a row opens the peak or user screen using the id stored
 * in the row's tag. An optional location set through setLocation goes with each request, and
 * pending work is cancelled when the dialog leaves the window.
 */
package eu.branevex.peakfinder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.location.JsonListParser;
import app.location.ViewHelper;

import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.SearchRequest;
import eu.branevex.peakfinder.layout.PeakItemView;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeakSearchDialog extends androidx.appcompat.app.AlertDialog {

    private FrameLayout container;
    private EditText searchInput;
    private ImageView searchButton;
    private ProgressBar progressBar;
    private ScrollView resultsScroll;
    private LinearLayout resultsLayout;

    /**
     * Handle of the latest submitted request; replaced on each search and cancelled before the
     * next one or on detach.
     */
    private Future<?> pendingSearch;

    /**
     * Holds latitude then longitude, or null when no location was given; it is passed unchanged to
     * every search.
     */
    private double[] location = null;

    /**
     * One worker thread, so queued searches run one at a time in submit order.
     */
    private ExecutorWrapper taskRunner = ExecutorWrapper.newSingleThreadPool();

    private View.OnClickListener peakClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the peak id set when the row was built; the cast unboxes an Integer, so a
            // tag of any other type would throw here.
            int peakId = (int) v.getTag();

            getContext().startActivity(PeakActivity.newIntent(getContext(), peakId));
        }
    };

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Works like the peak rows, but the tag holds user.userId.
            int userId = (int) v.getTag();

            getContext().startActivity(UserActivity.createIntent(getContext(), userId));
        }
    };

    public PeakSearchDialog(@NonNull Context context) {
        super(context);

        buildLayout();
    }

    private void buildLayout() {
        container = new FrameLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the dialog at least 300 dp tall even when the result list is empty or has just
        // been cleared.
        container.setMinimumHeight(DisplayUtils.dpToPx(getContext(), 300));

        setView(container);

        View content = LayoutInflater.from(getContext()).inflate(R.layout.search_dialog, container, false);

        container.addView(content);

        searchInput = (EditText) content.findViewById(R.id.input);
        searchButton = (ImageView) content.findViewById(R.id.search);
        progressBar = (ProgressBar) content.findViewById(R.id.loading);
        resultsScroll = (ScrollView) content.findViewById(R.id.scrollView);
        resultsLayout = (LinearLayout) content.findViewById(R.id.cont);

        // Set up event listeners
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only edits, including clearing the field, start no search and leave
                // the last results on screen.
                if (editable.toString().trim().length() > 0) {
                    performSearch();
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does not check for blank text, so an empty query is sent as an empty
                // string.
                performSearch();
            }
        });

        // The positive slot is labelled Cancel; its empty handler relies on the default dismissal
        // after a button tap.
        super.setButton(Dialog.BUTTON_POSITIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // cancel(true) also interrupts the worker if the request is running; a request that has
        // already finished is unaffected.
        if (pendingSearch != null) {
            pendingSearch.cancel(true);
        }
    }

    public void performSearch() {
        String text = searchInput.getText().toString().trim();

        // A cancelled request that has not started never runs, and one that is running is
        // interrupted.
        if (pendingSearch != null) {
            pendingSearch.cancel(true);
        }

        // Rows are cleared at submit time, not when the result arrives, so the list stays empty
        // while the request is loading.
        resultsLayout.removeAllViews();

        final PictureSettings previewPictureSettings = new PictureSettings(true);

        UserOptions uo = new UserOptions(4900, -1, false);

        // The request receives the trimmed text, the stored location (null if none was set), the
        // preview picture settings and user options, and reports back through the callback below.
        pendingSearch = taskRunner.submitWithResult(new SearchRequest(getContext(), text, 12, 7, location, previewPictureSettings, uo, new BaseRequest.Callback<JSONObject>() {
            @Override
            public android.content.Context getErrorContext(Response serverResponse) {
                // On error this only hides the spinner and returns the dialog's context to the
                // request; the list stays empty.
                progressBar.setVisibility(View.GONE);

                return getContext();
            }

            @Override
            public void onResult(JSONObject result, Response serverResponse) {
                progressBar.setVisibility(View.GONE);

                try {
                    // Both arrays are read before any view is added, so a missing key makes
                    // getJSONArray throw and leads to the error toast with the list still empty.
                    JSONArray peaksJson = result.getJSONArray("peaks");
                    JSONArray usersJson = result.getJSONArray("users");

                    ArrayList<Peak> peaks = JsonListParser.toList(peaksJson, Peak.class);
                    ArrayList<UserProfile> users = UserProfile.fromJsonArray(usersJson);

                    // The header is added even when the peak list is empty, so both section titles
                    // appear after every successful parse.
                    FrameLayout peaksHeader = new FrameLayout(getContext());
                    peaksHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    peaksHeader.setBackgroundColor(getContext().getResources().getColor(R.color.backgroundDkr));

                    resultsLayout.addView(peaksHeader);

                    TextView header = new TextView(getContext());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10));
                    header.setLayoutParams(lp);
                    header.setText(getContext().getString(R.string.Peaks));
                    peaksHeader.addView(header);

                    for (Peak peak : peaks) {
                        FrameLayout itemView = new PeakItemView(getContext(), peak, true);
                        ViewHelper.applyClickEffect(itemView);

                        // The peak id is boxed into the tag and read back in peakClickListener.
                        itemView.setTag(peak.id);
                        itemView.setOnClickListener(peakClickListener);

                        resultsLayout.addView(itemView);
                    }

                    FrameLayout usersHeader = new FrameLayout(getContext());
                    usersHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    usersHeader.setBackgroundColor(getContext().getResources().getColor(R.color.backgroundDkr));

                    resultsLayout.addView(usersHeader);

                    header = new TextView(getContext());
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10));
                    header.setLayoutParams(lp);
                    header.setText(getContext().getString(R.string.Users));
                    usersHeader.addView(header);

                    for (UserProfile user : users) {
                        FrameLayout itemView = new UserRowSimple(getContext(), user);
                        ViewHelper.applyClickEffect(itemView);

                        itemView.setTag(user.userId);
                        itemView.setOnClickListener(userClickListener);

                        resultsLayout.addView(itemView);

                        // A 1 px gray divider (raw pixels, not dp) follows every user row,
                        // including the last one; peak rows get none.
                        View line = new View(getContext());
                        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        line.setBackgroundColor(getContext().getResources().getColor(R.color.gray));

                        resultsLayout.addView(line);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(getContext(), getContext().getString(R.string.Error_processing_received_data), Toast.LENGTH_SHORT).show();
                }
            }
        }));

        // Shown after submitting; either callback hides it again.
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setLocation(Location location) {
        // A null location is ignored and any earlier one is kept, so once set, the location cannot
        // be cleared through this method.
        if (location != null) {
            this.location = new double[] {location.getLatitude(), location.getLongitude()};
        }
    }
}

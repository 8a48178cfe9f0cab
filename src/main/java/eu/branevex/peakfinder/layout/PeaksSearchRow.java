/*
 * Provides a search field for peaks that delivers results page by page to a SearchListener.
 * Editing the text clears the listener's results, resets the offset and searches unless that is
 * turned off; tapping the search container searches with the current offset. With no network,
 * getPeaks filters the locally stored peaks and hands over a page at once. Otherwise it submits a
 * PeakSearchRequest to a single-thread executor, and the callback delivers the page later.
 * searchActive records that offline mode is in use; switching modes resets the offset and calls
 * onModeChanged, and a connectivity receiver registered while attached repeats the search when the
 * network returns.
 */
package eu.branevex.peakfinder.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.PeakSearchRequest;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

public class PeaksSearchRow extends FrameLayout {

    public EditText searchEdit;
    private ProgressBar progressBar;
    public FrameLayout searchContainer;
    public ImageView searchIcon;

    private boolean darkTheme = false;
    /**
     * Latitude and longitude sent with online searches, or null for none.
     */
    private double[] location = null;
    /**
     * Peak ids passed to the online request together with excludeSearchResult.
     */
    private ArrayList<Integer> includeIds = new ArrayList<>();
    private boolean excludeSearchResult = false;

    private boolean firstSearch = true;
    /**
     * True while local results are being served; used to detect a mode switch in either direction.
     */
    private boolean searchActive = false;
    /**
     * Set on each search to record whether the mode just switched, which makes paging restart at
     * 0.
     */
    private boolean resetOffset = false;

    /**
     * Index of the first result of the next page; the listener or setOffset moves it forward
     * between pages.
     */
    private int offset = 0;
    private int limit = 25;

    private boolean getPeaksOnTextChange = true;

    private SearchListener interactionListener;

    /**
     * One worker thread runs online requests one at a time; searchTask holds the last one
     * submitted so it can be cancelled.
     */
    private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private Future<?> searchTask = null;

    public PeaksSearchRow(Context context) {
        super(context);
        init();
    }

    public PeaksSearchRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.peaks_search_row, this, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(view);

        searchEdit = view.findViewById(R.id.searchedText);
        progressBar = view.findViewById(R.id.progressBar);
        searchContainer = view.findViewById(R.id.searchCont);
        searchIcon = view.findViewById(R.id.search);


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit starts from an empty list and the first page, even when automatic search
            // is off, so a later tap does not append to old results.
            @Override
            public void afterTextChanged(Editable s) {
                if (interactionListener != null) {
                    interactionListener.clearResults();
                }
                offset = 0;
                if (getPeaksOnTextChange) {
                    getPeaks();
                }
            }
        });

        // A tap searches with the offset left as it is, which lets a listener that advanced it
        // load the next page.
        searchContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getPeaks();
            }
        });
    }


    private void getPeaks() {

        // The trimmed text is the search term; an empty string means no name filter.
        final String searchText = searchEdit.getText().toString().trim();

        // Without network the search runs over the locally stored peaks
        if (!MainActivity.isNetworkAvailable(getContext())) {
            // A pending online search is dropped, so its results can't follow the offline ones.
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            progressBar.setVisibility(GONE);

            // Entering offline mode from online restarts paging; later offline searches keep the
            // current offset.
            if (!searchActive) {
                searchActive = true;
                resetOffset = true;
                if (interactionListener != null) {
                    interactionListener.onModeChanged(true);
                }
            } else {
                resetOffset = false;
            }


            if (firstSearch) {
                firstSearch = false;
            }

            if (resetOffset) {
                offset = 0;
            }

            // All local peaks are loaded again on each offline search.
            ArrayList<Peak> peaks = new eu.branevex.peakfinder.session.FileStorage.OfflineMapData(getContext(), true, false).getPeakItems(true, true);

            // Without text the list is ordered highest first on elevations cut to whole metres:
            // for 1800.9 and 2500.2 the comparator returns 2500 - 1800 = 700, so the 2500 m peak
            // comes first. With text, only names containing it, ignoring case, remain, in stored
            // order.
            if (searchText.length() == 0) {
                Collections.sort(peaks, new Comparator<Peak>() {
                    @Override
                    public int compare(Peak lhs, Peak rhs) {
                        return (int) rhs.ele - (int) lhs.ele;
                    }
                });
            } else {
                // Stepping i back after a removal keeps the element that moved into slot i from
                // being skipped.
                for (int i = 0; i < peaks.size(); i++) {
                    if (!peaks.get(i).name.toLowerCase().trim().contains(searchText.toLowerCase().trim())) {
                        peaks.remove(i);
                        i--;
                    }
                }
            }

            ArrayList<Peak> retPeaks = new ArrayList<>();

            // Copies one page: with offset 25, limit 25 and 60 matches it takes indices 25 to 49.
            // An offset past the end gives an empty page, which is still delivered.
            for (int i = offset; i < peaks.size() && i < (offset + limit); i++) {
                retPeaks.add(peaks.get(i));
            }

            if (interactionListener != null) {
                interactionListener.addResults(retPeaks);
            }

            return;
        } else {
            // Going back online after offline results restarts paging and tells the listener.
            if (searchActive) {
                searchActive = false;
                resetOffset = true;
                if (interactionListener != null) {
                    interactionListener.onModeChanged(false);
                }
            } else {
                resetOffset = false;
            }
        }


        if (firstSearch) {
            firstSearch = false;
        }

        progressBar.setVisibility(VISIBLE);

        // A newer search cancels the previous request, interrupting it if it is running.
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        if (resetOffset) {
            offset = 0;
        }

        // Both outcomes hide the progress bar. An error passes the response message to the
        // listener and returns null; results are wrapped in a mutable list before delivery.
        BaseRequest.Callback<Peak[]> callback = new BaseRequest.Callback<Peak[]>() {
            @Override
            public Context getErrorContext(Response result) {
                progressBar.setVisibility(GONE);

                if (interactionListener != null) {
                    interactionListener.showError(result.message);
                }

                return null;
            }

            @Override
            public void onResult(Peak[] result, Response resultStatus) {
                progressBar.setVisibility(GONE);

                ArrayList<Peak> peaks = new ArrayList<>(Arrays.asList(result));
                if (interactionListener != null) {
                    interactionListener.addResults(peaks);
                }
            }
        };

        // The request takes the offset and limit as they are at submission time.
        final PictureSettings pictureSettings = new PictureSettings(
                true);
        searchTask = executor.submitWithResult(new PeakSearchRequest(
                getContext(), searchText, location, includeIds, excludeSearchResult, offset, limit, pictureSettings, callback));
    }

    /**
     * Returns the live list held by the row, not a copy.
     */
    public ArrayList<Integer> getIncludeIds() {
        return includeIds;
    }

    public SearchListener getInteractionListener() {
        return interactionListener;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Replaces the stored location with a new two-element array, latitude first.
     */
    public void setCoordinates(double lat, double lon) {
        location = new double[]{lat, lon};
    }

    // Repeats the search online once the network is back while offline results are shown
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A performed click runs the same search as a user tap, so the mode switch replaces
            // the offline results with an online request.
            if (MainActivity.isNetworkAvailable(getContext()) && searchActive) {
                searchContainer.performClick();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Listens for both general connectivity and Wi-Fi state broadcasts.
        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getContext().registerReceiver(connectivityReceiver, f);
    }

    /**
     * Stops the pending request and unregisters the receiver; a failure to unregister, as when it
     * was never registered, is only logged.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (searchTask != null) {
            searchTask.cancel(true);
        }

        try {
            getContext().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        if (darkTheme) {
            searchEdit.setTextColor(getResources().getColor(R.color.white));
            searchEdit.setHintTextColor(getResources().getColor(R.color.whiteDimmed));

            app.location.ViewHelper.setProgressColor(progressBar, 0xFFFFFFFF);
            searchIcon.setColorFilter(0xFFFFFFFF);
        } else {
            // The light style takes the default hint colour from a throwaway EditText so that it
            // matches the platform default.
            EditText testEdit = new EditText(getContext());
            searchEdit.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            searchEdit.setHintTextColor(testEdit.getCurrentHintTextColor());

            MainActivity.resetProgressTint(progressBar);
            searchIcon.setColorFilter(null);
        }
    }

    public void setExcludeSearchResult(boolean excludeSearchResult) {
        this.excludeSearchResult = excludeSearchResult;
    }

    public void setGetPeaksOnTextChange(boolean getPeaksOnTextChange) {
        this.getPeaksOnTextChange = getPeaksOnTextChange;
    }

    /**
     * Keeps the caller's list itself, so later changes to it reach the next request.
     */
    public void setIncludeIds(ArrayList<Integer> includeIds) {
        this.includeIds = includeIds;
    }

    public void setInteractionListener(SearchListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * A null location clears the stored coordinates, so requests are sent without a position.
     */
    public void setLocation(Location location) {
        if (location != null) {
            setCoordinates(location.getLatitude(), location.getLongitude());
        } else {
            this.location = null;
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * addResults receives one page at a time; clearResults is called on every text edit before any
     * new page; onModeChanged gets true when switching to local results and false when switching
     * back.
     */
    public interface SearchListener {
        void addResults(ArrayList<Peak> peaks);

        void showError(String error);

        void onModeChanged(boolean offlineMode);

        void clearResults();
    }
}

/*
 * Runs peak searches from a text field, against the online API or, with no network, against
 * locally saved peaks, and reports the outcome through a SearchInteractionListener. Each text edit
 * resets the paging offset to zero and then searches, unless that is switched off. A click on the
 * search container searches again from the current offset, so a listener can page by raising the
 * offset between calls. getPeaks keeps an offline flag, tells the listener only when it flips, and
 * resets the offset on that switch. A connectivity receiver, registered while attached, repeats
 * the search when the network returns during offline mode, and detaching cancels any pending
 * online request.
 */
package eu.branevex.peakfinder.layouts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import eu.branevex.peakfinder.model.NearbyPeak;
import eu.branevex.peakfinder.util.ApiClient;
import eu.branevex.peakfinder.util.ApiClient.ApiParams;
import eu.branevex.peakfinder.util.ApiClient.LoadParams;
import eu.branevex.peakfinder.util.storage.PeakSaver;
import common.ui.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * A powerful wrapper to a simple EditText to display a smooth search area widget
 */
public class PeaksSearchRow extends FrameLayout
{
    /**
     * Null until setCoordinates or setLocation is called; passed unchanged to the online search
     * and not used offline.
     */
    private double[] coordinates = null;
    /**
     * setIncludeIds keeps the caller's list itself and getIncludeIds returns that same list, so
     * edits made on either side affect later online searches.
     */
    private ArrayList<Integer> includeIds = new ArrayList<>();
    private boolean excludeSearchResult = false;
    private boolean initialSearch = true;
    /**
     * offlineMode records which source served the last search; resetOffset is recomputed on each
     * search as whether that source just changed.
     */
    private boolean offlineMode = false, resetOffset = false;
    /**
     * offset is the index of the first result to request and limit is the page size; both apply to
     * online and offline searches.
     */
    private int offset = 0, limit = 25;
    private boolean getPeaksOnTextChange = true;
    private SearchInteractionListener interactionListener;

    /**
     * The pending online request; it is cancelled before a new one starts, when a search finds no
     * network, and on detach.
     */
    private ApiParams<NearbyPeak[]> currentTask = null;


    public EditText searchText;
    private ProgressBar searchProgress;
    public FrameLayout searchContainer;
    public ImageView searchIcon;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Refresh on reconnection
            if (MainActivity.isNetworkAvailable(getContext()) && offlineMode)
                searchContainer.performClick();
        }
    };

    public PeaksSearchRow(Context context)
    {
        super(context);
        init();
    }

    public PeaksSearchRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View customView = inflater.inflate(R.layout.peaks_search_row, this, false);
        customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(customView);

        searchText = customView.findViewById(R.id.searchedText);
        searchProgress = customView.findViewById(R.id.progressBar);
        searchContainer = customView.findViewById(R.id.searchCont);
        searchIcon = customView.findViewById(R.id.search);

        searchText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Called on every edit, not only when the field becomes empty, so a listener can
                // drop earlier results before new ones arrive.
                if (interactionListener != null)
                    interactionListener.onTextCleared();

                // A changed query always starts again from the first page.
                offset = 0;
                if(getPeaksOnTextChange)
                    getPeaks();
            }
        });
        searchContainer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getPeaks();
            }
        });
    }

    private void getPeaks()
    {
        String searchedText = searchText.getText().toString().trim();

        // Network availability is checked on every call, so each search chooses its source afresh.
        if (!MainActivity.isNetworkAvailable(getContext()))
        {
            // cancel unwanted online results
            if (currentTask != null)
                currentTask.cancel(true);
            searchProgress.setVisibility(GONE);

            // The listener hears about the switch only when moving into offline mode; repeated
            // offline searches keep the current offset.
            if (!offlineMode)
            {
                offlineMode = true;
                resetOffset = true;
                if (interactionListener != null)
                    interactionListener.onSearchStateChanged(true);
            }
            else
                resetOffset = false;

            if (initialSearch)
            {
                initialSearch = false;
            }

            //list containing offline results to show
            ArrayList<NearbyPeak> results = new ArrayList<>();

            if (resetOffset)
                offset = 0;

            PeakSaver saver = new PeakSaver(getContext(), true, false);
            // All saved peaks are loaded on every offline search, then sorted or filtered in
            // place.
            ArrayList<NearbyPeak> offlinePeaks = saver.loadPeaks(true, true);

            //if search empty add peaks sorted from heighest to lowests kept in db
            if (searchedText.length() == 0)
            {
                //sort offline results from highest to lowest
                Collections.sort(offlinePeaks, new Comparator<NearbyPeak>()
                {
                    @Override
                    public int compare(NearbyPeak p1, NearbyPeak p2)
                    {
                        // Sorts descending by elevation truncated to int, so 3100.8 and 3100.2
                        // compare as equal.
                        return (int) p2.elevation - (int) p1.elevation;
                    }
                });
            }
            else
            {
                for (int i = 0; i < offlinePeaks.size(); i++)
                {
                    // Both the query and the name are lowercased and trimmed, which makes the
                    // match a case-insensitive substring test.
                    String searchedTextLowercase = searchedText.toLowerCase().trim();
                    String offlinePeakName = offlinePeaks.get(i).name.toLowerCase().trim();

                    /*
                    Remove from the local search results every NearbyPeak whose name
                    does not contain the keyword searched in the searchbox
                    */
                    if (!offlinePeakName.contains(searchedTextLowercase))
                    {
                        offlinePeaks.remove(i);
                        // Stepping back after the removal keeps the element that shifted into
                        // index i from being skipped.
                        i--;
                    }
                }
            }

            // Copies at most limit entries starting at offset: with offset 25, limit 25 and 60
            // matches it takes indices 25 to 49. An offset past the end yields an empty list,
            // which is still passed to onResults.
            for (int i = offset; i < offlinePeaks.size(); i++)
            {
                if (i < offset + limit)
                    results.add(offlinePeaks.get(i));
            }

            if(null!=interactionListener)
                interactionListener.onResults(results);
            return;
        }
        /* if network is available (online) ======================================================*/

        if (offlineMode)
        {
            // Returning online mirrors the offline switch: the listener is told once and the
            // offset goes back to zero.
            offlineMode = false;
            resetOffset = true;
            if (interactionListener != null)
                interactionListener.onSearchStateChanged(false);
        }
        else
            resetOffset = false;

        if (initialSearch)
        {
            initialSearch = false;
        }

        // The progress bar is shown only for online searches and is hidden again in both
        // callbacks.
        searchProgress.setVisibility(VISIBLE);

        // cancel unwanted results
        if (currentTask != null)
            currentTask.cancel(true);

        // This reset happens after the listener was notified, so any offset the listener set
        // during the switch is replaced by zero.
        if (resetOffset)
            offset = 0;

        LoadParams params = new LoadParams(true);
        currentTask = ApiClient.searchPeaks(getContext(), searchedText, coordinates, includeIds, excludeSearchResult, offset, limit, params, new ApiParams.LoadCallback<NearbyPeak[]>()
        {
            @Override
            public void onResult(NearbyPeak[] result, ApiParams.ApiError error)
            {
                searchProgress.setVisibility(GONE);
                // The array is copied into a new ArrayList, so the listener receives a resizable
                // list.
                ArrayList<NearbyPeak> resultList = new ArrayList<NearbyPeak>(Arrays.asList(result));
                if(null!=interactionListener)
                    interactionListener.onResults(resultList);
            }

            @Override
            public Context onError(ApiParams.ApiError error)
            {
                searchProgress.setVisibility(GONE);
                if(null!=interactionListener)
                    interactionListener.onError(error.message);

                return null;
            }
        });
        // The request is only built above; it starts running here.
        currentTask.execute();
    }

    /* Getters && Setters */

    /**
     * Sets the coordinates passed to the search.
     * @param latitude latitude
     * @param longitude longitude
     */
    public void setCoordinates(double latitude, double longitude)
    {
        // Stored as a two-element array, latitude first.
        this.coordinates = new double[]{latitude, longitude};
    }

    public void setExcludeSearchResult(boolean excludeSearchResult)
    {
        this.excludeSearchResult = excludeSearchResult;
    }

    public void setIncludeIds(ArrayList<Integer> includeIds)
    {
        this.includeIds = includeIds;
    }

    public ArrayList<Integer> getIncludeIds()
    {
        return includeIds;
    }

    public SearchInteractionListener getInteractionListener()
    {
        return interactionListener;
    }

    public void setInteractionListener(SearchInteractionListener interactionListener)
    {
        this.interactionListener = interactionListener;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public void setLocation(Location location)
    {
        // A null location keeps whatever coordinates were set before.
        if(null!=location)
            this.coordinates = new double[]{location.getLatitude(), location.getLongitude()};
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * Recolors only the text, hint, progress bar and icon; the container background stays as
     * inflated.
     */
    public void applyDarkStyle()
    {
        searchText.setTextColor(getResources().getColor(R.color.white));
        searchText.setHintTextColor(getResources().getColor(R.color.whiteDimmed));
        ViewUtils.tint(searchProgress, Color.WHITE);
        searchIcon.setColorFilter(Color.WHITE);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        //registerReceiver broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered on every attach and unregistered in onDetachedFromWindow.
        getContext().registerReceiver(connectivityReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (currentTask != null)
            currentTask.cancel(true);

        try
        {
            // Android throws when unregistering a receiver that is not registered, so the call is
            // wrapped and a failure is only logged.
            getContext().unregisterReceiver(connectivityReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setGetPeaksOnTextChange(boolean getPeaksOnTextChange)
    {
        this.getPeaksOnTextChange = getPeaksOnTextChange;
    }

    /**
     * Search interaction listener.
     * Specifies the possible events to be handled.
     */
    public interface SearchInteractionListener
    {
        /**
         * Receives true when searches switch to saved peaks and false when they switch back to the
         * online API.
         */
        void onSearchStateChanged(boolean offlineSearch);
        void onResults(ArrayList<NearbyPeak> results);
        /**
         * Receives the message text of the API error.
         */
        void onError(String title);
        void onTextCleared();
    }
}

/*
 * Shows a searchable, paged list of peaks in a dialog and passes the tapped peak to a listener.
 * The search row at the top delivers each page of results through its listener. The listener
 * appends the page to the adapter and sets the row's offset to the number of rows loaded. More
 * pages are requested when the list is scrolled to its end and comes to rest, when the loaded rows
 * do not fill the list, and on show() if nothing is loaded. An empty page marks the end; after
 * that, requests only show a toast.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.location.ViewHelper;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.PeakSummaryView;
import eu.branevex.peakfinder.layout.PeaksSearchRow;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;

public class PeaksSearchDialog extends AlertDialog
{
    private LinearLayout container;
    public PeaksSearchRow searchRow;
    public TextView offlineNotice;
    public ListView peakList;
    public PeakAdapter adapter;

    private PeakPickListener listener;

    /**
     * Passed to each row view when it is created, and decides how much of a peak the row shows.
     */
    private boolean showDetails = true;

    /**
     * Becomes true once an empty page arrives and is reset by refresh() or clearResults(). Until then,
     * loadMore() only shows a toast.
     */
    private boolean noMoreRecords = false;

    public PeaksSearchDialog(Context context)
    {
        super(context);
        setupViews();
    }

    public PeaksSearchDialog(Context context, boolean showDetails)
    {
        super(context);
        this.showDetails = showDetails;
        setupViews();
    }

    private void setupViews()
    {
        /////////////////////////////////////////////////////
        /// Container

        container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        // The container stacks, top to bottom, the search row, an offline notice hidden until
        // offline mode, and the list filling the rest.
        setView(container);

        /////////////////////////////////////////////////////
        /// Search row

        searchRow = new PeaksSearchRow(getContext());
        searchRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(searchRow);

        /////////////////////////////////////////////////////
        /// Offline notice

        int padding = DisplayUtils.dpToPx(getContext(), 7);
        offlineNotice = new TextView(getContext());
        offlineNotice.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        offlineNotice.setPadding(padding, padding, padding, padding);
        offlineNotice.setGravity(Gravity.CENTER);
        offlineNotice.setBackgroundColor(getContext().getResources().getColor(R.color.grayLt));
        offlineNotice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        offlineNotice.setText(getContext().getString(R.string.Showing_offline_content));
        offlineNotice.setVisibility(View.GONE);
        container.addView(offlineNotice);

        /////////////////////////////////////////////////////
        /// List view

        peakList = new ListView(getContext());
        peakList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(peakList);

        adapter = new PeakAdapter(getContext(), 0);
        peakList.setAdapter(adapter);

        // The dialog stays open unless the listener returns true; with no listener, a tap does
        // nothing.
        peakList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Get selected peak

                Peak peak = adapter.getItem(position);

                // Callback

                if (listener != null)
                {
                    boolean dismissDialog = listener.onPeakSelected(peak);

                    if (dismissDialog)
                        PeaksSearchDialog.this.dismiss();
                }
            }
        });

        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null)
                    listener.onCancelled();
            }
        });

        // onScroll keeps the last reported positions and onScrollStateChanged uses them. Once
        // scrolling stops with the last row visible, for example first 10 plus 8 visible equals 18
        // total, the next page is requested. An empty list also counts as being at the end, since
        // 0 + 0 equals 0.
        peakList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            int firstVisible = 0;
            int visibleCount = 0;
            int totalCount = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                this.firstVisible = firstVisibleItem;
                this.visibleCount = visibleItemCount;
                this.totalCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if ((firstVisible + visibleCount) == totalCount)
                {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        loadMore();
                    }
                }
            }
        });

        /////////////////////////////////////////////////////////////////////////////////
        /// Search row listener

        searchRow.setGetPeaksOnTextChange(true);
        searchRow.setInteractionListener(new PeaksSearchRow.SearchListener()
        {
            // An empty page sets the end flag before the toast check, so the call that reaches the
            // end also tells the user whether any rows exist at all.
            @Override
            public void addResults(ArrayList<Peak> peaks)
            {
                // Check if we have reached the last record

                if (peaks.size() == 0)
                    noMoreRecords = true;

                if (noMoreRecords)
                {
                    if (adapter.getCount() == 0)
                        Toast.makeText(getContext(), getContext().getString(R.string.No_records), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getContext(), getContext().getString(R.string.No_more_records), Toast.LENGTH_SHORT).show();
                }

                // Add to adapter

                adapter.addAll(peaks);
                // The next request starts after the rows already shown; for example, 25 loaded
                // rows give an offset of 25.
                searchRow.setOffset(adapter.getCount());

                // If we still have space, then load more

                peakList.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Measured after the new rows are laid out. While they do not fill the
                        // list's visible height and the end is not reached, another page is
                        // requested, so short pages chain until the list fills or an empty page
                        // arrives.
                        int contentHeight = ViewHelper.getContentHeight(peakList);

                        if (contentHeight <= peakList.getHeight() && !noMoreRecords)
                            loadMore();
                    }
                });
            }

            @Override
            public void showError(String errorMsg)
            {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onModeChanged(boolean isOffline)
            {
                // Drops the rows shown in the previous mode; the end flag is reset only by
                // clearResults() or refresh().
                adapter.clear();
                offlineNotice.setVisibility(isOffline ? View.VISIBLE : View.GONE);
            }

            @Override
            public void clearResults()
            {
                adapter.clear();
                noMoreRecords = false;
            }
        });
    }

    /**
     * Requests the next page by performing a click on the search row's container, and its results
     * come back through addResults. Once the end is reached, it only repeats the matching toast.
     */
    public void loadMore()
    {
        if (noMoreRecords)
        {
            if (adapter.getCount() == 0)
                Toast.makeText(getContext(), getContext().getString(R.string.No_records), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), getContext().getString(R.string.No_more_records), Toast.LENGTH_SHORT).show();
        }
        else
        {
            searchRow.searchContainer.performClick();
        }
    }

    /**
     * Drops the loaded rows, so the next show() searches again from the search row's current
     * location.
     */
    public void refresh()
    {
        adapter.clear();
        noMoreRecords = false;
        // Resetting the offset to 0 makes the next request start from the first result.
        searchRow.setOffset(0);
    }

    @Override
    public void show()
    {
        // Loads a first page only when the list is empty, so reopening the dialog keeps the
        // earlier results.
        super.show();

        if (adapter.getCount() == 0)
            loadMore();
    }

    public void setListener(PeakPickListener listener) {
        this.listener = listener;
    }

    private class PeakAdapter extends ArrayAdapter<Peak>
    {

        public PeakAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        /**
         * Reuses convertView when one is given; it must then be a PeakSummaryView, since only
         * those are created here. A null item leaves a reused view showing its previous peak.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Peak peak = getItem(position);
            View v = convertView;

            if (v == null)
            {
                v = new PeakSummaryView(getContext(), showDetails);
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            PeakSummaryView summaryView = (PeakSummaryView) v;

            if (peak != null)
                summaryView.setPeak(peak);

            return v;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /// Peak pick listener

    public interface PeakPickListener
    {
        /**
         * Tells if the dialog should be dismissed
         */
        boolean onPeakSelected(Peak peak);
        void onCancelled();
    }
}

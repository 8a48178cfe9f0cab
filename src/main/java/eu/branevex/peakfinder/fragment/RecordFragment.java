/*
 * Shows a paged list of the user's ascent and trek records, fetched pageSize at a time through
 * GetSimpleRecordsRequest on a single-thread executor. loadRecords uses the adapter's row count as
 * the offset and appends each page. It is triggered by onRefresh on first display, by scrolling to
 * the last row, and after each page while the list still cannot scroll. The SwipeRefreshLayout's
 * refreshing state is what stops overlapping requests. endReached holds loading off until a
 * refresh installs an empty adapter.
 */
package eu.branevex.peakfinder.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.location.ViewHelper;

import com.sollanex.layout.NoContentListView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.RecordActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetSimpleRecordsRequest;
import eu.branevex.peakfinder.layout.RecordView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.PeakSearch;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;

import java.util.concurrent.Future;

public class RecordFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private com.sollanex.layout.NoContentListView recordList;
    private RecordAdapter adapter;
    private int userId = 0;

    private ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private Future<?> loadTask = null;

    private int pageSize = 10;
    /**
     * Becomes true when a page returns fewer than pageSize records; reset only in onRefresh.
     */
    private boolean endReached = false;

    /**
     * Rows are RecordView instances made in getView, so the resource id given to the constructor
     * is not used for layout; a recycled row just receives the new record.
     */
    private class RecordAdapter extends ArrayAdapter<Record> {

        public RecordAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            Record u = getItem(position);

            if (convertView == null) {
                convertView = new RecordView(getContext());
            }

            RecordView rv = (RecordView)convertView;
            if(u != null) {
                rv.setRecord(u);
            }
            return convertView;
        }
    }

    private void loadRecords(){
        if(getActivity() == null) return;
        if(endReached) return;
        // While the spinner shows, a request is in flight, so scroll callbacks and the post-layout
        // check return here instead of sending a second one.
        if(refreshLayout.isRefreshing()) return;

        refreshLayout.setRefreshing(true);

        // Build filters
        PeakSearch filter = new PeakSearch();

        filter.types.clear();
        filter.types.add(Record.RecordType.ASCENT);
        filter.types.add(Record.RecordType.TREK);
        filter.userId = userId;
        // The rows already shown set where the next page starts: with 30 rows, records 30 to 39
        // are requested.
        filter.offset = adapter.getCount();
        filter.limit = pageSize;

        new PeakStats();
        PeakStats options = new PeakStats();
        options.withTrack = false;
        options.peakOptions = new PictureSettings(true);
        options.picturesCount = 0;
        options.likesCount = 0;
        options.commentsCount = 0;
        options.userOptions = null;

        // Any request still queued or running is cancelled before the next one is submitted.
        if(loadTask != null){
            loadTask.cancel(true);
        }

        loadTask = executor.submitWithResult(new GetSimpleRecordsRequest(getActivity(), filter, new BaseRequest.Callback<Record[]>(){
            @Override
            public Context getErrorContext(Response response){
                // The spinner is cleared on error too; otherwise the guard above would block every
                // later load.
                refreshLayout.setRefreshing(false);
                return getActivity();
            }

            @Override
            public void onResult(Record[] result, Response response){
                refreshLayout.setRefreshing(false);
                if(getActivity() == null) return;

                adapter.addAll(result);
                // With pageSize 10, a page of 4 ends loading, while a full page of 10 leaves
                // endReached false so the next page can be fetched.
                endReached = (result.length == 0 || result.length < pageSize);

                // Check if we need loading more entries
                recordList.post(new Runnable(){
                    @Override
                    public void run(){
                        if(!ViewHelper.canScroll(recordList) && !endReached){
                            loadRecords();
                        }
                    }
                });
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            if (getArguments().containsKey("userId")) {
                userId = getArguments().getInt("userId");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getActivity() != null) {
            // Create layout
            refreshLayout = new SwipeRefreshLayout(getActivity());
            refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // New list view
            recordList = new com.sollanex.layout.NoContentListView(getActivity());
            recordList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            recordList.setNoContentIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.records_ico, null));
            recordList.setNoContentText(getString(R.string.No_records));
            refreshLayout.addView(recordList);

            adapter = new RecordAdapter(getActivity(), 0);
            recordList.setAdapter(adapter);

            // Set listeners
            recordList.setOnItemClickListener(this);
            refreshLayout.setOnRefreshListener(this);

            recordList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount){
                    // What is the bottom iten that is visible
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // Also true for an empty list (0 + 0 == 0) and repeatedly while the list sits
                    // at the bottom; loadRecords' guards stop repeat requests.
                    if(lastInScreen == totalItemCount) {
                        loadRecords();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

            });
            // Starts the first page load as soon as the view exists.
            onRefresh();
        }
        return refreshLayout;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(loadTask != null){
            loadTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every adapter item is a Record because only RecordAdapter is set, so the cast holds.
        Record p = (Record)parent.getAdapter().getItem(position);
        if(p != null){
            // Open record page
            startActivity(RecordActivity.createIntent(getActivity(), p.id));
        }
    }

    @Override
    public void onRefresh(){
        if(getActivity() == null) return;

        // The new adapter restarts the offset at 0; the spinner is cleared because a swipe leaves
        // it showing, and loadRecords would otherwise return at once.
        adapter = new RecordAdapter(getActivity(), 0);
        endReached = false;
        recordList.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
        loadRecords();
    }
}

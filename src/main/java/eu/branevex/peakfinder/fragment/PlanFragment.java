/*
 * Shows a paged list of the user's ascent-plan and trek-plan records, loaded pageSize at a time
 * through GetSimpleRecordsRequest on a single-thread executor. loadPlans requests the page that
 * starts at the adapter's current count and appends the result. It runs on first display through
 * onRefresh, when the list is scrolled to its last row, and again after each page while the rows
 * do not fill the screen. The SwipeRefreshLayout's refreshing state serves as the in-flight flag.
 * endReached blocks further loads until onRefresh swaps in an empty adapter.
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

public class PlanFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private com.sollanex.layout.NoContentListView planList;
    private PlanAdapter adapter;
    private int userId = 0;

    private ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private Future<?> loadTask = null;

    private int pageSize = 10;
    /**
     * Set once a page comes back short; only onRefresh clears it.
     */
    private boolean endReached = false;

    /**
     * getView builds RecordView rows itself, so the resource id passed to the constructor is not
     * used for layout; recycled rows are reused and only get the new record.
     */
    private class PlanAdapter extends ArrayAdapter<Record> {

        public PlanAdapter(Context context, int resource) {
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

    private void loadPlans(){
        if(getActivity() == null) return;
        if(endReached) return;
        // The spinner state is the in-flight guard: while it shows, scroll events and post-layout
        // checks cannot start a second request.
        if(refreshLayout.isRefreshing()) return;

        refreshLayout.setRefreshing(true);

        // Build filters
        PeakSearch filter = new PeakSearch();

        filter.types.clear();
        filter.types.add(Record.RecordType.ASCENT_PLAN);
        filter.types.add(Record.RecordType.TREK_PLAN);
        filter.userId = userId;
        // The offset is the number of rows already shown, so after 20 rows the next request asks
        // for records 20 to 29.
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

        // Cancels a request that is still queued or running before a new one is submitted.
        if(loadTask != null){
            loadTask.cancel(true);
        }

        loadTask = executor.submitWithResult(new GetSimpleRecordsRequest(getActivity(), filter, new BaseRequest.Callback<Record[]>(){
            @Override
            public Context getErrorContext(Response response){
                // Clearing the spinner on error reopens the guard, so a later scroll or refresh
                // can retry.
                refreshLayout.setRefreshing(false);
                return getActivity();
            }

            @Override
            public void onResult(Record[] result, Response response){
                refreshLayout.setRefreshing(false);
                if(getActivity() == null) return;

                adapter.addAll(result);
                // A short page means there are no more records: with pageSize 10, a result of 7
                // sets endReached, while 10 leaves it false and the next page may be requested.
                endReached = (result.length == 0 || result.length < pageSize);

                // Check if we need loading more entries
                planList.post(new Runnable(){
                    @Override
                    public void run(){
                        if(ViewHelper.getContentHeight(planList) <= planList.getHeight() && !endReached){
                            loadPlans();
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
            planList = new com.sollanex.layout.NoContentListView(getActivity());
            planList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            planList.setNoContentIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.plan_ico, null));
            planList.setNoContentText(getString(R.string.No_plans));
            refreshLayout.addView(planList);

            adapter = new PlanAdapter(getActivity(), 0);
            planList.setAdapter(adapter);

            // Set listeners
            planList.setOnItemClickListener(this);
            refreshLayout.setOnRefreshListener(this);

            planList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount){
                    // What is the bottom iten that is visible
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // This also holds for an empty list (0 + 0 == 0) and on every scroll callback
                    // at the bottom; the guards in loadPlans stop duplicate requests.
                    if(lastInScreen == totalItemCount) {
                        loadPlans();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

            });
            // Loads the first page as soon as the view is built.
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
        // The cast assumes every adapter item is a Record, which holds because only PlanAdapter is
        // ever set.
        Record p = (Record)parent.getAdapter().getItem(position);
        if(p != null){
            // Open record page
            startActivity(eu.branevex.peakfinder.RecordActivity.createIntent(getActivity(), p.id));
        }
    }

    @Override
    public void onRefresh(){
        if(getActivity() == null) return;

        // A fresh adapter resets the offset to 0; setRefreshing(false) is needed because loadPlans
        // returns early while the spinner shows, which is the state right after a swipe gesture.
        adapter = new PlanAdapter(getActivity(), 0);
        endReached = false;
        planList.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
        loadPlans();
    }
}

/*
 * Lists the ascent and trek plans for one peak, page by page, using the peak id, name and
 * elevation from the launching intent. loadNextPage has the shared executor run a records request
 * whose offset is the number of rows already in the adapter. Its callback appends the page, hides
 * the spinner and sets reachedEnd once a page comes back short. Pages are requested from onCreate,
 * when scrolling stops on the last row, and again after each page while the rows are too few to
 * fill the list. Only the newest request is kept in loadTask. Starting another request or
 * destroying the activity cancels it, and tapping a row opens that record.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.location.ViewHelper;

import com.sollanex.layout.InfoBlock;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetRecordsRequest;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.PeakList;
import eu.branevex.peakfinder.model.PeakSearch;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.ElevationFormatter;

import java.util.concurrent.Future;

public class PeaksPlansActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ProgressBar progressBar;
    private PlansAdapter adapter;
    private ListView listView;
    private InfoBlock noDataBlock;

    /**
     * Handle of the most recent records request, kept so it can be cancelled when a new page is
     * requested or the activity is destroyed.
     */
    private Future<?> loadTask;
    private int peakId = 0;
    /**
     * Set from each result: true once a page holds fewer than pageSize items, after which
     * loadNextPage submits nothing more.
     */
    private boolean reachedEnd = false;
    private int pageSize = 10;

    private final ExecutorWrapper taskExecutor = ExecutorWrapper.getInstance();

    /**
     * These three extra keys are the ones onCreate reads back; the elevation is in meters, since
     * onCreate formats it with fromMeters.
     */
    public static Intent newIntent(Context context, int peakId, String name, int elevetion) {
        Intent i = new Intent();
        i.setClass(context, PeaksPlansActivity.class);
        i.putExtra("peakId", peakId);
        i.putExtra("peakName", name);
        i.putExtra("peakEle", elevetion);
        return i;
    }

    private void loadNextPage() {
        // With nothing left to fetch, a scroll to the end shows a toast instead: "no records"
        // while the list is still empty, otherwise "no more records".
        if (reachedEnd) {
            int message = adapter.getCount() == 0 ? R.string.No_records : R.string.No_more_records;
            Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_SHORT).show();
            return;
        }

        PeakSearch filter = new PeakSearch();
        filter.types.clear();
        filter.types.add(Record.RecordType.ASCENT_PLAN);
        filter.types.add(Record.RecordType.TREK_PLAN);
        filter.peakId = peakId;
        // The offset is the row count so far, so with pageSize 10 and 20 rows shown the request
        // asks for items 20 to 29. A page that is never appended leaves the offset unchanged, so
        // it is asked for again.
        filter.offset = adapter.getCount();
        filter.limit = pageSize;

        new PeakStats();
        PeakStats stats = new PeakStats();
        stats.withTrack = false;
        stats.likesCount = 0;
        stats.commentsCount = 0;
        stats.picturesCount = 0;
        stats.picturesArea = -1;
        stats.userOptions = new UserOptions();
        stats.peakOptions = new PictureSettings(2500, 0, -1, false, null);

        // Keeps one request in flight: a still-pending earlier one is cancelled, with interruption
        // allowed, before the next is submitted.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = taskExecutor.submitWithResult(new GetRecordsRequest(getApplicationContext(), filter, stats, new BaseRequest.Callback<PeakList>() {
            @Override
            public Context getErrorContext(Response response) {
                // Hides the spinner whenever the request asks for a context to report against, so
                // a failed page doesn't leave it showing.
                progressBar.setVisibility(View.GONE);

                return getApplicationContext();
            }

            @Override
            public void onResult(PeakList peakList, Response response) {
                progressBar.setVisibility(View.GONE);
                adapter.addAll(peakList);
                if (adapter.getCount() > 0) {
                    noDataBlock.setVisibility(View.GONE);
                }
                // A full page of 10 keeps paging on; a page of 3 or 0 marks the end, so later
                // scrolls to the bottom only show the toast.
                reachedEnd = peakList.size() == 0 || peakList.size() < pageSize;

                // Keep loading while the items don't fill the list yet
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting defers this check to a later pass of the UI thread, when the
                        // list can measure the rows just added. If they don't fill its height, no
                        // scroll can reach the end, so the next page is requested here instead.
                        if (ViewHelper.getContentHeight(listView) <= listView.getHeight() && !reachedEnd) {
                            loadNextPage();
                        }
                    }
                });
            }
        }));

        // Shown after submitting; each callback path hides it again.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peaks_plans);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        progressBar = findViewById(R.id.loading);
        listView = findViewById(R.id.listView);
        noDataBlock = findViewById(R.id.noDataCont);

        ViewHelper.setProgressColor(progressBar, Color.WHITE);

        adapter = new PlansAdapter(this, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Load the next page once scrolling stops at the end of the list
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // onScrollStateChanged receives no positions, so the latest ones from onScroll are
            // cached here for it.
            int firstVisible = 0, visibleCount = 0, totalCount = 0;

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisible = firstVisibleItem;
                visibleCount = visibleItemCount;
                totalCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_IDLE) {
                    // The last row is visible when first + visible equals total, e.g. rows 12 to
                    // 19 of 20 give 12 + 8 = 20. An empty list gives 0 + 0 = 0 and also calls
                    // loadNextPage.
                    if (firstVisible + visibleCount == totalCount) {
                        loadNextPage();
                    }
                }
            }
        });

        // Without this extra, peakId stays 0 and that value goes into the search filter.
        if (getIntent().hasExtra("peakId")) {
            peakId = getIntent().getIntExtra("peakId", 0);
        }

        if (getIntent().hasExtra("peakName")) {
            setTitle(getIntent().getStringExtra("peakName"));
        }

        if (getIntent().hasExtra("peakEle")) {
            int ele = getIntent().getIntExtra("peakEle", 0);
            getSupportActionBar().setSubtitle(ElevationFormatter.fromMeters(ele).format(getApplicationContext()));
        }

        // Comes after peakId is read, because the filter built in loadNextPage uses it.
        loadNextPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position indexes the adapter directly, and only the record's id is passed to
        // the record screen.
        startActivity(RecordActivity.createIntent(this, adapter.getItem(i).id));
    }

    /**
     * Rows are built in getView rather than inflated from the resource id, which is 0 here.
     */
    private static class PlansAdapter extends ArrayAdapter<Record> {
        public PlansAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Record plan = getItem(position);

            // Rows are only ever created as UserRowSimple, so a recycled view can be cast below.
            if (convertView == null) {
                convertView = new UserRowSimple(getContext());
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            UserRowSimple userRow = (UserRowSimple) convertView;
            // For a null item the row is returned as is, so a recycled row keeps whatever it
            // showed before.
            if (plan != null) {
                userRow.setUser(plan.getUser());
                userRow.getDescriptionView().setVisibility(View.VISIBLE);
                userRow.getDescriptionView().setText(plan.description);
            }

            return convertView;
        }
    }
}

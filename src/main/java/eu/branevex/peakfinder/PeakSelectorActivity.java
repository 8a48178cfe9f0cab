/*
 * Lets the user search for peaks and returns the chosen one as JSON to the caller. A
 * PeaksSearchRow runs the searches and reports back through its interaction listener. A state
 * change or cleared text empties the adapter. New results are appended, and the search offset is
 * set to the new row count, so the next search continues after the rows already shown. Scrolling
 * to the end of the list while idle triggers another search by clicking the row's search
 * container. That container is also clicked once at the end of onCreate to load the first results.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.b.Peak;
import eu.branevex.peakfinder.b.CountryList;
import eu.branevex.peakfinder.b.NearbyPeak;
import eu.branevex.peakfinder.layouts.PeaksSearchRow;
import eu.branevex.peakfinder.layouts.PeakRowView;

import java.util.ArrayList;

public class PeakSelectorActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener{
    private PeaksSearchRow searchRow;
    private PeakAdapter adapter;
    private ListView listView;
    private TextView offlineNotice;
    /**
     * Dark unless the launching intent passes a "theme" extra. It is applied when each PeakRowView
     * is built.
     */
    private MainActivity.ThemeMode themeMode = MainActivity.ThemeMode.DARK;

    @Override
    public boolean i0() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peak_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(d0() != null){
            d0().s(true);
            d0().t(true);
        }

        new CountryList(getApplicationContext());

        searchRow = findViewById(R.id.peaksSearchRow);
        searchRow.applyDarkStyle();
        searchRow.setGetPeaksOnTextChange(true);

        offlineNotice = findViewById(R.id.showingOfflineContent);
        listView = findViewById(R.id.listView);

        if(getIntent().hasExtra("theme")){
            themeMode = MainActivity.ThemeMode.fromString(getIntent().getStringExtra("theme"));
        }

        adapter = new PeakAdapter(this, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The last values seen by onScroll, kept so that onScrollStateChanged can tell whether
            // the end of the list is visible.
            int firstVisibleItem = 0,visibleItemCount = 0,totalItemCount = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: with 10 rows visible starting at row 40 of 50, 40+10 == 50, so the next
                // search starts when scrolling stops. An empty list (0+0 == 0) also matches when
                // idle.
                if(firstVisibleItem+visibleItemCount == totalItemCount &&
                        scrollState == SCROLL_STATE_IDLE) {
                    searchRow.searchContainer.performClick();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                firstVisibleItem = first;
                visibleItemCount = visible;
                totalItemCount = total;
            }
        });

        searchRow.setInteractionListener(new PeaksSearchRow.SearchInteractionListener() {
            @Override
            public void onSearchStateChanged(boolean needInternet) {
                // A new search state replaces the whole list. The offline notice is shown when
                // needInternet is true and hidden otherwise.
                adapter.clear();

                offlineNotice.setVisibility(needInternet ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onResults(ArrayList<NearbyPeak> results) {
                adapter.addAll(results);
                adapter.notifyDataSetChanged();

                // The offset follows the adapter count. For example, after two result sets of 10
                // rows, the offset is 20 and the next request starts after the 20 rows shown.
                searchRow.setOffset(adapter.getCount());
            }

            @Override
            public void onError(String e) {
                Toast.makeText(getApplicationContext(), e, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTextCleared() {
                adapter.clear();
            }
        });

        searchRow.searchContainer.performClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The NearbyPeak is converted to a Peak and serialized to a JSON string, so the caller
        // receives a plain string extra.
        final NearbyPeak peak = adapter.getItem(position);

        Intent resultData = new Intent();

        // A null item leaves the activity open with no result set.
        if(peak != null){
            Peak outputPeak = new Peak(peak);

            resultData.putExtra("peak", outputPeak.toJson().toString());
            setResult(RESULT_OK, resultData);
            finish();
        }
    }

    private class PeakAdapter extends ArrayAdapter<NearbyPeak> {
        public PeakAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NearbyPeak peak = getItem(position);
            View rowView = convertView;

            if (rowView == null) {
                // New rows are created in code with the current theme. Recycled rows keep the
                // theme they were built with.
                rowView = new PeakRowView(getContext(), themeMode);
            }

            PeakRowView row = (PeakRowView)rowView;
            // Extras from the previous peak are removed before reuse, so a recycled row does not
            // carry them over to a different peak.
            row.extrasLayout.removeAllViews();

            if(peak != null){
                row.setPeak(peak);
            }

            return rowView;
        }
    }
}

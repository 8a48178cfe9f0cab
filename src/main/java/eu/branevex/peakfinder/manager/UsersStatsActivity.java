/*
 * Shows two user statistics on a manager screen: a bar chart of ages and a pie of countries.
 * onCreate inflates the layout, installs the toolbar with an up arrow, then submits two requests
 * to one shared executor and keeps each returned Future. The age request's JSONArray becomes one
 * bar per array index, while the countries request's JSONObject goes straight to the pie view.
 * onDestroy cancels both Futures.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import app.location.DisplayUnits;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CountriesPie;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.network.request.GetUsersCountriesProfileRequest;
import eu.branevex.peakfinder.network.request.GetUsersAgeProfileRequest;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersStatsActivity extends AppCompatActivity {

    /**
     * Kept so that a pending age request can be cancelled, either before a new one is submitted or
     * in onDestroy.
     */
    private Future<?> usersAgeFuture;
    /**
     * Shared by both requests; each submission returns the Future stored in the fields around it.
     */
    private final ExecutorWrapper taskExecutor = ExecutorWrapper.newSingleThreadPool();
    private Future<?> countriesFuture;


    @Override
    public boolean onSupportNavigateUp() {
        // Makes the up arrow act exactly like the back button; returning true reports the
        // navigation as handled.
        onBackPressed();
        return true;
    }

    private BarChart usersAgeChart;
    private CountriesPie countriesPie;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_users_stats);


        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        // getSupportActionBar can return null, so the up arrow is only enabled when an action bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        usersAgeChart = findViewById(R.id.usersAgeProfile);
        countriesPie = findViewById(R.id.usersCountriesProfile);



        // Cancels any earlier age request before its Future is replaced; on a fresh instance the
        // field is still null and nothing happens.
        if (usersAgeFuture != null) {
            usersAgeFuture.cancel(true);
        }

        usersAgeFuture = taskExecutor.submitWithResult(new GetUsersAgeProfileRequest(getApplicationContext(), new BaseRequest.Callback<JSONArray>() {
            @Override
            public void onResult(JSONArray result, Response response) {

                try {
                    ArrayList<BarEntry> entries = new ArrayList<>();

                    // The array position becomes the bar's x value and the integer there becomes
                    // its height, e.g. [3, 10, 4] gives bars at x 0, 1, 2 with heights 3, 10, 4. A
                    // non-integer element throws JSONException, which abandons the whole chart
                    // update.
                    for (int i = 0; i < result.length(); i++) {
                        int val = result.getInt(i);

                        entries.add(new BarEntry(i, val));
                    }

                    BarDataSet set = new BarDataSet(entries, getString(R.string.Users_age_profile));
                    set.setColor(DisplayUnits.ColorUtils.withAlpha(getResources().getColor(R.color.colorPrimary), 170));
                    BarData data = new BarData(set);
                    // A width of 1 matches the x spacing between consecutive indices, so adjacent
                    // bars touch with no gap.
                    data.setBarWidth(1f);
                    usersAgeChart.setData(data);
                    // setData alone does not redraw the chart; invalidate makes the new bars
                    // appear.
                    usersAgeChart.invalidate();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public Context getErrorContext(Response response) {
                return null;
            }
        }));

        if (countriesFuture != null) {
            countriesFuture.cancel(true);
        }

        countriesFuture = taskExecutor.submitWithResult(new GetUsersCountriesProfileRequest(getApplicationContext(), new BaseRequest.Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject result, Response response) {
                // The whole JSON object is handed to the pie, which does its own parsing.
                countriesPie.setEntries(result);
            }

            @Override
            public Context getErrorContext(Response response) {
                return null;
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both requests are cancelled with interruption, so pending or running work stops along
        // with the activity.
        if (usersAgeFuture != null) {
            usersAgeFuture.cancel(true);
        }
        if (countriesFuture != null) {
            countriesFuture.cancel(true);
        }
    }
}

/*
 * Implements a management dashboard screen that lets a session with the "manager.general" admin
 * scope view server statistics and run maintenance actions. onCreate checks the session, sets up
 * the three line charts and the button handlers, and ends by calling onRefresh. Each refresh goes
 * through loadStatistics, which sends one overview request and fills the storage pager, earnings,
 * users, records and logs blocks from the JSON it returns. All background requests go through one
 * executor. One Future is kept per request kind, so a repeated action cancels the request it
 * replaces. A shared toast field lets a new message cancel the one shown before it.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import app.location.DisplayUnits;
import app.location.JsonListParser;
import app.location.StringListCodec;
import app.location.ViewHelper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import eu.branevex.peakfinder.ManageRangesActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.ManagerMainBinding;
import eu.branevex.peakfinder.dialogs.LogEntryDialog;
import eu.branevex.peakfinder.manager.views.LogEntryView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Report;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.network.request.RemoveAllLogsRequest;
import eu.branevex.peakfinder.network.request.DeformRequest;
import eu.branevex.peakfinder.network.request.GetOverviewRequest;
import eu.branevex.peakfinder.network.request.TimeRequest;
import eu.branevex.peakfinder.session.LoggedUser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own SwipeRefreshLayout listener, so a pull-to-refresh and the first load in
 * onCreate both go through onRefresh and then loadStatistics.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Every background request this screen makes is submitted to this one executor, and the
     * returned futures are kept in the fields below.
     */
    private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private ManagerMainBinding binding;
    /**
     * Each of these holds the latest submitted request of one kind, so that submitting again can
     * cancel it first; onDestroy also cancels three of them.
     */
    private Future<?> emailFuture;
    private Future<?> statisticsFuture;
    private Future<?> loginFuture;
    private Future<?> clearLogsFuture;
    /**
     * Built in onCreate from the application context; it decides whether the screen stays open and
     * whether earnings are shown, and the membership reset button updates and saves it.
     */
    private LoggedUser session;
    /**
     * Only used in onDestroy, where all its pending callbacks and messages are removed.
     */
    private Handler handler;
    /**
     * Shared by the clear-logs and e-mail actions: each cancels the current toast before replacing
     * it, so messages don't pile up. onCreate gives it an empty placeholder, so the first cancel()
     * has a toast to act on.
     */
    private Toast toast;

    /**
     * Cancels any overview request still pending, submits a new one, and turns the refresh spinner
     * on. Both callback paths turn the spinner off, and onResult rebuilds every statistics block
     * from the response.
     */
    private void loadStatistics(){
        // Keeps only the newest overview request pending, so repeated swipes don't leave older
        // requests running behind the latest one.
        if(statisticsFuture != null){
            statisticsFuture.cancel(true);
        }

        statisticsFuture = executor.submitWithResult(new GetOverviewRequest(getApplicationContext(), new BaseRequest.Callback<JSONObject>() {
            @Override
            public Context getErrorContext(Response response) {
                binding.swipeRefreshLayout.setRefreshing(false);
                return getApplicationContext();
            }

            @Override
            public void onResult(JSONObject value, Response response) {
                binding.swipeRefreshLayout.setRefreshing(false);
                try {
                    // All top-level sections are read before any view is touched, so a response
                    // that lacks one of them changes nothing on screen.
                    final JSONObject disk = value.getJSONObject("disk");
                    final JSONObject db = value.getJSONObject("db");
                    final JSONObject users = value.getJSONObject("users");
                    final JSONObject peaks = value.getJSONObject("peaks");
                    final JSONObject trails = value.getJSONObject("trails");
                    final JSONObject mountainRanges = value.getJSONObject("mountain_ranges");

                    final JSONObject records = value.getJSONObject("records");
                    final JSONObject ascents = value.getJSONObject("ascents");
                    final JSONObject treks = value.getJSONObject("treks");
                    final JSONObject plans = value.getJSONObject("plans");

                    final JSONObject reports = value.getJSONObject("logs");
                    final JSONObject earnings = value.getJSONObject("earnings");

                    // Today's counts decide the colour of the users and records descriptions
                    // further down.
                    final int userLast = users.getInt("today");
                    final int recordsLast = records.getInt("today");
                    final int mountainRangesTotal = mountainRanges.getInt("total");

                    // The adapter works out diskMb and databaseMb in its constructor. They are
                    // private fields of the nested class, but this outer class can still read
                    // them.
                    final StoragePagerAdapter storagePager = new StoragePagerAdapter(getApplicationContext(), disk, db);
                    binding.diskUsagePager.setAdapter(storagePager);
                    // Sums the two sizes and rounds to one decimal: 12.34 + 3.21 = 15.55, times 10
                    // is 155.5, Math.round gives 156, divided by 10.0 gives "15.6MB".
                    binding.diskUsage.setValue(Math.round((storagePager.diskMb + storagePager.databaseMb)*10)/10.0 + "MB");


                    // previousMonth is a copy of now moved back one month. Calendar.add also
                    // changes the year when needed, so a January copy becomes December of the year
                    // before.
                    Calendar today = Calendar.getInstance();
                    Calendar previousMonth = (Calendar) today.clone();
                    previousMonth.add(Calendar.MONTH, -1);

                    // EARNINGS GRAPHS

                    JSONObject earningsYearPrevious = earnings.getJSONObject("previous_year");
                    // Each period total comes from its own object's "total" field, while "today"
                    // is a plain number directly on the earnings object.
                    double earningsTotalPrevYear = earningsYearPrevious.getDouble("total");

                    JSONObject earningsYearThis = earnings.getJSONObject("this_year");
                    double earningsTotalThisYear = earningsYearThis.getDouble("total");

                    JSONObject earningsMonthPrevious = earnings.getJSONObject("previous_month");
                    double earningsTotalPrevMonth = earningsMonthPrevious.getDouble("total");

                    JSONObject earningsMonthThis = earnings.getJSONObject("this_month");
                    double earningsTotalThisMonth = earningsMonthThis.getDouble("total");

                    double earningsToday = earnings.getDouble("today");


                    // Each element is itself an array: index 0 is an ISO date string and index 1
                    // the amount, as read below.
                    JSONArray earningsData = earnings.getJSONArray("data");

                    ArrayList<Entry> earningsDataPreviousMonth = new ArrayList<>();
                    ArrayList<Entry> earningsDataThisMonth = new ArrayList<>();
                    ArrayList<Entry> earningsDataThisYear = new ArrayList<>();

                    for(int i=0; i < earningsData.length(); i++){
                        JSONArray evaluation = earningsData.getJSONArray(i);

                        String isoDate = evaluation.getString(0);

                        Calendar evaluationDate = Calendar.getInstance();
                        try {
                            // The date format is a static field of the app's other MainActivity
                            // class, not of this one.
                            evaluationDate.setTime(eu.branevex.peakfinder.MainActivity.isoDateFormat.parse(isoDate));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        double evaluationValue = evaluation.getDouble(1);
                        // The day of the month becomes the x value, so the previous-month and
                        // this-month lines share one x axis from 1 to 31.
                        int day = evaluationDate.get(Calendar.DATE);
                        int year = evaluationDate.get(Calendar.YEAR);
                        int month = evaluationDate.get(Calendar.MONTH);

                        // If isoDate fails to parse, evaluationDate keeps the current time, so
                        // that value is plotted on today's day of this month. Only points from
                        // this month or the one before, which may be in the previous year, are
                        // kept. Any other date is dropped.
                        if(year == previousMonth.get(Calendar.YEAR) && month == previousMonth.get(Calendar.MONTH)){
                            earningsDataPreviousMonth.add(new Entry(day, (float)evaluationValue));
                        } else if(year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH)){
                            earningsDataThisMonth.add(new Entry(day, (float)evaluationValue));
                        }
                    }

                    int daysInThisMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
                    // Projects the month total from today's average. For example, 300 earned by
                    // day 10 of a 30-day month gives 30 per day and an estimate of 900.
                    // DAY_OF_MONTH is at least 1, so the division always has a non-zero divisor.
                    double earningsPerDay = ((double)earningsTotalThisMonth)/(double)Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    double earningsThisMonthEstimate = earningsPerDay*daysInThisMonth;


                    // Like the other amounts, it is rounded to one decimal by multiplying by 10,
                    // rounding and dividing by 10.0 before the euro sign is added.
                    binding.earningsEstimated.setText("(" + Math.round(earningsThisMonthEstimate*10)/10.0 + "€)");
                    binding.earningsThisMonth.setText(Math.round(earningsTotalThisMonth*10)/10.0 + "€");
                    // Rounds to two decimals instead: 12.345 becomes 1234.5, which Math.round
                    // turns into 1235 and then 12.35.
                    binding.earnings.setDescription(getString(R.string.Today) + " " + Math.round(earningsToday*100)/100.0 + "€");



                    // Both the dash and the gap of the dashed previous-month lines are 5dp,
                    // converted to pixels once here and reused by every chart below.
                    float itemWidth = DisplayUnits.dpToPx(getApplicationContext(), 5.0);
                    float itemSpace = DisplayUnits.dpToPx(getApplicationContext(), 5.0);

                    int lineColor = getResources().getColor(R.color.colorPrimary);


                    // The previous month is drawn dashed and unfilled, and this month solid with a
                    // partly transparent fill. The other charts repeat this style, so the two
                    // periods can be told apart even when they share a colour.
                    LineDataSet earningsDataPreviousMonthDataSet = new LineDataSet(earningsDataPreviousMonth, getString(R.string.Previous_month));
                    earningsDataPreviousMonthDataSet.setLineWidth(1.5f);
                    earningsDataPreviousMonthDataSet.enableDashedLine(itemWidth, itemSpace, 0);
                    earningsDataPreviousMonthDataSet.setColor(lineColor);
                    earningsDataPreviousMonthDataSet.setDrawCircles(false);
                    earningsDataPreviousMonthDataSet.setDrawValues(false);

                    LineDataSet earningsDataThisMonthDataSet = new LineDataSet(earningsDataThisMonth, getString(R.string.This_month));
                    earningsDataThisMonthDataSet.setLineWidth(1.5f);
                    earningsDataThisMonthDataSet.setColor(lineColor);
                    earningsDataThisMonthDataSet.setDrawFilled(true);
                    earningsDataThisMonthDataSet.setFillColor(lineColor);
                    earningsDataThisMonthDataSet.setFillAlpha(120);
                    earningsDataThisMonthDataSet.setDrawCircles(false);
                    earningsDataThisMonthDataSet.setDrawValues(false);

                    // The previous-month set is added first, so the filled current-month set is
                    // drawn on top of it.
                    LineData earningsGraphData = new LineData(earningsDataPreviousMonthDataSet, earningsDataThisMonthDataSet);

                    // Only the right axis shows labels; onCreate hides the left axis labels and
                    // sets the right axis minimum to 0.
                    binding.earningsGraph.getAxisRight().setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return value + " €";
                        }
                    });

                    // invalidate is called after setData so the chart redraws with the new data
                    // right away.
                    binding.earningsGraph.setData(earningsGraphData);
                    binding.earningsGraph.invalidate();



                    // STATISTICS

                    binding.peaksCount.setText(peaks.getString("total"));
                    binding.peaksUnapprovedCount.setText("/"+peaks.getString("unapproved"));

                    binding.trailsCount.setText(trails.getString("total"));
                    binding.trailsUnapprovedCount.setText("/"+trails.getString("unapproved"));

                    binding.mountainRanges.setValue(String.valueOf(mountainRangesTotal));


                    // USERS GRAPHS

                    binding.usersCount.setText(users.getString("total"));
                    binding.usersUnverifiedCount.setText("/"+users.getString("unverified"));
                    // Both branches write the same text; only the colour changes, primary when at
                    // least one user registered today and gray when there were none.
                    if(userLast > 0) {
                        binding.users.setDescription(userLast + " " + getString(R.string.Today).toLowerCase());
                        binding.users.getDescriptionTextView().setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        binding.users.setDescription(userLast + " " + getString(R.string.Today).toLowerCase());
                        binding.users.getDescriptionTextView().setTextColor(getResources().getColor(R.color.grayDk));
                    }

                    ArrayList<Entry> userDataMonthPrevious = new ArrayList<>();
                    ArrayList<Entry> userDataMonthThis = new ArrayList<>();


                    // Unlike the earnings data, these arrays hold bare numbers. Element i is
                    // plotted at x = i + 1, so element 0 lands on day 1, which lines it up with
                    // the earnings day axis.
                    JSONArray usersMonthPrevious = users.getJSONArray("previous_month");
                    for(int i=0; i < usersMonthPrevious.length(); i++){
                        double evaluation = usersMonthPrevious.getDouble(i);
                        userDataMonthPrevious.add(new Entry(i+1, (float)evaluation));
                    }

                    JSONArray usersMonthThis = users.getJSONArray("this_month");
                    for(int i=0; i < usersMonthThis.length(); i++){
                        double evaluation = usersMonthThis.getDouble(i);
                        userDataMonthThis.add(new Entry(i+1, (float)evaluation));
                    }


                    lineColor = getResources().getColor(R.color.colorPrimary);

                    LineDataSet userDataMonthPreviousDataSet = new LineDataSet(userDataMonthPrevious, getString(R.string.Previous_month));
                    userDataMonthPreviousDataSet.setLineWidth(1.5f);
                    userDataMonthPreviousDataSet.enableDashedLine(itemWidth, itemSpace, 0);
                    userDataMonthPreviousDataSet.setColor(lineColor);
                    userDataMonthPreviousDataSet.setDrawCircles(false);
                    userDataMonthPreviousDataSet.setDrawValues(false);

                    LineDataSet userDataMonthThisDataSet = new LineDataSet(userDataMonthThis, getString(R.string.This_month));
                    userDataMonthThisDataSet.setLineWidth(1.5f);
                    userDataMonthThisDataSet.setColor(lineColor);
                    userDataMonthThisDataSet.setDrawFilled(true);
                    userDataMonthThisDataSet.setFillColor(lineColor);
                    userDataMonthThisDataSet.setFillAlpha(120);
                    userDataMonthThisDataSet.setDrawCircles(false);
                    userDataMonthThisDataSet.setDrawValues(false);

                    LineData userGraphData = new LineData(userDataMonthPreviousDataSet, userDataMonthThisDataSet);
                    binding.usersGraph.setData(userGraphData);
                    binding.usersGraph.invalidate();



                    // RECORDS GRAPHS


                    if(recordsLast > 0){
                        binding.records.setDescription(recordsLast + " " + getString(R.string.Today).toLowerCase());
                        binding.records.getDescriptionTextView().setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        binding.records.setDescription(recordsLast + " " + getString(R.string.Today).toLowerCase());
                        binding.records.getDescriptionTextView().setTextColor(getResources().getColor(R.color.grayDk));
                    }

                    binding.ascentsCount.setText(ascents.getString("total"));
                    binding.treksCount.setText(treks.getString("total"));
                    binding.plansCount.setText(plans.getString("total"));

                    ArrayList<Entry> ascentsDataMonthPrevious = new ArrayList<>();
                    ArrayList<Entry> ascentsDataMonthThis = new ArrayList<>();

                    ArrayList<Entry> treksDataMonthPrevious = new ArrayList<>();
                    ArrayList<Entry> treksDataMonthThis = new ArrayList<>();

                    ArrayList<Entry> plansDataMonthPrevious = new ArrayList<>();
                    ArrayList<Entry> plansDataMonthThis = new ArrayList<>();


                    // The six arrays below use the same mapping from index to day as the user
                    // arrays.
                    JSONArray ascentsMonthPrevious = ascents.getJSONArray("previous_month");
                    for(int i=0; i < ascentsMonthPrevious.length(); i++){
                        double evaluation = ascentsMonthPrevious.getDouble(i);
                        ascentsDataMonthPrevious.add(new Entry(i+1, (float)evaluation));
                    }

                    JSONArray ascentsMonthThis = ascents.getJSONArray("this_month");
                    for(int i=0; i < ascentsMonthThis.length(); i++){
                        double evaluation = ascentsMonthThis.getDouble(i);
                        ascentsDataMonthThis.add(new Entry(i+1, (float)evaluation));
                    }

                    JSONArray treksMonthPrevious = treks.getJSONArray("previous_month");
                    for(int i=0; i < treksMonthPrevious.length(); i++){
                        double evaluation = treksMonthPrevious.getDouble(i);
                        treksDataMonthPrevious.add(new Entry(i+1, (float)evaluation));
                    }

                    JSONArray treksMonthThis = treks.getJSONArray("this_month");
                    for(int i=0; i < treksMonthThis.length(); i++){
                        double evaluation = treksMonthThis.getDouble(i);
                        treksDataMonthThis.add(new Entry(i+1, (float)evaluation));
                    }

                    JSONArray plansMonthPrevious = plans.getJSONArray("previous_month");
                    for(int i=0; i < plansMonthPrevious.length(); i++){
                        double evaluation = plansMonthPrevious.getDouble(i);
                        plansDataMonthPrevious.add(new Entry(i+1, (float)evaluation));
                    }

                    JSONArray plansMonthThis = plans.getJSONArray("this_month");
                    for(int i=0; i < plansMonthThis.length(); i++){
                        double evaluation = plansMonthThis.getDouble(i);
                        plansDataMonthThis.add(new Entry(i+1, (float)evaluation));
                    }


                    // Ascents, treks and plans share one chart. Each kind gets its own colour, and
                    // within a kind the previous month is dashed and the current month filled.
                    lineColor = getResources().getColor(R.color.colorPrimary);
                    LineDataSet ascentsDataMonthPreviousDataSet = new LineDataSet(ascentsDataMonthPrevious, getString(R.string.Ascents));
                    ascentsDataMonthPreviousDataSet.setLineWidth(1.5f);
                    ascentsDataMonthPreviousDataSet.enableDashedLine(itemWidth, itemSpace, 0);
                    ascentsDataMonthPreviousDataSet.setColor(lineColor);
                    ascentsDataMonthPreviousDataSet.setDrawCircles(false);
                    ascentsDataMonthPreviousDataSet.setDrawValues(false);

                    LineDataSet ascentsDataMonthThisDataSet = new LineDataSet(ascentsDataMonthThis, getString(R.string.Ascents));
                    ascentsDataMonthThisDataSet.setLineWidth(1.5f);
                    ascentsDataMonthThisDataSet.setColor(lineColor);
                    ascentsDataMonthThisDataSet.setDrawFilled(true);
                    ascentsDataMonthThisDataSet.setFillColor(lineColor);
                    ascentsDataMonthThisDataSet.setFillAlpha(120);
                    ascentsDataMonthThisDataSet.setDrawCircles(false);
                    ascentsDataMonthThisDataSet.setDrawValues(false);

                    lineColor = getResources().getColor(R.color.trek);
                    LineDataSet treksDataMonthPreviousDataSet = new LineDataSet(treksDataMonthPrevious, getString(R.string.Treks));
                    treksDataMonthPreviousDataSet.setLineWidth(1.5f);
                    treksDataMonthPreviousDataSet.enableDashedLine(itemWidth, itemSpace, 0);
                    treksDataMonthPreviousDataSet.setColor(lineColor);
                    treksDataMonthPreviousDataSet.setDrawCircles(false);
                    treksDataMonthPreviousDataSet.setDrawValues(false);

                    LineDataSet treksDataMonthThisDataSet = new LineDataSet(treksDataMonthThis, getString(R.string.Treks));
                    treksDataMonthThisDataSet.setLineWidth(1.5f);
                    treksDataMonthThisDataSet.setColor(lineColor);
                    treksDataMonthThisDataSet.setDrawFilled(true);
                    treksDataMonthThisDataSet.setFillColor(lineColor);
                    treksDataMonthThisDataSet.setFillAlpha(120);
                    treksDataMonthThisDataSet.setDrawCircles(false);
                    treksDataMonthThisDataSet.setDrawValues(false);

                    lineColor = getResources().getColor(R.color.plan);
                    LineDataSet plansDataMonthPreviousDataSet = new LineDataSet(plansDataMonthPrevious, getString(R.string.Plans));
                    plansDataMonthPreviousDataSet.setLineWidth(1.5f);
                    plansDataMonthPreviousDataSet.enableDashedLine(itemWidth, itemSpace, 0);
                    plansDataMonthPreviousDataSet.setColor(lineColor);
                    plansDataMonthPreviousDataSet.setDrawCircles(false);
                    plansDataMonthPreviousDataSet.setDrawValues(false);

                    LineDataSet plansDataMonthThisDataSet = new LineDataSet(plansDataMonthThis, getString(R.string.Plans));
                    plansDataMonthThisDataSet.setLineWidth(1.5f);
                    plansDataMonthThisDataSet.setColor(lineColor);
                    plansDataMonthThisDataSet.setDrawFilled(true);
                    plansDataMonthThisDataSet.setFillColor(lineColor);
                    plansDataMonthThisDataSet.setFillAlpha(120);
                    plansDataMonthThisDataSet.setDrawCircles(false);
                    plansDataMonthThisDataSet.setDrawValues(false);

                    // The sets are added in pairs per kind, previous month before current, so each
                    // filled line is drawn over its dashed one.
                    LineData activityGraphData = new LineData(
                        ascentsDataMonthPreviousDataSet, ascentsDataMonthThisDataSet,
                        treksDataMonthPreviousDataSet, treksDataMonthThisDataSet,
                        plansDataMonthPreviousDataSet, plansDataMonthThisDataSet
                    );

                    binding.recordsGraph.setData(activityGraphData);
                    binding.recordsGraph.invalidate();


                    // LOGS

                    Report logPreviewLastEntry = null;
                    // "last_entry" is optional. Checking has() first avoids the JSONException that
                    // getJSONObject would throw, and keeps the description empty when the key is
                    // absent.
                    if(reports.has("last_entry")){
                        JSONObject lastEntryJson = reports.getJSONObject("last_entry");
                        logPreviewLastEntry = new Report(lastEntryJson);
                    }

                    int totalReports = reports.getInt("total");

                    // If the preview array cannot be turned into a list of reports, the empty
                    // default list is used and no preview rows are added.
                    ArrayList<Report> logPreview = JsonListParser.toListOrDefault(reports.getJSONArray("preview"), Report.class, new ArrayList<>());

                    // The view's tag holds the total seen at the previous refresh. For example, a
                    // tag of 40 and a new total of 43 give "43(+3)". On the first load there is no
                    // tag, so previousLastValue stays 0 and no suffix is added. A smaller total
                    // gives a negative difference and no suffix either.
                    int previousLastValue = 0;
                    if(binding.logs.getTag() instanceof Integer){
                        previousLastValue = (int)binding.logs.getTag();
                    }

                    String totalReportsDescription = String.valueOf(totalReports);
                    int logsCountBetweenRefresh = totalReports - previousLastValue;
                    if(logsCountBetweenRefresh > 0 && previousLastValue > 0){
                        totalReportsDescription += "(+"+logsCountBetweenRefresh+")";
                    }

                    binding.logs.getTitleValueRow().setValue(totalReportsDescription);
                    // The tag is saved only after the difference has been worked out, so the next
                    // refresh compares against this total.
                    binding.logs.setTag(totalReports);

                    if(logPreviewLastEntry == null){
                        binding.logs.getTitleValueRow().setDescription(null);
                    } else {
                        // The entry date, or the current time when the report has none, is shown
                        // relative to now at minute resolution, so very recent entries are
                        // reported in minutes rather than seconds.
                        CharSequence logPreviewLastEntryReportDate = DateUtils.getRelativeTimeSpanString(
                            logPreviewLastEntry.dateOrDefault(Calendar.getInstance()).getTimeInMillis(),
                            Calendar.getInstance().getTimeInMillis(),
                            DateUtils.MINUTE_IN_MILLIS
                        );
                        binding.logs.getTitleValueRow().setDescription(logPreviewLastEntryReportDate+" ("+ logPreviewLastEntry.name+")");
                    }

                    // Old rows are removed first, otherwise every refresh would append another
                    // copy of the preview.
                    binding.logs.clearEntries();

                    for(Report log: logPreview){
                        // Built with the activity as context rather than the application context,
                        // as views placed in this activity's layout need.
                        LogEntryView logPreviewView = new LogEntryView(MainActivity.this);
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        logPreviewView.setLayoutParams(layoutParams);
                        logPreviewView.bind(log, log.name);

                        binding.logs.addEntry(logPreviewView);
                        ViewHelper.applyClickEffect(logPreviewView);
                        logPreviewView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The report is taken back from the clicked view, not from the
                                // loop variable, and shown in a dialog whose listener overrides
                                // nothing.
                                if(v instanceof LogEntryView) {
                                    LogEntryView logButton = (LogEntryView)v;
                                    new LogEntryDialog(MainActivity.this, logButton.getLog(), new LogEntryDialog.LogEntryListener() {

                                    }).show();
                                }
                            }
                        });
                    }

                    Log.d("", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }));

        // The spinner is switched on after the request is submitted, so the first load from
        // onCreate shows it too, not only a swipe.
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the layout through its binding class; every view used in this class is reached
        // through this field.
        binding = ManagerMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        handler = new Handler();
        session = new LoggedUser(getApplicationContext());
        // Placeholder toast with empty text, so code that cancels the shared toast before
        // replacing it has an object to call cancel() on.
        toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // A missing user id or a missing "manager.general" scope closes the screen at once. The
        // return skips the chart setup, the button handlers and the first refresh.
        if(!session.hasUserId()){
            Toast.makeText(getApplicationContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if(!session.hasAdminScope("manager.general")){
            Toast.makeText(getApplicationContext(), getString(R.string.Access_denied), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // Without the earnings scope the block is only hidden; loadStatistics still reads and
        // fills it.
        if(!session.hasAdminScope("manager.earnings")){
            binding.earningsBlock.setVisibility(View.GONE);
        } else {
            binding.earningsBlock.setVisibility(View.VISIBLE);
        }

        // The three charts get the same setup: x labels at the bottom, no touch input, the left
        // axis without labels or grid, the right axis starting at 0, and no description text.
        binding.earningsGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        binding.earningsGraph.setTouchEnabled(false);
        binding.earningsGraph.getAxisLeft().setDrawLabels(false);
        binding.earningsGraph.getAxisLeft().setDrawGridLines(false);
        binding.earningsGraph.getAxisRight().setAxisMinimum(0);
        binding.earningsGraph.getDescription().setEnabled(false);

        binding.usersGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        binding.usersGraph.setTouchEnabled(false);
        binding.usersGraph.getAxisLeft().setDrawLabels(false);
        binding.usersGraph.getAxisLeft().setDrawGridLines(false);
        binding.usersGraph.getAxisRight().setAxisMinimum(0);
        binding.usersGraph.getDescription().setEnabled(false);

        binding.recordsGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        binding.recordsGraph.setTouchEnabled(false);
        binding.recordsGraph.getAxisLeft().setDrawLabels(false);
        binding.recordsGraph.getAxisLeft().setDrawGridLines(false);
        binding.recordsGraph.getAxisRight().setAxisMinimum(0);
        binding.recordsGraph.getDescription().setEnabled(false);


        // The buttons below either open another screen or start a background request.
        binding.approveMapObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ApproveMapObjectActivity.class);
                startActivity(intent);
            }
        });

        binding.manageRanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ManageRangesActivity.class);
                startActivity(intent);
            }
        });

        binding.viewUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UsersActivity.class);
                startActivity(intent);
            }
        });

        binding.viewUnverifiedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UnverifiedUsersActivity.class);
                startActivity(intent);
            }
        });

        // Cancels any clear request still pending, submits a new one, then shows a processing
        // toast. The success callback cancels that toast and resets the logs block.
        binding.clearLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clearLogsFuture != null){
                    clearLogsFuture.cancel(true);
                }

                clearLogsFuture = executor.submitWithResult(new RemoveAllLogsRequest(getApplicationContext(), new BaseRequest.Callback<Integer>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(Integer value, Response response) {
                        // The processing toast set at the end of the click handler is still in
                        // this field here, so it is cancelled before the success message replaces
                        // it.
                        toast.cancel();
                        toast = Toast.makeText(getApplicationContext(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT);
                        toast.show();
                        // The count and rows are reset locally; the tag used for the "(+n)" suffix
                        // keeps the last refreshed total.
                        binding.logs.getTitleValueRow().setValue("0");
                        binding.logs.getTitleValueRow().setDescription(null);
                        binding.logs.clearEntries();
                    }
                }));

                toast = Toast.makeText(getApplicationContext(), getString(R.string.Processing_request), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        binding.viewLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LogNamesActivity.class);
                startActivity(intent);
            }
        });

        // Uses its own local processing toast rather than the shared field, so this flow does not
        // cancel, and is not cancelled by, the clear-logs and e-mail toasts.
        binding.resetMySummitMembership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Toast processingToast = Toast.makeText(getApplicationContext(), getString(R.string.Processing_request), Toast.LENGTH_SHORT);
                processingToast.show();

                if(loginFuture != null){
                    loginFuture.cancel(true);
                }

                // The time the server returns is stored on the session and saved. The broadcast
                // then lets receivers elsewhere in the app react to the changed user.
                loginFuture = executor.submitWithResult(new TimeRequest(getApplicationContext(), new BaseRequest.Callback<Calendar>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        processingToast.cancel();
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(Calendar value, Response response) {
                        processingToast.cancel();
                        Toast.makeText(getApplicationContext(), getString(R.string.Successful), Toast.LENGTH_SHORT).show();
                        session.setSummit(value);
                        session.save(getApplicationContext(), true);
                        sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.loggedUser.update"));
                    }
                }));
            }
        });


        // A short click submits the request with true and a long press with false. Both share
        // emailFuture, so either one cancels a pending request from the other.
        binding.deformMyEmails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(emailFuture != null){
                    emailFuture.cancel(true);
                }

                emailFuture = executor.submitWithResult(new DeformRequest(getApplicationContext(), true, new BaseRequest.Callback<String[]>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        toast.cancel();
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(String[] value, Response response) {
                        toast.cancel();
                        // The returned addresses are joined with ", " into a single message.
                        String emailList = StringListCodec.join(value, ", ", null);
                        toast = Toast.makeText(MainActivity.this, "Emails " + emailList + " successfully deformed", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }));

                toast = Toast.makeText(MainActivity.this, R.string.Processing_request, Toast.LENGTH_LONG);
                toast.show();
            }
        });

        binding.deformMyEmails.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(emailFuture != null){
                    emailFuture.cancel(true);
                }

                emailFuture = executor.submitWithResult(new DeformRequest(getApplicationContext(), false, new BaseRequest.Callback<String[]>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        toast.cancel();
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(String[] value, Response response) {
                        toast.cancel();
                        String emailList = StringListCodec.join(value, ", ", null);
                        toast = Toast.makeText(MainActivity.this, "Emails " + emailList + " successfully undeformed", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }));


                toast = Toast.makeText(MainActivity.this, R.string.Processing_request, Toast.LENGTH_LONG);
                toast.show();
                // Returning true consumes the long press, so the short-click handler does not also
                // run.
                return true;
            }
        });

        // The listener is registered before the first refresh, which loads the statistics as soon
        // as the screen opens.
        binding.swipeRefreshLayout.setOnRefreshListener(this);
        onRefresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if(statisticsFuture != null){
            statisticsFuture.cancel(true);
        }

        if(loginFuture != null){
            loginFuture.cancel(true);
        }

        if(clearLogsFuture != null){
            clearLogsFuture.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        loadStatistics();
    }

    /**
     * Pager with two pages: page 0 is a bar chart of disk usage and page 1 a bar chart of "db"
     * table sizes. Both data sets are built once in the constructor, and each page builds a new
     * chart from them.
     */
    public static class StoragePagerAdapter extends PagerAdapter {

        private BarDataSet diskDataSet;
        private BarDataSet databaseDataSet;
        /**
         * Stay 0 if parsing fails before they are assigned. loadStatistics adds them together for
         * the total size shown above the pager.
         */
        private float diskMb = 0;
        private float databaseMb = 0;

        /**
         * Any exception in the body is printed and the constructor returns. Fields assigned before
         * the failure keep their values and the rest keep their defaults.
         */
        public StoragePagerAdapter(Context context, JSONObject disk, JSONObject db) {
            JSONObject dbTables = new JSONObject();
            try {
                dbTables = db.getJSONObject("tables");

                // Byte counts become megabytes by dividing by 1024 twice; for example 5242880
                // bytes gives 5.0.
                double diskTotalMb = disk.getLong("total") / 1024.0 / 1024.0;
                diskMb = (float)diskTotalMb;
                double diskPictureProfiles = disk.getLong("profilePictures") / 1024.0 / 1024.0;
                double diskPictureBackgrounds = disk.getLong("backgroundPictures") / 1024.0 / 1024.0;
                double diskPicturePeaks = disk.getLong("peaks") / 1024.0 / 1024.0;
                double diskPictureRecords = disk.getLong("records") / 1024.0 / 1024.0;

                databaseMb = (float)(db.getLong("total") / 1024.0 / 1024.0);

                int dbPeaksSize = dbTables.getInt("peaks");
                int dbTrailsSize = dbTables.getInt("trails");

                // The disk bars have fixed x positions 0 to 3, and their heights are in megabytes.
                ArrayList<BarEntry> diskSet = new ArrayList<BarEntry>();
                diskSet.add(new BarEntry(0, (float)diskPictureProfiles, "Profile pictures"));
                diskSet.add(new BarEntry(1, (float)diskPictureBackgrounds, "Background pictures"));
                diskSet.add(new BarEntry(2, (float)diskPicturePeaks, "Peaks"));
                diskSet.add(new BarEntry(3, (float)diskPictureRecords, "Records"));


                // The legend label carries the disk total rounded to one decimal, in the same way
                // as the total shown on the dashboard.
                diskDataSet = new BarDataSet(diskSet, context.getString(R.string.Disk) + ": " + Math.round(diskMb*10)/10.0 + "MB");
                diskDataSet.setColors(ColorTemplate.LIBERTY_COLORS);
                diskDataSet.setDrawValues(false);

                ArrayList<BarEntry> databaseSet = new ArrayList<BarEntry>();

                // The bars follow the key order returned by the JSONObject iterator.
                Iterator<String> keys = dbTables.keys();
                int keyCount = 0;
                while(keys.hasNext()){
                    String key = keys.next();
                    try {
                        long tableSize = dbTables.getLong(key);
                        // tables below 1 MB are skipped without taking a position
                        if(tableSize < 1024*1024) {
                            continue;
                        }
                        // The bar height is the raw byte count, which the right-axis formatter in
                        // instantiateItem turns into B, kB or MB.
                        databaseSet.add(new BarEntry(keyCount, tableSize, key));
                    } catch (JSONException e){
                    }
                    // A table whose size is not a number still takes an x position but adds no bar.
                    // A table under 1 MB adds neither, because continue jumps past this increment.
                    keyCount++;
                }

                // The legend label carries the "db" total in megabytes, rounded to one decimal.
                databaseDataSet = new BarDataSet(databaseSet, " DB: " + Math.round(databaseMb*10)/10.0 + "MB");
                databaseDataSet.setColors(ColorTemplate.LIBERTY_COLORS);
                databaseDataSet.setDrawValues(false);
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {


            BarChart barChart = new BarChart(container.getContext());
            barChart.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));

            // Horizontal and bottom padding of 10dp, converted to pixels; the top padding is 0.
            barChart.setPadding(
                DisplayUnits.dpToPx(container.getContext(), 10.0),
                DisplayUnits.dpToPx(container.getContext(), 0.0),
                DisplayUnits.dpToPx(container.getContext(), 10.0),
                DisplayUnits.dpToPx(container.getContext(), 10.0)
            );

            container.addView(barChart);

            // The x and left axes are disabled, so the right axis is the only one that draws
            // labels.
            barChart.getXAxis().setEnabled(false);
            barChart.getXAxis().setDrawAxisLine(true);
            barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            barChart.setTouchEnabled(false);

            barChart.getAxisLeft().setEnabled(false);
            barChart.getAxisLeft().setDrawAxisLine(true);

            barChart.getDescription().setEnabled(false);

            // Scales the axis labels by size. For example, 1536 gives 1.5, which rounds to "2kB",
            // and 2621440 gives 2.5, which rounds to "3MB"; values below 1024 keep their float
            // form with "B".
            barChart.getAxisRight().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    String size;
                    if(value < 1024){
                        size = value + "B";
                    } else if(value < 1024*1024){
                        size = Math.round(value/1024.0f)+"kB";
                    } else {
                        size = Math.round(value/1024.0f/1024.0f)+"MB";
                    }

                    return size;
                }
            });

            // Any position other than 0 shows the "db" chart; getCount limits positions to 0 and
            // 1.
            if(position == 0){
                barChart.setData(new BarData(diskDataSet));
            } else {
                barChart.setData(new BarData(databaseDataSet));
            }

            barChart.invalidate();

            return barChart;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the chart that instantiateItem returned for this page.
            if(object instanceof View){
                container.removeView((View)object);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches its view only when both are the same chart object, since
            // instantiateItem returns the chart it adds.
            return view == object;
        }
    }
}

/*
 * Fetches a JSON array of monthly purchase-log periods and shows one scrollable text page per
 * element in a ViewPager, opening on the last element. Each element is read for "year" and "month"
 * to title the action bar, and for "content" to fill its page. The array is replaced whole when
 * the request returns, and the adapter reads it directly on every call. Selecting a page also
 * scrolls its text to the bottom.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.network.request.ArrayRequest;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLogsActivity extends AppCompatActivity {

  private final ExecutorWrapper executor;
  private ViewPager viewPager;
  private MonthPagerAdapter pagerAdapter;
  private Future<?> loadFuture;
  /**
   * Starts as an empty array so getCount returns 0 before any data arrives.
   */
  private JSONArray purchase_logs = new JSONArray();

  public PurchaseLogsActivity() {
    executor = ExecutorWrapper.newSingleThreadPool();
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_manager_purchase_logs);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    viewPager = findViewById(R.id.viewPager);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override public void onPageScrollStateChanged(int state) {

      }

      // Calendar months count from zero, so a "month" of 0 shows as January and 11 as December.
      // The day is fixed to 1.
      @Override public void onPageSelected(int position) {
        try {
          // Show the month of the selected page in the action bar
          JSONObject period = purchase_logs.getJSONObject(position);
          int year = period.getInt("year");
          int month = period.getInt("month");

          if (getSupportActionBar() != null) {
            Calendar c = Calendar.getInstance();
            c.set(year, month, 1);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            getSupportActionBar().setTitle(dateFormat.format(c.getTime()));
          }

          // Pages are found by their position tag: the pager's children are not kept in page order.
          View page = viewPager.findViewWithTag(position);
          // The page can be missing when the pager has not built it yet, hence the null check.
          if (page != null) ((ScrollView) page).fullScroll(View.FOCUS_DOWN);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    if (loadFuture != null) loadFuture.cancel(true);
    loadFuture = executor.submitWithResult(new ArrayRequest(getApplicationContext(),
            new BaseRequest.Callback<JSONArray>() {

              @Override public void onResult(JSONArray jsonArray, Response resp) {
                purchase_logs = jsonArray;
                pagerAdapter = new MonthPagerAdapter();
                viewPager.setAdapter(pagerAdapter);
                // Opens on the final element of the array. The page index goes from 0 to length -
                // 1.
                viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
              }

              // If loading fails the message is shown and the screen closes, since there is
              // nothing to page through.
              @Override public Context getErrorContext(Response resp) {
                Toast.makeText(getApplicationContext(), resp.message, Toast.LENGTH_SHORT).show();
                finish();

                return null;
              }
            }));
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (loadFuture != null) loadFuture.cancel(true);
  }

  /**
   * Pages are built in code. Each ScrollView is tagged with its position so onPageSelected can
   * find it with findViewWithTag.
   */
  private class MonthPagerAdapter extends PagerAdapter {

    public ViewGroup container;

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override public int getCount() {
      return purchase_logs.length();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      this.container = container;

      // Starts from an empty object, so an unreadable element becomes a blank page rather than an
      // exception.
      JSONObject period = new JSONObject();
      try {
        period = purchase_logs.getJSONObject(position);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // The 10dp margin is converted to pixels for the current screen density.
      int px10dp = DisplayUtils.dpToPx(getApplicationContext(), 10.0);
      ScrollView scrollView = new ScrollView(getApplicationContext());
      scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      scrollView.setTag(position);

      TextView entriesTextView = new TextView(getApplicationContext());
      FrameLayout.LayoutParams entriesLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      entriesLayoutParams.setMargins(px10dp, px10dp, px10dp, px10dp);
      entriesTextView.setLayoutParams(entriesLayoutParams);
      scrollView.addView(entriesTextView);

      // Without a "content" key the text view stays empty.
      if (period.has("content")) {
        try {
          entriesTextView.setText(period.getString("content"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      container.addView(scrollView);
      return scrollView;
    }

    /**
     * The object returned by instantiateItem is the page view itself, so a plain identity check is
     * enough.
     */
    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }
}

/*
 * Fetches the statistics for LoggedUser's id in one background request started in onCreate, with a
 * progress screen shown until it completes. The result replaces yearStats, which both the pager
 * adapter and the page-change listener read by position, so the adapter is attached only once the
 * data is in. On error the response message is shown as a toast and the activity closes; onDestroy
 * cancels a request still pending.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserStatsRequest;
import eu.branevex.peakfinder.binding.MyStatsBinding;
import eu.branevex.peakfinder.layout.YearsStatsView;
import eu.branevex.peakfinder.model.PeakStatistics;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.concurrent.Future;

/**
 * Shows the user's statistics in a pager with one page per PeakStatistics entry. The action bar shows
 * the year of the current page in the subtitle.
 */
public class MyStatsActivity extends PFActivity {

    private MyStatsBinding binding;
    /**
     * Replaced whole by the request result; every page and subtitle lookup indexes into it.
     */
    private PeakStatistics yearStats = new PeakStatistics();
    private Future<?> loadTask = null;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = MyStatsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        binding.progressScreen.showMessageResource(R.string.Downloading_data);

        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A position outside the list falls back to an empty YearStatistics, so the subtitle
                // shows that object's default year.
                PeakStatistics.YearStatistics stats = new PeakStatistics.YearStatistics();
                if (position >= 0 && position < yearStats.size()) {
                    stats = yearStats.get(position);
                }
                ActionBar actionBar = MyStatsActivity.this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setSubtitle(String.valueOf(stats.year));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (loadTask != null) loadTask.cancel(true);
        loadTask = executor.submit(new GetUserStatsRequest(getApplicationContext(), LoggedUser.getUserId(getApplicationContext()), new BaseRequest.Callback<PeakStatistics>() {
            @Override
            public Context getErrorContext(Response errorResponse) {
                Toast.makeText(getApplicationContext(), errorResponse.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onResult(PeakStatistics result, Response response) {

                // The progress screen covers the pager until the data arrives, and is hidden
                // before the adapter is attached.
                binding.progressScreen.hide();
                yearStats = result;
                binding.viewPager.setAdapter(new YearsPagerAdapter());
                // Opens on the last entry; an empty result leaves the pager with no pages. The pager
                // reports no selection for a single page, so its year is set here.
                if (yearStats.size() > 0) {
                    binding.viewPager.setCurrentItem(yearStats.size() - 1);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setSubtitle(String.valueOf(yearStats.get(yearStats.size() - 1).year));
                }
            }
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null)
            loadTask.cancel(true);
    }

    /**
     * Builds one YearsStatsView per entry on demand and removes it when the pager discards the
     * page; the view itself serves as the page key, which is why isViewFromObject compares by
     * identity.
     */
    private class YearsPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PeakStatistics.YearStatistics stats = new PeakStatistics.YearStatistics();
            // Uses the same out-of-range fallback as the page listener, so an invalid position
            // gets an empty YearStatistics.
            if (position >= 0 && position < yearStats.size()) {
                stats = yearStats.get(position);
            }
            YearsStatsView view = new YearsStatsView(container.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setYearsStats(stats);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return yearStats.size();
        }

        @Override
        public boolean isViewFromObject(View aView, Object anObject) {
            return aView == anObject;
        }
    }
}

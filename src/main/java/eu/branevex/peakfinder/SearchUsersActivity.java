/*
 * Shows a searchable, paged list of user profiles filtered by free text and country, and opens a
 * user's page when a row is tapped. The list view pulls each page through the provider, whose
 * buildParams reads the current text, country and search options at request time. Typing clears
 * the list and schedules a reload after a 200 ms pause, restarting the delay on each keystroke;
 * changing the country clears the list. Two toolbar items with ids 0 and 1 trigger a search or
 * toggle the filter panel, handled in onOptionsItemSelected.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import app.location.BitmapUtils;
import app.location.ViewHelper;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.binding.SearchUsersBinding;
import eu.branevex.peakfinder.layout.LoadContentListView;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

public class SearchUsersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private LoadContentListView<UserProfile[]> contentList;
    private SearchUsersBinding binding;
    /**
     * Serialized into the "options" request parameter on every page request.
     */
    private UserOptions searchOptions = new UserOptions(4900);

    private boolean initialLoad = true;
    /**
     * Lets the country listener ignore its first selection event, so the country set in onCreate
     * does not clear the initial load.
     */
    private boolean skipFirstSelection = true;

    private ExecutorWrapper executor;
    private Future<?> loadTask;

    private Handler handler;
    /**
     * Shared instance so afterTextChanged can remove a pending reload before posting a new one.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {

            contentList.getContent();
        }
    };

    /**
     * Creates a single-thread executor when the activity object is built, before onCreate runs.
     */
    public SearchUsersActivity() {

        executor = ExecutorWrapper.newSingleThreadPool();
        loadTask = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Configures the list and its listeners, then starts the first load with the default text and
     * the "all" country.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = SearchUsersBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Created in onCreate, so it posts reload runnables to the main thread's looper.
        handler = new Handler();
        setSupportActionBar(binding.toolbar);

        contentList = binding.listView;
        binding.countrySpinner.addAllOption();

        ViewHelper.setHeight(binding.loadingSearchProgressBar, ViewGroup.LayoutParams.MATCH_PARENT);

        String countryIsoId = Locale.getDefault().getCountry();

        countryIsoId = "all";
        binding.countrySpinner.setSelectedCountry(countryIsoId);

        contentList.setLoadingView(null);
        // Twelve is passed as the page size the list uses when calling the provider.
        contentList.configure(Action.USERS_SEARCH, 12);
        contentList.setProvider(
                new LoadContentListView.ContentProvider<UserProfile[]>() {
                    @Override
                    public UserProfile[] fetchPage(
                            int page,
                            int pageSize) {
                        return new UserProfile[0];
                    }

                    // Built fresh for each page, so a page requested after a text or country
                    // change uses the new values.
                    @Override
                    public Map<String, String> buildParams(
                            int page,
                            int pageSize) {

                        Params params;
                        params = new Params();
                        // Leading and trailing spaces are dropped, so "  anna " is sent as "anna".
                        params.put("text", binding.searchTextInput.getText().toString().trim());
                        params.put("country_iso_id", binding.countrySpinner.getSelectedCountryIsoId());
                        params.putInt("limit", pageSize);
                        params.putInt("offset", page);
                        params.putJsonObject("options", searchOptions.toJson());

                        return params;
                    }

                    @Override
                    public Context handleError(
                            Response response) {

                        // Returns the application context for error display; no error-specific
                        // handling is done here.
                        return getApplicationContext();
                    }

                    @Override
                    public View createView(
                            Object item) {

                        UserRowSimple view = new UserRowSimple(SearchUsersActivity.this);
                        view.setLayoutParams(
                                new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                        );
                        view.setUser((UserProfile) item);
                        return view;
                    }

                    @Override
                    public List<Object> toItems(
                            UserProfile[] page) {

                        return new ArrayList<>(Arrays.asList(page));
                    }
                }
        );
        // Shows the full-height progress bar only while a page is loading.
        contentList.setContentLoadingStateChangeListener(
                new LoadContentListView.LoadingStateListener() {
                    @Override
                    public void onLoadingStateChanged(
                            boolean loading) {

                        binding.loadingSearchProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                }
        );

        binding.countrySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> adapterView,
                            View view,
                            int i,
                            long l) {

                        // Only the first event is skipped; every later country change clears the
                        // list.
                        if (skipFirstSelection) {
                            skipFirstSelection = false;
                            return;
                        }
                        contentList.clearContent();
                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> adapterView) {
                    }
                }
        );


        binding.searchTextInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count) {
                    }

                    // Each keystroke clears the list, cancels the pending reload and reposts it;
                    // typing "abc" quickly produces one fetch, about 200 ms after the "c". An open
                    // filter panel is hidden as soon as typing starts.
                    @Override
                    public void afterTextChanged(
                            Editable s) {
                        contentList.clearContent();
                        initialLoad = false;

                        handler.removeCallbacks(reloadRunnable);
                        handler.postDelayed(reloadRunnable, 200);

                        if (binding.filterContainer.getVisibility() == View.VISIBLE) {
                            binding.filterContainer.setVisibility(View.GONE);
                        }
                    }
                }
        );
        contentList.setOnItemClickListener(this);

        contentList.getContent();
    }


    /**
     * Adds the search item (id 0) and the filter item (id 1), each with a white-tinted icon shown
     * on the bar. Because every item is added last, getItem(size - 1) returns the item just added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(
                0,
                0,
                0,
                R.string.to_Search
        );
        final MenuItem usersItem = menu.getItem(
                menu.size() - 1
        );
        final int realPixels = DisplayUtils.dpToPx(getApplicationContext(), 20.0);
        // Scales by area rather than width: if dpToPx returns 40 for 20 dp, the target is 1600
        // pixels, about 40 by 40 for a square icon.
        Bitmap bitmap = BitmapUtils.scaleToArea(
                BitmapFactory.decodeResource(getResources(), R.drawable.search_ico),
                realPixels * realPixels
        );
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        DrawableCompat.setTint(bitmapDrawable, Color.WHITE);

        usersItem.setIcon(bitmapDrawable);
        usersItem.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(
                0,
                1,
                0,
                R.string.Filter
        );
        final MenuItem filterItem = menu.getItem(
                menu.size() - 1
        );
        final int realPixels2 = DisplayUtils.dpToPx(getApplicationContext(), 19.0);
        Bitmap bitmap2 = BitmapUtils.scaleToArea(
                BitmapFactory.decodeResource(getResources(), R.drawable.filter_ico),
                realPixels2 * realPixels2
        );
        BitmapDrawable bitmapDrawable2 = new BitmapDrawable(getResources(), bitmap2);
        DrawableCompat.setTint(bitmapDrawable2, Color.WHITE);

        filterItem.setIcon(bitmapDrawable2);
        filterItem.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Only rows whose adapter item is a UserProfile open UserActivity, with the profile's userId
     * as the "userId" extra.
     */
    @Override
    public void onItemClick(
            AdapterView<?> adapterView,
            View view,
            int i,
            long l) {

        if (adapterView.getAdapter().getItem(i) instanceof UserProfile) {
            UserProfile user = (UserProfile) adapterView.getAdapter().getItem(i);

            Intent intent = new Intent(this, UserActivity.class);
            if (user != null) {
                intent.putExtra("userId", user.userId);
            }
            startActivity(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Case 0 has no break when the filter panel is open, so it falls into case 1, where the
        // panel is visible and is therefore hidden. With the panel closed, the search stops at the
        // break and the panel stays closed.
        switch (item.getItemId()) {
            case 0: {
                contentList.clearContent();
                initialLoad = false;
                contentList.getContent();

                if (binding.filterContainer.getVisibility() != View.VISIBLE) {
                    break;
                }
            }
            // Toggles the filter panel: GONE becomes VISIBLE, and any other state becomes GONE.
            case 1: {
                if (binding.filterContainer.getVisibility() == View.GONE) {
                    binding.filterContainer.setVisibility(View.VISIBLE);
                    break;
                }
                binding.filterContainer.setVisibility(View.GONE);
                break;
            }
        }

        return true;
    }
}

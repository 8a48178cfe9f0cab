/*
 * Lists user profiles for a manager in pages, filtered by a typed name, a country spinner and four
 * toggle icons whose on/off state lives in each icon's view tag. loadUsers reads the filters and
 * asks ManagerGetUsersRequest for the next page, using the adapter's row count as offset, then
 * appends the result. Scrolling to the bottom, or a page too short to fill the list, triggers the
 * next call. Typing, the search button and each toggle restart the list with an emptied or fresh
 * adapter and a reset reachedEnd, and the loadSeq counter makes callbacks of superseded loads do
 * nothing. Typing is debounced through a Handler, so only the last keystroke within 200 ms
 * reloads.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.location.ViewHelper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.network.request.ManagerGetUsersRequest;
import eu.branevex.peakfinder.binding.ManagerUserRowBinding;
import eu.branevex.peakfinder.binding.ManagerUsersBinding;
import eu.branevex.peakfinder.layout.CountrySpinner;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserOptions;

import java.util.concurrent.Future;

public class UsersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private DatabaseReference usersRef;
    private FirebaseDatabase database;
    /**
     * Sent as the request limit; a page returning fewer rows than this marks the end of the list.
     */
    private int pageSize = 10;
    /**
     * Stops loadUsers once set; every restart path resets it to false before loading again.
     */
    private boolean reachedEnd = false;

    /**
     * Runs the page requests; the Future from submitWithResult is kept in pendingLoad so a restart
     * or onDestroy can cancel it.
     */
    private final ExecutorWrapper api = ExecutorWrapper.newSingleThreadPool();

    private UserOptions userOptions;
    private UserAdapter adapter;
    private ManagerUsersBinding binding;

    /**
     * Fetches the next page for the current filters. To start over, callers must reset reachedEnd
     * and empty or replace the adapter, because the offset is simply the current row count: with
     * 20 rows shown, the request asks for rows from offset 20.
     */
    private void loadUsers() {

        // A short page already came back for these filters, so no request is sent until a restart
        // resets the flag.
        if(reachedEnd) return;

        // A second fetch started now would ask for the same offset and add the same rows twice.
        // An empty adapter means the list was restarted, so the running fetch is replaced instead.
        if(adapter.getCount() > 0 && pendingLoad != null && !pendingLoad.isCancelled() && !pendingLoad.isDone()) return;

        // Set name
        String adminSearch = binding.name.getText().toString().trim();
        while(adminSearch.contains("  ")) adminSearch = adminSearch.replace("  ", " ");

        // A numeric query is not used as a name
        try {
            // Parses the query only to test it: "1234" succeeds and the name is blanked, while
            // "Ann" or "" throws and keeps the text. A value beyond int range such as
            // "99999999999" also throws, so it is sent as a name.
            Integer.parseInt(adminSearch);
            adminSearch = "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set country
        String isoId = binding.countrySpinner.getSelectedCountryIsoId();
        // The toggle flags are read back from the tags set in onCreate; these casts need those
        // tags set, so loadUsers must not run before onCreate sets them.
        boolean summit = (boolean) binding.hasSummitMembership.getTag();
        boolean hasFriends = (boolean) binding.hasFriends.getTag();
        boolean useEagleEye = (boolean) binding.hasEagleEyeLocation.getTag();
        boolean isVerified = (boolean) binding.isVerified.getTag();

        // Stays shown until the matching callback hides it; a callback dropped by the loadSeq
        // check leaves that to the newer load.
        binding.progressOverlay.setVisibility(View.VISIBLE);

        // Any earlier future still running here belongs to a restarted list and is cancelled.
        if(pendingLoad != null)
            pendingLoad.cancel(true);

        // Each call takes a new number and the callback keeps it. If another load has started
        // since, loadSeq has moved on and the callback drops its rows, so a page for old filters
        // never reaches the adapter that replaced theirs.
        final int seq = ++loadSeq;

        pendingLoad = api.submitWithResult(
                new ManagerGetUsersRequest(getApplicationContext(),
                        adminSearch, isoId, summit,
                        hasFriends, useEagleEye, isVerified,
                        pageSize, adapter.getCount(), userOptions,
                        new BaseRequest.Callback<eu.branevex.peakfinder.model.UserProfile[]>() {
                    @Override
                    public void onResult(UserProfile[] users, Response response) {
                        if(seq != loadSeq) return;
                        binding.progressOverlay.setVisibility(View.GONE);

                        adapter.addAll(users);
                        // With pageSize 10, a page of 10 rows keeps paging open, while a page of 7
                        // or 0 rows ends it.
                        reachedEnd = users.length == 0 || users.length < pageSize;
                        // Deferred to the list's message queue, so the check runs after this
                        // callback returns rather than inside it.
                        binding.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // When the loaded rows do not fill the list, no scroll can reach
                                // the bottom to trigger the next page, so the next page is fetched
                                // right away; this repeats until the list can scroll or a short
                                // page sets reachedEnd.
                                if(!ViewHelper.canScroll(binding.listView) && !reachedEnd) loadUsers();
                            }
                        });
                    }

                    @Override
                    public Context getErrorContext(Response response) {
                        // The overlay is hidden on failure too, so a failed load does not leave it
                        // shown.
                        binding.progressOverlay.setVisibility(View.GONE);
                        return getApplicationContext();
                    }
                }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ManagerUsersBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        database = FirebaseDatabase.getInstance();
        usersRef = database.getReference("users");

        // Debounces reloads while typing
        handler = new Handler();

        // Passed unchanged as userOptions to every page request.
        userOptions = new UserOptions(4900);

        // Restart used by the debounced name search. It empties the existing adapter rather than
        // replacing it, and the empty adapter lets loadUsers pass its in-flight guard and cancel
        // the running fetch.
        reloadTask = new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                binding.listView.setAdapter(adapter);
                reachedEnd = false;
                loadUsers();
            }
        };

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Filter options
        binding.hasSummitMembership.setImageDrawable(getResources().getDrawable(R.drawable.summit_ico_gray));
        // The summit toggle shows its state by swapping drawables, so it carries no tint; friends
        // and eagle eye are tinted gray or accent instead, and verified also swaps icons.
        binding.hasSummitMembership.setColorFilter(null);
        // Each toggle starts off; its tag holds the Boolean that the click handler flips and
        // loadUsers reads.
        binding.hasSummitMembership.setTag(false);

        binding.hasFriends.setColorFilter(getResources().getColor(R.color.gray));
        binding.hasFriends.setTag(false);

        binding.hasEagleEyeLocation.setColorFilter(getResources().getColor(R.color.gray));
        binding.hasEagleEyeLocation.setTag(false);

        binding.isVerified.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_circle_status_error));
        binding.isVerified.setTag(false);

        binding.name.addTextChangedListener(new TextWatcher() {
            // Each edit removes the pending reload and schedules it again, so typing "peak"
            // quickly causes one reload 200 ms after the last letter instead of four.
            @Override public void afterTextChanged(Editable editable) {
                handler.removeCallbacks(reloadTask);
                handler.postDelayed(reloadTask, 200);
            }
            @Override public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence cs, int i, int i1, int i2) {}
        });

        adapter = new UserAdapter(this, 0);
        binding.listView.setAdapter(adapter);

        ((CountrySpinner.CountryAdapter)binding.countrySpinner.getAdapter())
                .insert(new Country("", "All countries",
                        getString(R.string.All_countries)), 0);

        binding.search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search restarts with a brand new adapter, so rows of the previous filters are
                // dropped rather than cleared in place.
                adapter = new UserAdapter(UsersActivity.this, 0);
                binding.listView.setAdapter(adapter);
                reachedEnd = false;
                loadUsers();
            }
        });

        binding.hasSummitMembership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the Boolean tag, updates the icon to match and restarts the list with the
                // new filter.
                boolean state = !(boolean) v.getTag();
                binding.hasSummitMembership.setImageDrawable(getResources().getDrawable(state ? R.drawable.summit_ico : R.drawable.summit_ico_gray));

                v.setTag(state);

                adapter = new UserAdapter(UsersActivity.this, 0);
                binding.listView.setAdapter(adapter);
                reachedEnd = false;
                loadUsers();
            }
        });

        binding.hasFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean state = !(boolean) v.getTag();
                binding.hasFriends.setColorFilter(getResources().getColor(state ? R.color.accent : R.color.gray));

                v.setTag(state);

                adapter = new UserAdapter(UsersActivity.this, 0);
                binding.listView.setAdapter(adapter);
                reachedEnd = false;

                loadUsers();
            }
        });

        binding.hasEagleEyeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean state = !(boolean) v.getTag();
                binding.hasEagleEyeLocation.setColorFilter(getResources().getColor(state ? R.color.accent : R.color.gray));

                v.setTag(state);

                adapter = new UserAdapter(UsersActivity.this, 0);
                binding.listView.setAdapter(adapter);
                reachedEnd = false;

                loadUsers();
            }
        });

        binding.isVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean state = !(boolean) v.getTag();
                binding.isVerified.setImageDrawable(getResources().getDrawable(state ? R.drawable.ic_status_circle_status_none : R.drawable.ic_status_circle_status_error));

                v.setTag(state);

                adapter = new UserAdapter(UsersActivity.this, 0);
                binding.listView.setAdapter(adapter);
                reachedEnd = false;

                loadUsers();
            }
        });

        // Remembers the latest position from onScroll so onScrollStateChanged can test it once the
        // list stops.
        binding.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int firstVisibleItem = 0, visibleItemCount = 0, totalItemCount = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
                // State 0 is the idle state: a page is requested only after scrolling stops with
                // the last row visible, e.g. first 5 + visible 5 == total 10.
                if (scrollState == 0 && (this.firstVisibleItem + this.visibleItemCount == this.totalItemCount)) {
                    loadUsers();
                }
            }
        });

        binding.listView.setOnItemClickListener(this);

        loadUsers();
    }

    /**
     * pendingLoad is the running page request; loadSeq counts loadUsers calls so callbacks can
     * tell whether they are still current.
     */
    private Future<?> pendingLoad;
    private int loadSeq;
    private Runnable reloadTask;
    private Handler handler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last page request, allowing interruption, when the screen goes away.
        if(pendingLoad != null)
            pendingLoad.cancel(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Opens the detail screen for the tapped profile by its userId; a null item opens nothing.
        UserProfile user = adapter.getItem(position);
        if(user != null)
            startActivity(UserActivity.createIntent(UsersActivity.this, user.userId));
    }

    private class UserAdapter extends ArrayAdapter<UserProfile> {

        public UserAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Reuses a recycled UserRowView when given one and rebinds it. The description shows the
         * first letter of the gender label followed by the age, e.g. a label starting with M and
         * age 34 gives "M34".
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            UserProfile user = getItem(position);
            if(view == null)
                view = new UserRowView(getContext());

            UserRowView row = (UserRowView)view;

            if(user != null) {
                row.bind(user);
                row.getUserRow().getDescriptionView().setVisibility(View.VISIBLE);
                row.getUserRow().getDescriptionView().setText(""+ user.getGender().getLabel(getContext()).charAt(0) + user.getAge());
            }

            return view;
        }
    }

    /**
     * Row for one profile: an embedded UserRowSimple plus badges for summit, friends, eagle eye
     * and verified state, all set on every bind so recycled rows carry nothing over.
     */
    private static class UserRowView extends FrameLayout {

        private UserProfile user;
        private ManagerUserRowBinding binding;

        public UserRowView(Context context) {
            super(context);
            setUp();
        }

        private void setUp() {
            binding = ManagerUserRowBinding.inflate(LayoutInflater.from(getContext()));
            addView(binding.getRoot());
        }

        public UserRowSimple getUserRow() {
            return binding.userRow;
        }

        public void bind(UserProfile user) {
            this.user = user;
            binding.userRow.setUser(user);

            // Summit counts only when a date exists and is active; the date is then formatted with
            // MainActivity.dateFormat, otherwise the icon is grayed with SRC_IN and the date
            // hidden.
            if(user.getSummit() != null && user.isSummitActive()) {
                binding.summit.setColorFilter(null);
                binding.summitExpiration.setVisibility(View.VISIBLE);
                binding.summitExpiration.setText(MainActivity.dateFormat.format(user.getSummit().getTime()));
            } else {
                binding.summit.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                binding.summitExpiration.setVisibility(View.GONE);
                binding.summitExpiration.setText("");
            }

            // The text is friends/requests in both branches, e.g. 3 friends and 1 request give
            // "3/1"; only the tint depends on whether either count is above zero.
            if(user.getFriends().size() > 0 || user.getFriendRequests().size() > 0) {
                binding.friendsIco.setColorFilter(getResources().getColor(R.color.accent));
                binding.friendsText.setText(""+ user.getFriends().size() +"/"+ user.getFriendRequests().size());
            } else {
                binding.friendsIco.setColorFilter(getResources().getColor(R.color.gray));
                binding.friendsText.setText(""+ user.getFriends().size() +"/"+ user.getFriendRequests().size());
            }

            if(user.eagleEye) {
                binding.eagleEye.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
                binding.eagleEyeText.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                binding.eagleEye.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                binding.eagleEyeText.setTextColor(getResources().getColor(R.color.gray));
            }

            // The icon is hidden when there are no last locations; otherwise the text shows their
            // count.
            if(user.getLastLocations().size() == 0) {
                binding.eagleEye.setVisibility(GONE);
                binding.eagleEyeText.setText("");
            } else {
                binding.eagleEye.setVisibility(VISIBLE);
                binding.eagleEyeText.setText(String.valueOf(user.getLastLocations().size()));
            }

            binding.verified.setImageDrawable(
                    androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),
                        user.verified ? R.drawable.ic_status_circle_status_ok : R.drawable.ic_status_circle_status_none, null)
            );
        }
    }
}

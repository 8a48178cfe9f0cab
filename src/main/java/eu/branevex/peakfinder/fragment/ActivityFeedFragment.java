/*
 * Shows a paged feed of ascent or trek records in a LoadContentScrollView and keeps it in step
 * with the feed-type and record-type spinners, the country filter dialog and a refresh broadcast.
 * Each of these triggers, and a swipe, call onRefresh, which clears the feed and asks it to load
 * again. The provider turns the feed view's skip and page size into a records.get request, reads
 * locally stored records for the first page in fetchData, and builds a RecordCardView per record
 * while switching the swipe spinner off. Tapping a card opens the record through recordLauncher,
 * whose result removes or rebinds the matching card in place.
 */
package eu.branevex.peakfinder.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.location.JsonListParser;
import eu.branevex.peakfinder.EnlargedImageActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.RecordActivity;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.binding.ActivityFeedBinding;
import eu.branevex.peakfinder.dialogs.CountryFilterDialog;
import eu.branevex.peakfinder.layout.LoadContentScrollView;
import eu.branevex.peakfinder.layout.NativeAdFrame;
import eu.branevex.peakfinder.layout.RecordCardView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.FragmentCallback;
import eu.branevex.peakfinder.model.PeakList;
import eu.branevex.peakfinder.model.PeakSearch;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.PublicFeedCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Takes care of the activity feed
 */
public class ActivityFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onAttach to the host context when it implements FragmentCallback, otherwise to a
     * callback that does nothing, so it is non-null once the fragment is attached.
     */
    public FragmentCallback listener;
    private LoadContentScrollView<PeakList> feedView;
    private CountryFilterDialog filterDialog;
    private androidx.activity.result.ActivityResultLauncher<RecordActivity.RecordArgs> recordLauncher;
    private Handler handler;
    /**
     * One shared PeakStats instance, sent as "options" with every feed request and handed as
     * returnOptions to each record opened from the feed.
     */
    private final PeakStats feedOptions = new PeakStats(false, 0, 1, 1, 250 * 250, new UserOptions(), new PictureSettings());
    /**
     * Returned by getPageSize. Inside createRequestParams and fetchData the parameter of the same
     * name shadows this field, so the limit sent is whatever the feed view passes in.
     */
    private final int pageSize = 6;
    private final int pageSizeLimit = 7;
    /**
     * Placeholder without a user id until onCreate replaces it, which happens only when getContext() is non-null.
     * Until then MY_ACTIVITIES and FRIENDS_ACTIVITIES requests are refused.
     */
    private LoggedUser currentUser = new LoggedUser(new UserProfile());
    private ActivityFeedBinding binding;
    /**
     * Registered in onCreate only when a context exists and unregistered in onDestroy. A broadcast
     * with the matching action reloads the whole feed from the first page.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Must match the action added to the filter in onCreate. Any other broadcast reaching this
            // receiver is ignored.
            if ("eu.branevex.peakfinder.refresh.activityFeed".equals(intent.getAction())) {
                onRefresh();
            }
        }
    };
    private ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private Future<?> loadTask = null;
    private boolean refreshPending = false;

    /**
     * Reads the feed-type spinner through binding, so it is only usable after onCreateView has
     * inflated the layout.
     */
    private MainActivity.ActivityFeedType getActivityFeedType() {
        return binding.type.getSelectedActivityFeedType();
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View imageView) {
            // The tag is the full path of the record's first picture, set in toViews when the
            // record has at least one picture.
            String path = (String) imageView.getTag();
            startActivity(EnlargedImageActivity.createIntent(getContext(), path));
        }
    };

    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from any other view type are ignored. The launcher used here is registered in
            // onCreateView, so cards can only be tapped once it exists.
            if (v instanceof RecordCardView) {
                RecordCardView card = (RecordCardView) v;
                RecordActivity.RecordArgs r = new RecordActivity.RecordArgs();
                r.recordId = card.recordId;
                r.returnOptions = feedOptions;
                recordLauncher.launch(r);
            }
        }
    };

    /**
     * Finds RecordCardView by recordId and removes it from feed
     *
     * @returns true if found and removed
     */
    private boolean removeRecordView(int recordId) {
        // Scans the loaded content in order and removes the first card whose recordId matches.
        // Returning right after the removal means the loop never advances over the changed content
        // list; false means no loaded card carries that id.
        Iterable<View> views = feedView.getContentViews();

        for (View view : views) {
            if (view instanceof RecordCardView) {
                RecordCardView card = (RecordCardView) view;

                if (card.recordId == recordId) {
                    feedView.removeContentView(card);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebinds the first card with the same id in place, so its position in the feed is kept.
     * Returns false when no loaded card carries the record.
     */
    private boolean updateRecordView(Record record) {
        Iterable<View> views = feedView.getContentViews();

        for (View view : views) {
            if (view instanceof RecordCardView) {
                RecordCardView card = (RecordCardView) view;

                if (card.recordId == record.id) {
                    card.bindRecord(record, currentUser);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentCallback ret = new FragmentCallback() {
            @Override
            public void onFragmentResult(Fragment fragment, int resultCode, int fragmentAction) {
            }
        };
        // Falls back to the empty callback so callers can use listener without a null check
        // whatever the host activity is.
        listener = context instanceof FragmentCallback ? (FragmentCallback) context : ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The filter dialog and the broadcast receiver exist only when getContext() is non-null here. onDestroy
        // must cope with a receiver that was never registered.
        if (getContext() != null) {
            currentUser = new LoggedUser(getContext());
            filterDialog = new CountryFilterDialog(getContext());

            IntentFilter refreshFilter = new IntentFilter();
            refreshFilter.addAction("eu.branevex.peakfinder.refresh.activityFeed");
            getContext().registerReceiver(refreshReceiver, refreshFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = ActivityFeedBinding.inflate(inflater);

        // The callback runs when RecordActivity returns. A null result leaves the feed unchanged;
        // removal is checked before update, so a result marked both removed and updated only
        // removes the card.
        recordLauncher = registerForActivityResult(new RecordActivity.RecordContract(), new androidx.activity.result.ActivityResultCallback<RecordActivity.RecordResult>() {
            @Override
            public void onActivityResult(RecordActivity.RecordResult result) {
                if (result != null) {
                    if (result.isRemoved()) {
                        removeRecordView(result.getRecordId());
                    } else if (result.isUpdated()) {
                        updateRecordView(result.getRecord());
                    }
                }
            }
        });

        binding.swipeRefreshLayout.setOnRefreshListener(this);

        binding.filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.show();
            }
        });

        // Public feed is the default selection; the listener attached below reloads the feed
        // whenever the selection changes.
        binding.type.setSelectedActivityFeedType(MainActivity.ActivityFeedType.PUBLIC_FEED);

        binding.type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only ascents and treks can be chosen, with ascents selected first; the selection becomes
        // the single entry of the filter's types.
        ArrayList<Record.RecordType> values = new ArrayList<>(Arrays.asList(Record.RecordType.ASCENT, Record.RecordType.TREK));
        binding.recordType.setAdapter(values);
        binding.recordType.setSelectedRecordType(Record.RecordType.ASCENT);

        binding.recordType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Relies on filterDialog created in onCreate, so it needs a context at creation time.
        // Confirming the dialog reloads the feed with the new filter.
        this.filterDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int filterId) {
                // update list
                onRefresh();
            }
        });
        // feedView is the same view getScrollView returns.
        this.feedView = binding.cont;
        feedView.setAction(Action.RECORDS_GET);

        feedView.setProvider(new LoadContentScrollView.ContentProvider<PeakList>() {
            @Override
            public Map<String, String> createRequestParams(int skip, int pageSize) {
                // The user id sent in the filter picks the feed: 0 for the public feed, the logged
                // user's id for own activities, and -1 for friends' activities.
                int listUserId = 0;

                Context context = getContext();
                // Returning null refuses the request; the spinner is stopped first so it does not
                // stay on.
                if (context == null) {
                    binding.swipeRefreshLayout.setRefreshing(false);
                    return null;
                }

                if (binding.type.getSelectedActivityFeedType() == MainActivity.ActivityFeedType.MY_ACTIVITIES) {
                    listUserId = currentUser.userId;
                    // The placeholder user set before onCreate has no id, so own and friends'
                    // feeds are refused with a toast until a logged user is loaded.
                    if (!currentUser.hasUserId()) {
                        Toast.makeText(getContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                        binding.swipeRefreshLayout.setRefreshing(false);
                        return null;
                    }
                } else if (binding.type.getSelectedActivityFeedType() == MainActivity.ActivityFeedType.FRIENDS_ACTIVITIES) {
                    listUserId = -1;
                    if (!currentUser.hasUserId()) {
                        Toast.makeText(getContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                        binding.swipeRefreshLayout.setRefreshing(false);
                        return null;
                    }
                } else {
                    MainActivity.ActivityFeedType feedType = binding.type.getSelectedActivityFeedType();
                    if (feedType != MainActivity.ActivityFeedType.PUBLIC_FEED) {
                    }
                }

                // The PeakSearch from the dialog is overwritten with the current user id, record
                // type and paging on every call, so its country choices always travel with the
                // current spinner values.
                PeakSearch filter = filterDialog.getFilter();
                filter.userId = listUserId;
                filter.types = new ArrayList<>(Arrays.asList(binding.recordType.getSelectedRecordType()));
                // Offset carries skip, the number of records already shown, and limit
                // carries the page size, 6 by default.
                filter.offset = skip;
                filter.limit = pageSize;

                // Common params are added first, then the action name, the filter JSON and the
                // shared feed options.
                Params params = new Params();
                BaseRequest.addCommonParams(getContext(), params);
                params.put("request_action", "records.get");
                params.putJsonObject("filter", filter.toJson());
                if (feedOptions != null) {
                    params.putJsonObject("options", feedOptions.toJson());
                }

                // The spinner is switched on once a request is ready and switched off again in
                // toViews or handleError.
                binding.swipeRefreshLayout.setRefreshing(true);
                return params;
            }

            @Override
            public Context handleError(Response response) {
                // Stops the spinner and returns the current context, which can be null once
                // detached, for reporting the error.
                binding.swipeRefreshLayout.setRefreshing(false);
                return getContext();
            }

            @Override
            public int getPageSize() {
                return pageSize;
            }

            @Override
            public View createAdView(int adCount) {
                // No ad is created when the fragment is detached. The ad frame gets the same 10 dp
                // bottom margin as the record cards.
                if (getContext() == null) {
                    return null;
                }

                FrameLayout view = new NativeAdFrame(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = DisplayUtils.dpToPx(getContext(), 10.0);
                view.setLayoutParams(params);
                return view;
            }

            @Override
            public List<View> toViews(PeakList items) {
                List<View> result = new ArrayList<>();
                // A page has arrived, so the spinner is stopped before the cards are built.
                binding.swipeRefreshLayout.setRefreshing(false);
                for (Record record : items) {
                    RecordCardView card = new RecordCardView(getContext());
                    card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    card.bindRecord(record, currentUser);
                    card.setOnClickListener(recordClickListener);
                    // These LinearLayout params with a 10 dp bottom margin replace the ones set
                    // above, spacing cards like the ad frames.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = DisplayUtils.dpToPx(getContext(), 10.0);
                    card.setLayoutParams(layoutParams);
                    //set OnClickLister for card Picture ImageView
                    if (record.getPictures().size() > 0) {
                        card.getPictureView().setTag(record.getPictures().get(0).getFullPath());
                        card.getPictureView().setOnClickListener(imageClickListener);
                    }
                    result.add(card);
                }
                return result;
            }

            @Override
            public PeakList fetchData(int skip, int pageSize) {
                if (getContext() == null) {
                    return null;
                }

                // Stored records are used only for the first page: own activities, friends'
                // activities or the public feed cache by feed type. Any other type parses an empty
                // array, and pages after the first return null.
                if (skip == 0) {
                    JSONArray userFeed = new JSONArray();
                    if (getActivityFeedType() == MainActivity.ActivityFeedType.MY_ACTIVITIES) {
                        userFeed = new OfflineContent.Activities(getContext());
                    } else if (getActivityFeedType() == MainActivity.ActivityFeedType.FRIENDS_ACTIVITIES) {
                        userFeed = new OfflineContent.FriendsActivities(getContext());
                    } else if (getActivityFeedType() == MainActivity.ActivityFeedType.PUBLIC_FEED) {
                        userFeed = new PublicFeedCache(getContext());
                    }

                    try {
                        List<Record> records = JsonListParser.toList(userFeed, Record.class);

                        // A null parse result or a JSONException both end in null.
                        if (records != null) {
                            PeakList peaks = new PeakList();
                            peaks.addAll(records);
                            return peaks;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });

        return this.binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as when onCreate had no context; the catch absorbs it.
        if (getContext() != null) {
            try {
                getContext().unregisterReceiver(refreshReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.handler != null) {
            // A null token removes every pending callback and message on this handler.
            this.handler.removeCallbacksAndMessages(null);
        }

        if (this.loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Returns binded scroll view used to present user feed
     */
    public ScrollView getScrollView() {
        // Needs binding, so it is only valid after onCreateView.
        return this.binding.cont;
    }

    @Override
    public void onRefresh() {
        // The shown content is cleared before loading, so results for the new selection are not
        // appended to the old cards.
        this.refreshPending = false;
        this.feedView.clearContent();
        this.feedView.getContent();
    }
}

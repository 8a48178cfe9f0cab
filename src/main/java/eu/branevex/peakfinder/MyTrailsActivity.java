/*
 * Shows the logged-in user's trails as a list that loads more pages as the user scrolls, fetching
 * them through the inherited executor once the base activity reports the session ready.
 * loadNextPage uses the adapter's row count as the offset and pageSize as the limit, appends each
 * result and sets allLoaded when a short page arrives. Tapping a row opens the trail's detail
 * screen. A long press asks for confirmation, submits a removal request and drops the matching
 * row. The add button chains two launchers: the planner returns a list of trails, which is
 * forwarded to the add-trail screen, whose returned trail is inserted at the top of the list.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;

import app.location.ViewHelper;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserTrailsRequest;
import eu.branevex.peakfinder.request.RemoveUserTrailRequest;
import eu.branevex.peakfinder.binding.MyTrailsBinding;
import eu.branevex.peakfinder.dialogs.ColoredButtonDialog;
import eu.branevex.peakfinder.layout.TrailRowView;
import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserTrail;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class MyTrailsActivity extends PFActivity implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener  {

    private MyTrailsBinding binding;
    private TrailAdapter adapter;
    /**
     * Built once in onCreate and passed unchanged to every page request, every detail launch and
     * every add-trail request as its return options.
     */
    private SnapshotOptions searchParams;
    private ActivityResultLauncher<UsersTrailActivity.TrailRequest> detailLauncher;
    private ActivityResultLauncher<Boolean> planLauncher;
    private ActivityResultLauncher<AddUsersTrailActivity.TrailRequest> addTrailLauncher;
    /**
     * The most recent page request; it is replaced on each load and cancelled in onDestroy.
     */
    private Future<?> loadTask;
    /**
     * Only one removal request is tracked at a time: confirming another removal cancels the
     * previous one before this reference is overwritten.
     */
    private Future<?> deleteTask;
    /**
     * Number of trails asked for per request and also the end-of-list threshold: a page shorter
     * than this means nothing more remains on the server.
     */
    private int pageSize = 10;
    /**
     * Once true, loadNextPage returns at once; nothing in this class sets it back to false, so the
     * list never grows by paging again while this activity lives.
     */
    private boolean allLoaded = false;
    /**
     * Set once the session is ready and a user is logged in; scrolling loads nothing before that.
     */
    private boolean sessionReady = false;


    /**
     * Loads at most one page per call; onScroll can call it many times in a row, and the guards
     * below turn the extra calls into no-ops.
     */
    private void loadNextPage() {
        // The spinner's visibility doubles as the in-flight flag: it is shown before the request
        // is submitted and hidden in both the result and the error callback, so repeated scroll
        // events at the list end start only one request.
        if (binding.loading.getVisibility() == View.VISIBLE)
            return;

        if (allLoaded)
            return;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        binding.loading.setVisibility(View.VISIBLE);
        // The offset is the current row count, so with 20 trails already shown and pageSize 10
        // this asks for the trails at offsets 20 to 29.
        loadTask = executor.submitWithResult(new GetUserTrailsRequest(
                getApplicationContext(), adapter.getCount(), pageSize, searchParams,
                new BaseRequest.Callback<UserTrail[]>() {
                    @Override
                    public void onResult(UserTrail[] trails, Response error) {

                        // Hidden first so that the spinner guard in loadNextPage lets the
                        // follow-up call in the posted runnable through.
                        binding.loading.setVisibility(View.GONE);

                        adapter.addAll(trails);

                        // The empty-state container is only ever hidden here; it is shown again
                        // only by the removal callback when the last row disappears.
                        if (adapter.getCount() > 0) {
                            binding.noTrailsCont.setVisibility(View.GONE);
                        }

                        // With pageSize 10, a page of 10 leaves allLoaded false, while a page of 7
                        // or 0 sets it true; the length == 0 test only matters if pageSize were 0
                        // or less.
                        allLoaded = trails.length == 0 || trails.length < pageSize;

                        // Keep loading while the list does not fill the screen
                        binding.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the list has laid out the new rows, so canScroll
                                // reflects them; if the rows still fit on screen, no scroll
                                // gesture can reach the bottom, so the next page is requested
                                // directly.
                                if (!ViewHelper.canScroll(binding.listView) && !allLoaded) {
                                    loadNextPage();
                                }
                            }
                        });
                    }

                    @Override
                    public Context getErrorContext(Response error) {
                        // Error path: the spinner is hidden so a later scroll can retry, and
                        // allLoaded and the rows already shown stay as they were.
                        binding.loading.setVisibility(View.GONE);
                        return getApplicationContext();
                    }
                }));
    }

    /**
     * Called by the base activity on the UI thread once the session objects exist; a missing user
     * id closes the screen before any request is made.
     */
    @Override
    public void onSessionReady() {
        if (!db.hasUserId()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Until this flag is set, onScroll never calls loadNextPage, so scroll events fired during
        // the first layout cannot start a request before the session is ready.
        sessionReady = true;
        loadNextPage();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = MyTrailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        searchParams = new SnapshotOptions();
        searchParams.coincidentTrails = false;
        searchParams.includePath = true;
        searchParams.snapshotArea = 10000;
        searchParams.userOptions = null;


        // A null result means the planner was left without a choice, and nothing happens; a
        // non-null list is forwarded to the add-trail screen, so adding a trail takes these two
        // screens in sequence.
        planLauncher = registerForActivityResult(new HikePlannerActivity.SegmentPickerContract(),
                new ActivityResultCallback<ArrayList<Trail>>() {
            @Override
            public void onActivityResult(ArrayList<Trail> result) {

                if (result != null) {
                    AddUsersTrailActivity.TrailRequest request = new AddUsersTrailActivity.TrailRequest();
                    request.trailPoints = result;
                    request.returnOptions = searchParams;

                    // addTrailLauncher is assigned further down in onCreate, which is fine because
                    // this callback runs only when a result arrives, long after onCreate has
                    // returned.
                    addTrailLauncher.launch(request);
                }
            }
        });

        // The detail screen's result is received but ignored, so the list is not refreshed after
        // returning from it.
        detailLauncher = registerForActivityResult(new UsersTrailActivity.TrailResultContract(),
                new ActivityResultCallback<UsersTrailActivity.TrailResult>() {
            @Override
            public void onActivityResult(UsersTrailActivity.TrailResult result) {

            }
        });

        addTrailLauncher = registerForActivityResult(new AddUsersTrailActivity.TrailResultContract(),
                new ActivityResultCallback<UserTrail>() {
            @Override
            public void onActivityResult(UserTrail result) {
                if (result != null) {
                    // Index 0 puts the new trail at the top of the list.
                    adapter.insert(result, 0);
                }
            }
        });


        ViewHelper.setProgressColor(binding.loading, Color.WHITE);

        // getView builds its rows itself, so the layout resource id given here is never used by
        // getView.
        adapter = new TrailAdapter(this, 0);
        binding.listView.setAdapter(adapter);
        binding.listView.setOnItemClickListener(this);
        binding.listView.setOnItemLongClickListener(this);
        // The scroll listener is what drives paging once the session is ready.
        binding.listView.setOnScrollListener(this);

        binding.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planLauncher.launch(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item is ignored, so only a real trail opens its detail screen, identified by its
        // id together with the shared search options.
        final UserTrail trail = adapter.getItem(position);

        if (trail != null) {
            detailLauncher.launch(new UsersTrailActivity.TrailRequest(trail.id, searchParams));
        }
    }

    /**
     * Returning true consumes the long press, so the regular item click is not delivered for the
     * same gesture.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        final UserTrail trail = adapter.getItem(position);

        if (trail != null) {
            new ColoredButtonDialog(this)
                    .withTitle(getString(R.string.Remove_trail))
                    .withMessage(getString(R.string.Do_you_really_want_to_remove_this_trail))
                    .withPositiveButtonColored(getString(R.string.to_Remove), getResources().getColor(R.color.redDark),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (deleteTask != null) {
                                        deleteTask.cancel(true);
                                    }

                                    deleteTask = executor.submitWithResult(new RemoveUserTrailRequest(
                                            getApplicationContext(), trail.id, null,
                                            new BaseRequest.Callback<UserTrail.UserTrailWithRemoval>() {

                                                @Override
                                                public Context getErrorContext(Response error) {
                                                    // On error the progress dialog is closed and the
                                                    // list is left untouched.
                                                    loadingDialog.dismiss();
                                                    return getApplicationContext();
                                                }

                                                @Override
                                                public void onResult(UserTrail.UserTrailWithRemoval r, Response error) {
                                                    loadingDialog.dismiss();

                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.Successfully_removed),
                                                            Toast.LENGTH_SHORT).show();

                                                    // Remove trail
                                                    for (int i = 0; i < adapter.getCount(); i++) {
                                                        // The row is matched by the id returned from the
                                                        // server rather than by its original position,
                                                        // because paging or an insertion at the top may have
                                                        // shifted positions while the request ran; the loop
                                                        // stops at the first match.
                                                        UserTrail trail = adapter.getItem(i);
                                                        if (trail != null && trail.id == r.id) {
                                                            adapter.remove(trail);
                                                            break;
                                                        }
                                                    }

                                                    // When the last row is removed, the empty-state
                                                    // container is shown again; this is the only place
                                                    // that makes it visible.
                                                    if (adapter.getCount() == 0) {
                                                        binding.noTrailsCont.setVisibility(View.VISIBLE);
                                                    }

                                                    // Refresh user summary
                                                    Intent intent = new Intent("eu.branevex.peakfinder.broadcast.user.summary.update");
                                                    sendBroadcast(intent);
                                                }
                                            }));


                                    // The progress dialog is cancellable, and cancelling it
                                    // cancels the removal request through the listener set below.
                                    loadingDialog.showMessageResource(R.string.Processing_request);
                                    loadingDialog.setCancelable(true);
                                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (deleteTask != null) {
                                                deleteTask.cancel(true);
                                            }
                                        }
                                    });
                                }
                            })
                    .withNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                .show();
        }
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The condition holds when the last row is visible. For example, with the first visible
        // row at 3, 7 rows visible and 10 in total, 3 + 7 = 10, so the next page is requested. An
        // empty list also matches, since 0 + 0 = 0.
        if (sessionReady && firstVisibleItem + visibleItemCount == totalItemCount) {
            loadNextPage();
        }
    }


    /**
     * Renders each UserTrail as a TrailRowView and reuses recycled rows instead of inflating a
     * layout resource.
     */
    public static class TrailAdapter extends ArrayAdapter<UserTrail> {

        public TrailAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserTrail trail = getItem(position);

            // A new row is built only when the list offers no recycled view; the cast below relies
            // on this adapter creating only TrailRowView rows.
            if (convertView == null) {
                convertView = new TrailRowView(getContext());
                convertView.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            TrailRowView view = (TrailRowView) convertView;
            if (trail != null) {
                view.setUsersTrail(trail);
            }
            return convertView;
        }
    }
}

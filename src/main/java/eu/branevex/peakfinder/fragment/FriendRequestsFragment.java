/*
 * Lists the users behind friend requests, whose ids arrive in the "ids" argument, inside a
 * SwipeRefreshLayout and LoadContentListView built in code. The list provider sends those ids with
 * offset, limit and listOptions for USERS_GET_BY_IDS and turns each UserProfile into a
 * UserRowSimple, while the swipe spinner follows the list's loading state. A swipe runs
 * GetUserRequest for userId on the single worker thread and reloads the list when it answers.
 * Tapping a row opens a dialog that accepts or removes the request through SetFriendAcceptRequest,
 * dropping the row on success, or opens the user's profile.
 */
package eu.branevex.peakfinder.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.request.SetFriendAcceptRequest;
import eu.branevex.peakfinder.broadcast.FriendRequestAcceptedMessage;
import eu.branevex.peakfinder.layout.LoadContentListView;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserAcceptance;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;

public class FriendRequestsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The same instance goes to GetUserRequest and, as "options", into every list page request.
     */
    private final UserOptions listOptions = new UserOptions(4900);
    /**
     * One worker thread, so the load task and accept or remove tasks run one at a time in
     * submission order.
     */
    private final ExecutorWrapper taskRunner = ExecutorWrapper.newSingleThreadPool();
    /**
     * Stays 0 unless the "userId" argument is present; it is the id loadUsers asks for.
     */
    private int userId = 0;
    /**
     * Holds the profile from the last successful GetUserRequest.
     */
    private UserProfile selectedUser = null;
    private SwipeRefreshLayout refreshLayout;
    private LoadContentListView<UserProfile[]> userListView;
    /**
     * Starts empty and is replaced by the "ids" argument in onCreate. An empty list is sent as "[]".
     */
    private ArrayList<Integer> requestIds = new ArrayList<>();
    /**
     * Kept so a new load can cancel the previous one and onDestroy can cancel whichever is
     * current.
     */
    private Future<?> loadTask = null;
    /**
     * Overwritten by each accept or remove, so only the most recent action task is cancelled in
     * onDestroy.
     */
    private Future<?> actionTask = null;

    /**
     * Does nothing when detached. A running load is cancelled with interruption before the new one
     * is queued, so a second swipe replaces the first; the list reloads only when the user request
     * succeeds.
     */
    private void loadUsers() {
        if (getContext() == null) {
            return;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = taskRunner.submitWithResult(new GetUserRequest(getContext(), this.userId, this.listOptions, new BaseRequest.Callback<UserProfile>() {
            @Override
            public Context getErrorContext(Response response) {
                return getContext();
            }

            @Override
            public void onResult(UserProfile response, Response rawResponse) {
                FriendRequestsFragment.this.selectedUser = response;
                userListView.getContent();
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "ids" value replaces the empty default list and must be a non-null list, since
        // buildParams iterates it.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("userId")) {
                this.userId = getArguments().getInt("userId");
            }

            if (args.containsKey("ids")) {
                this.requestIds = args.getIntegerArrayList("ids");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the base implementation when no context is available to build the views.
        if (getContext() == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        if (getContext() == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Views are built in code. The swipe layout wraps the list, and onDestroy relies on the tasks,
        // not the views, for cleanup.
        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        userListView = new LoadContentListView<>(getContext());
        userListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.addView(userListView);

        userListView.setNoContentBackgroundEnabled(true);
        userListView.setNoContentIcon(R.drawable.user_ico);
        userListView.setNoContentText(R.string.No_friend_requests);
        userListView.configure(Action.USERS_GET_BY_IDS, 12);
        userListView.setProvider(new LoadContentListView.ContentProvider<UserProfile[]>() {
            @Override
            public Map<String, String> buildParams(int offset, int pageSize) {
                // Sends the full id list on every page along with offset and limit; for ids 5 and
                // 9 and offset 0 the "ids" param is the string [5,9].
                Params params = new Params();
                JSONArray idsArray = new JSONArray();
                for (Integer id : requestIds) {
                    idsArray.put((int) id);
                }
                params.put("ids", idsArray.toString());
                params.putInt("offset", offset);
                params.putInt("limit", pageSize);
                params.putJsonObject("options", listOptions.toJson());
                return params;
            }

            @Override
            public Context handleError(Response response) {
                return getContext();
            }

            @Override
            public View createView(Object item) {
                // Items come from toItems, so each is a UserProfile and the cast holds.
                UserRowSimple row = new UserRowSimple(getContext());
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setUser((UserProfile) item);
                return row;
            }

            @Override
            public List<Object> toItems(UserProfile[] tArray) {
                // Copies the page array into a resizable list.
                return new ArrayList<>(Arrays.asList(tArray));
            }

            @Override
            public UserProfile[] fetchPage(int offset, int pageSize) {
                // Supplies no locally stored users, returning an empty array rather than null.
                return new UserProfile[0];
            }
        });

        userListView.setContentLoadingStateChangeListener(new LoadContentListView.LoadingStateListener() {
            @Override
            public void onLoadingStateChanged(boolean isLoading) {
                // The swipe spinner mirrors the list's own loading state, covering both swipes and
                // other loads.
                refreshLayout.setRefreshing(isLoading);
            }
        });

        refreshLayout.setOnRefreshListener(this);
        userListView.setOnItemClickListener(this);

        return refreshLayout;
    }

    @Override
    public void onDestroy() {
        // Both futures are cancelled with interruption so their callbacks stop touching this
        // fragment.
        super.onDestroy();
        if (this.loadTask != null) {
            loadTask.cancel(true);
        }

        if (this.actionTask != null) {
            actionTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Ignores clicks when detached or when the adapter item is not a UserProfile.
        if (getContext() == null) {
            return;
        } else if (!(parent.getAdapter().getItem(position) instanceof UserProfile)) {
            return;
        }

        // Final so all three dialog buttons capture the clicked user.
        final UserProfile user = (UserProfile) parent.getAdapter().getItem(position);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setMessage(R.string.Accept_request)
                .setPositiveButton(R.string.to_Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (getContext() == null) {
                            return;
                        }

                        if (user != null) {
                            // Accept and remove requests queue behind one another on the single
                            // worker thread.
                            actionTask = taskRunner.submitWithResult(new SetFriendAcceptRequest(getContext(), user.userId, true, new BaseRequest.Callback<UserAcceptance>() {
                                @Override
                                public Context getErrorContext(Response response) {
                                    return getContext();
                                }

                                @Override
                                public void onResult(UserAcceptance response, Response rawResponse) {
                                    // The answer can arrive after the fragment is detached, so
                                    // nothing is shown or sent then.
                                    if (getContext() == null) {
                                        return;
                                    }

                                    // Announces the acceptance app-wide with the accepted user's
                                    // id, then removes the clicked row.
                                    FriendRequestAcceptedMessage message = new FriendRequestAcceptedMessage(response.userId, true);
                                    getContext().sendBroadcast(message.toIntent());

                                    Toast.makeText(getContext(), getString(R.string.Friend_request_accepted), Toast.LENGTH_SHORT).show();
                                    userListView.removeItem(user);
                                }
                            }));
                        }
                    }
                }).setNegativeButton(R.string.to_Remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (getContext() == null) {
                    return;
                }

                if (user != null) {
                    final LoggedUser currentUser = new LoggedUser(getContext());

                    // false marks this as removing the request, where the accept button passes
                    // true for the same user.
                    actionTask = taskRunner.submitWithResult(new SetFriendAcceptRequest(getContext(), user.userId, false, new BaseRequest.Callback<UserAcceptance>() {
                        @Override
                        public Context getErrorContext(Response response) {
                            return getContext();
                        }

                        @Override
                        public void onResult(UserAcceptance response, Response rawResponse) {
                            // Like the accept callback, this one checks getContext() before
                            // showing the toast.
                            if (getContext() == null) {
                                return;
                            }

                            Toast.makeText(getContext(), getString(R.string.Friend_request_removed), Toast.LENGTH_SHORT).show();
                            userListView.removeItem(user);
                        }
                    }));
                }
            }
        }).setNeutralButton(getString(R.string.Profile), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opens the clicked user's profile, passing the id under "userId" when a user is
                // set.
                Intent intent = new Intent(getContext(), UserActivity.class);
                if (user != null) {
                    intent.putExtra("userId", user.userId);
                }
                startActivity(intent);
            }
        });
        // Buttons exist only after show(), so the remove button is fetched from the shown dialog
        // and coloured red.
        Button removeView = builder.show().getButton(DialogInterface.BUTTON_NEGATIVE);
        if (removeView != null) {
            removeView.setTextColor(getResources().getColor(R.color.redDark));
        }
    }

    /**
     * Stores arguments on this instance. The keys "userId" and "ids" must match those read in onCreate.
     */
    public void newInstance(int targetUserId, ArrayList<Integer> userIds) {
        // Sets arguments on this instance rather than creating one, so call it before the fragment
        // is added; onCreate reads these keys.
        Bundle args = new Bundle();
        args.putInt("userId", targetUserId);
        args.putIntegerArrayList("ids", userIds);
        setArguments(args);
    }

    @Override
    public void onRefresh() {
        // Swipe reloads are skipped when detached; otherwise the user profile and then the list
        // are reloaded.
        if (getContext() == null) {
            return;
        }
        loadUsers();
    }
}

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
import eu.branevex.peakfinder.request.PeakByIdOptionsRequest;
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

public class FriendRequestsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.j {

    /**
     * The same options go with the single-user request in loadUsers and with every page of the
     * list.
     */
    private final UserOptions listOptions = new UserOptions(4900);
    private final ExecutorWrapper taskRunner = ExecutorWrapper.newSingleThreadPool();
    private int userId = 0;
    private UserProfile selectedUser = null;
    private SwipeRefreshLayout refreshLayout;
    private LoadContentListView<UserProfile[]> userListView;
    /**
     * Starts empty and is replaced by the "ids" argument in H0. An empty list is sent as "[]".
     */
    private ArrayList<Integer> requestIds = new ArrayList<>();
    private Future<?> loadTask = null;
    private Future<?> actionTask = null;

    /**
     * Cancels any earlier load so only the latest result reloads the list. The list content is
     * requested only after the user request succeeds.
     */
    private void loadUsers() {
        if (G() == null) {
            return;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = taskRunner.submitWithResult(new PeakByIdOptionsRequest(G(), this.userId, this.listOptions, new BaseRequest.Callback<UserProfile>() {
            @Override
            public Context getErrorContext(Response response) {
                return G();
            }

            @Override
            public void onResult(UserProfile response, Response rawResponse) {
                FriendRequestsFragment.this.selectedUser = response;
                userListView.getContent();
            }
        }));
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);

        // Without arguments the user id stays 0 and the id list stays empty.
        Bundle args = E();
        if (args != null) {
            if (args.containsKey("userId")) {
                this.userId = E().getInt("userId");
            }

            if (args.containsKey("ids")) {
                this.requestIds = args.getIntegerArrayList("ids");
            }
        }
    }

    @Override
    public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (G() == null) {
            return super.L0(inflater, container, savedInstanceState);
        }

        if (G() == null) {
            return super.L0(inflater, container, savedInstanceState);
        }

        // Views are built in code. The swipe layout wraps the list, and M0 relies on the tasks,
        // not the views, for cleanup.
        refreshLayout = new SwipeRefreshLayout(G());
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        userListView = new LoadContentListView<>(G());
        userListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.addView(userListView);

        userListView.setNoContentBackgroundEnabled(true);
        userListView.setNoContentIcon(R.drawable.user_ico);
        userListView.setNoContentText(R.string.No_friend_requests);
        userListView.configure(Action.USERS_GET_BY_IDS, 12);
        userListView.setProvider(new LoadContentListView.ContentProvider<UserProfile[]>() {
            @Override
            public Map<String, String> buildParams(int pageIndex, int pageSize) {
                Params params = new Params();
                JSONArray idsArray = new JSONArray();
                for (Integer id : requestIds) {
                    idsArray.put((int) id);
                }
                params.put("ids", idsArray.toString());
                params.putInt("offset", pageIndex);
                params.putInt("limit", pageSize);
                params.putJsonObject("options", listOptions.toJson());
                return params;
            }

            @Override
            public Context handleError(Response response) {
                return G();
            }

            @Override
            public View createView(Object item) {
                UserRowSimple row = new UserRowSimple(G());
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setUser((UserProfile) item);
                return row;
            }

            @Override
            public List<Object> toItems(UserProfile[] tArray) {
                return new ArrayList<>(Arrays.asList(tArray));
            }

            @Override
            public UserProfile[] fetchPage(int pageIndex, int pageSize) {
                return new UserProfile[0];
            }
        });

        // Keeps the swipe indicator in step with the list's own loading state.
        userListView.setContentLoadingStateChangeListener(new LoadContentListView.LoadingStateListener() {
            @Override
            public void onLoadingStateChanged(boolean isLoading) {
                refreshLayout.setRefreshing(isLoading);
            }
        });

        refreshLayout.setOnRefreshListener(this);
        userListView.setOnItemClickListener(this);

        return refreshLayout;
    }

    @Override
    public void M0() {
        super.M0();
        if (this.loadTask != null) {
            loadTask.cancel(true);
        }

        if (this.actionTask != null) {
            actionTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (G() == null) {
            return;
        } else if (!(parent.getAdapter().getItem(position) instanceof UserProfile)) {
            return;
        }

        final UserProfile user = (UserProfile) parent.getAdapter().getItem(position);

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(G());
        builder.g(R.string.Accept_request)
                .o(R.string.to_Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (G() == null) {
                            return;
                        }

                        if (user != null) {
                            // Only one accept or remove request runs at a time. A newer choice
                            // cancels the one still pending.
                            if (actionTask != null) {
                                actionTask.cancel(true);
                            }

                            actionTask = taskRunner.submitWithResult(new SetFriendAcceptRequest(G(), user.userId, true, new BaseRequest.Callback<UserAcceptance>() {
                                @Override
                                public Context getErrorContext(Response response) {
                                    return G();
                                }

                                @Override
                                public void onResult(UserAcceptance response, Response rawResponse) {
                                    if (G() == null) {
                                        return;
                                    }

                                    // The broadcast uses the id returned by the server and is sent
                                    // before the row is removed locally.
                                    FriendRequestAcceptedMessage message = new FriendRequestAcceptedMessage(response.userId, true);
                                    G().sendBroadcast(message.toIntent());

                                    Toast.makeText(G(), i0(R.string.Friend_request_accepted), Toast.LENGTH_SHORT).show();
                                    userListView.removeItem(user);
                                }
                            }));
                        }
                    }
                }).j(R.string.to_Remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (G() == null) {
                    return;
                }

                if (user != null) {
                    final LoggedUser currentUser = new LoggedUser(G());

                    if (actionTask != null) {
                        actionTask.cancel(true);
                    }

                    actionTask = taskRunner.submitWithResult(new SetFriendAcceptRequest(G(), user.userId, false, new BaseRequest.Callback<UserAcceptance>() {
                        @Override
                        public Context getErrorContext(Response response) {
                            return G();
                        }

                        @Override
                        public void onResult(UserAcceptance response, Response rawResponse) {
                            // Unlike the accept callback, this one does not check G() before
                            // showing the toast.
                            Toast.makeText(G(), i0(R.string.Friend_request_removed), Toast.LENGTH_SHORT).show();
                            userListView.removeItem(user);
                        }
                    }));
                }
            }
        }).l(i0(R.string.Profile), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(G(), UserActivity.class);
                if (user != null) {
                    intent.putExtra("userId", user.userId);
                }
                e2(intent);
            }
        });
        // The negative button shows "Remove". Its text turns red only after the dialog has been
        // shown, and the lookup may return null.
        Button removeView = builder.v().g(DialogInterface.BUTTON_NEGATIVE);
        if (removeView != null) {
            removeView.setTextColor(b0().getColor(R.color.redDark));
        }
    }

    /**
     * Stores arguments on this instance. The keys "userId" and "ids" must match those read in H0.
     */
    public void newInstance(int targetUserId, ArrayList<Integer> userIds) {
        Bundle args = new Bundle();
        args.putInt("userId", targetUserId);
        args.putIntegerArrayList("ids", userIds);
        R1(args);
    }

    @Override
    public void w() {
        if (G() == null) {
            return;
        }
        loadUsers();
    }
}

/*
 * Lists a user's friends from a list of friend ids and lets the viewer open or remove them. The
 * ids and the user id come from the arguments that setUserArguments stores. The
 * LoadContentListView fetches pages by sending the whole id list with an offset and limit. A swipe
 * refresh first reloads the user through GetUserRequest and then asks the list for content again.
 * A broadcast receiver adds newly approved friends to friendIds, and a long click removes a friend
 * after confirmation. Both requests run on one single-thread executor, and their Futures are
 * cancelled in onDestroy.
 */
package eu.branevex.peakfinder.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.RemoveFriendRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.broadcast.BroadcastMessage;
import eu.branevex.peakfinder.broadcast.FriendRequestAcceptedMessage;
import eu.branevex.peakfinder.layout.LoadContentListView;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class FriendsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private LoadContentListView<UserProfile[]> friendsList;
    private int userId = 0;
    private UserProfile selectedUser = null;
    /**
     * The ids shown in the list; buildParams reads it on every page, so adding or removing an id
     * here changes what later fetches send.
     */
    private ArrayList<Integer> friendIds = new ArrayList<>();
    /**
     * Registered on the activity in onCreate and unregistered in onDestroy, where it is nulled so
     * that it is not unregistered twice.
     */
    private BroadcastReceiver friendReceiver = null;

    /**
     * Shared by the profile request and the list's "options" parameter, so both send the same
     * options.
     */
    private final UserOptions userOptions = new UserOptions(100 * 49);

    private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    /**
     * Only the latest load and the latest removal are held; each new submit replaces the
     * reference, so onDestroy cancels just those.
     */
    private Future<?> loadTask = null;
    private Future<?> removeTask = null;

    private void loadFriends(){
        if(getActivity() == null) return;

        // A repeated refresh cancels the older request, so it does not stay queued on the single
        // worker thread.
        if(loadTask != null){
            loadTask.cancel(true);
        }

        loadTask = executor.submitWithResult(new GetUserRequest(getActivity(), userId, userOptions, new BaseRequest.Callback<UserProfile>(){
            @Override
            public Context getErrorContext(Response response){
                return getActivity();
            }

            @Override
            public void onResult(UserProfile result, Response response){
                // The profile is stored and the list is asked to fetch again, so a swipe refresh
                // reloads the friends once the user has loaded.
                selectedUser = result;
                friendsList.getContent();
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null){
            if(arguments.containsKey("userId")){
                userId = getArguments().getInt("userId");
            }
            // Without "ids", friendIds stays an empty list and buildParams sends "[]".
            if(arguments.containsKey("ids")){
                friendIds = arguments.getIntegerArrayList("ids");
            }
        }

        if(getActivity() != null){
            // Register receiver for new friend notifications
            IntentFilter filter = new IntentFilter();
            filter.addAction("eu.branevex.peakfinder.broadcast.user.friendRequestApproved");
            getActivity().registerReceiver(friendReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BroadcastMessage msg = BroadcastMessage.fromIntent(intent);

                    if(msg instanceof FriendRequestAcceptedMessage){
                        FriendRequestAcceptedMessage rmsg = (FriendRequestAcceptedMessage)msg;

                        // The contains check keeps a repeated broadcast from adding the same id
                        // twice; the list's all-loaded flag is cleared first so that getContent
                        // fetches again.
                        if(!friendIds.contains(rmsg.getUserId())) {
                            friendIds.add(rmsg.getUserId());

                            friendsList.setAllLoaded(false);
                            friendsList.getContent();
                        }
                    }
                }
            }, filter);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout can be built without an activity, so the default view from Fragment is
        // returned.
        if(getActivity() == null) return super.onCreateView(inflater, container, savedInstanceState);

        // Create layout
        refreshLayout = new SwipeRefreshLayout(getActivity());
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // New list view
        friendsList = new LoadContentListView<>(getActivity());
        friendsList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.addView(friendsList);

        friendsList.setNoContentBackgroundEnabled(true);
        friendsList.setNoContentIcon(R.drawable.user_ico);
        friendsList.setNoContentText(R.string.No_friends);
        // Requests use Action.USERS_GET_BY_IDS; the list supplies the offset and limit for each
        // page to buildParams.
        friendsList.configure(Action.USERS_GET_BY_IDS, 12);
        friendsList.setProvider(new LoadContentListView.ContentProvider<UserProfile[]>() {
            @Override
            public UserProfile[] fetchPage(int offset, int limit) { return new  UserProfile[0]; }

            @Override
            public Map<String, String> buildParams(int offset, int limit) {
                Params params = new Params();

                // Every page sends the full id list and lets offset and limit pick the slice:
                // friendIds [3, 8] becomes "[3,8]", the same string on every page.
                org.json.JSONArray ids = new org.json.JSONArray();
                for(Integer id : friendIds){
                    ids.put(id.intValue());
                }

                params.put("ids", ids.toString());
                params.putInt("offset", offset);
                params.putInt("limit", limit);
                params.putJsonObject("options", userOptions.toJson());
                return params;
            }

            @Override
            public Context handleError(Response response) {
                return getActivity();
            }

            @Override
            public View createView(Object dataItem) {
                // Create list item
                final UserRowSimple item = new UserRowSimple(getActivity());
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // dataItem is cast without a check, so toItems must yield only UserProfile
                // objects, which it does by wrapping the result array.
                item.setUser((UserProfile) dataItem);
                return item;
            }

            @Override
            public List<Object> toItems(UserProfile[] result) {
                // A new ArrayList is used because Arrays.asList alone is fixed-size and cannot
                // take adds or removes.
                return new ArrayList<Object>(Arrays.asList(result));
            }
        });

        friendsList.setContentLoadingStateChangeListener(new LoadContentListView.LoadingStateListener() {
            @Override
            public void onLoadingStateChanged(boolean state) {
                // The spinner mirrors the list's own loading state, so it shows for page loads as
                // well as for swipe refreshes.
                refreshLayout.setRefreshing(state);
            }
        });

        // Set listeners
        refreshLayout.setOnRefreshListener(this);
        friendsList.setOnItemClickListener(this);
        friendsList.setOnItemLongClickListener(this);
        return refreshLayout;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(loadTask != null){
            loadTask.cancel(true);
        }
        if(removeTask != null){
            removeTask.cancel(true);
        }
        // The activity is needed to unregister; if it is already gone, the receiver is left as it
        // is.
        if(friendReceiver != null && getActivity() != null){
            getActivity().unregisterReceiver(friendReceiver);
            friendReceiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ensure a user is selected
        if(!(parent.getAdapter().getItem(position) instanceof UserProfile)) return;

        UserProfile user = (UserProfile)parent.getAdapter().getItem(position);

        // Open user activity with some extras prefilled
        Intent intent = new Intent(getActivity(), UserActivity.class);
        if(user != null){
            intent.putExtra("userId", user.userId);
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true in every branch consumes the long press, so no item click follows it.
        if(getActivity() == null) return true;

        // Ensure a user is selected
        if(!(parent.getAdapter().getItem(position) instanceof UserProfile)) return true;

        final UserProfile user = (UserProfile)parent.getAdapter().getItem(position);
        AlertDialog alert = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.Remove_this_friend)
            .setPositiveButton(getString(R.string.to_Remove), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(getActivity() == null) return;
                    if(user == null) return;
                    new LoggedUser(getActivity());

                    // Removals queue behind one another on the single worker thread.
                    removeTask = executor.submitWithResult(new RemoveFriendRequest(getActivity(), user.userId, new BaseRequest.Callback<Integer>(){
                        @Override
                        public Context getErrorContext(Response response){
                            return getActivity();
                        }

                        @Override
                        public void onResult(Integer id, Response response){

                            // The fragment may have been detached while the request ran; in that
                            // case no toast is shown and the list is left untouched.
                            if(getActivity() == null) return;

                            // After the toast, Integer.valueOf makes the next call
                            // List.remove(Object), which drops the id itself; remove(int) would
                            // treat the user id as a position.
                            Toast.makeText(getActivity(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
                            // The row is dropped and the id leaves friendIds.
                            friendIds.remove(Integer.valueOf(user.userId));
                            friendsList.removeItem(user);
                        }
                    }));
                }
            })
            .setNegativeButton(getString(R.string.to_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();

        // getButton returns the button only after show() has built the dialog, which is why this
        // follows show(); the null check covers a button that is still absent.
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positiveButton != null) {
            positiveButton.setTextColor(getResources().getColor(R.color.redDark));
        }
        return true;
    }

    /**
     * Stores the keys that onCreate reads, so it must be called before the fragment is created.
     */
    public void setUserArguments(int userId, ArrayList<Integer> ids) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        args.putIntegerArrayList("ids", ids);
        super.setArguments(args);
    }

    @Override
    public void onRefresh(){
        // A swipe refresh reloads the profile first; the list reloads from the callback in
        // loadFriends.
        if(getActivity() == null) return;
        loadFriends();
    }

}

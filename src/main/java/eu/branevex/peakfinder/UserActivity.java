/*
 * Shows another user's profile screen, loaded from the id passed in the intent extra or in the
 * "user_id" query parameter of a link. onCreate builds the views and submits a GetUserRequest, and
 * its result is stored in user and rendered by bindUserDetails. Pictures then load page by page
 * through loadNextPage, started once after binding and again whenever the scroll view nears the
 * end of the grid. The overflow popup and the send button send, cancel or remove friendships, and
 * they refresh the menu from user. Each request's Future is kept in a field so a repeat request
 * cancels the previous one and onDestroy cancels all of them.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.location.ViewHelper;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.RemoveFriendRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.request.SendFriendRequestRequest;
import eu.branevex.peakfinder.request.UserPeakPicturesRequest;
import eu.branevex.peakfinder.request.CancelFriendRequestRequest;
import eu.branevex.peakfinder.binding.ActivityUserBinding;
import eu.branevex.peakfinder.layout.PhotoItemView;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.FileStorage.ProfilePicThumbnails;

import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends PFActivity {

    /**
     * Stays null until GetUserRequest succeeds, and every later handler reads the profile from
     * here.
     */
    private UserProfile user = null;
    private int userId = 0;
    /**
     * Set in onCreate to four rows of the grid; the value 10 applies only until then.
     */
    private int pageSize = 10;
    /**
     * Set once a page comes back shorter than pageSize, and loadNextPage then returns at once.
     */
    private boolean allPagesLoaded = false;
    private Future<?> userLoadTask = null;
    private Future<?> friendRequestTask = null;
    private Future<?> cancelRequestTask = null;
    private Future<?> removeFriendTask = null;
    private Future<?> loadMoreTask = null;
    /**
     * One loader view reused for every page; while it is a child of the grid, a page request is
     * taken to be in flight.
     */
    private FrameLayout loadingContainer;
    private ActivityUserBinding binding;
    private PopupMenu popupMenu;
    /**
     * Shared by every picture item; a tap opens the picture's full-size path in
     * EnlargedImageActivity.
     */
    private PhotoItemView.InteractionListener itemListener = new PhotoItemView.InteractionListener() {

        @Override
        public void onPictureClick(PhotoItemView view) {
            // open fullscreen
            startActivity(EnlargedImageActivity.createIntent(UserActivity.this, view.picture.getFullPath()));
        }

        @Override
        public void onPictureLongClick(PhotoItemView view) {

        }
    };

    /**
     * The "userId" extra is read back in onCreate, where a "user_id" query parameter in the intent
     * data overrides it.
     */
    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("userId", userId);
        return intent;
    }

    /**
     * Appends the next page of pictures to the grid, with the loader shown as the last child while
     * the request runs.
     */
    private void loadNextPage() {
        if(allPagesLoaded) return;
        // The loader being attached means a page request has not finished yet, so a second request
        // for the same offset is not sent.
        if(binding.recordsPictures.indexOfChild(loadingContainer)>=0) return;
        if(loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }
        // Added before the offset is computed, so the child count below includes it.
        binding.recordsPictures.addView(loadingContainer);

        // Square of the grid's child size, passed to the request together with the offset and page
        // size.
        int maxSize = binding.recordsPictures.getChildSize()*binding.recordsPictures.getChildSize();
        // The offset is the child count minus the loader, which is the number of pictures already
        // shown: with 8 pictures plus the loader, the count is 9 and the offset is 8.
        loadMoreTask = executor.submit(new UserPeakPicturesRequest(getApplicationContext(),
                userId, 0, binding.recordsPictures.getChildCount() - 1, pageSize, maxSize,
                new BaseRequest.Callback<JSONArray>() {
            @Override
            public Context getErrorContext(Response error) {
                // Removing the loader on failure lets a later scroll ask for the same page again.
                binding.recordsPictures.removeView(loadingContainer);
                return null;
            }

            @Override
            public void onResult(JSONArray result, Response response) {
                // Removed before the new items are added, so the loader never sits between
                // pictures.
                binding.recordsPictures.removeView(loadingContainer);
                // A short page ends paging: with 3 columns pageSize is 12, and a reply of 7
                // pictures sets the flag, while a full reply of 12 allows another request.
                allPagesLoaded=result.length()==0 || result.length()<pageSize;
                for(int i=0;i< result.length();i++) {
                    try {
                        JSONObject pic = null;
                        pic = result.getJSONObject(i);
                        PhotoItemView item = new PhotoItemView(getApplicationContext());
                        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        item.setForUser(pic);
                        item.setInteractionListener(itemListener);
                        binding.recordsPictures.addView(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Rebuilds the overflow menu from the current friendship state and re-registers its listener;
     * it is called after every change to that state.
     */
    private void refreshFriendMenu() {
        Menu menu = popupMenu.getMenu();
        menu.clear();
        // Viewing one's own profile leaves the menu empty.
        if(user.userId != db.userId) {
            if(user.isFriendOf(db)) {
                // Item id 0 removes a friend and id 1 cancels a pending request; the switch below
                // depends on these ids.
                menu.add(0, 0, 0, getString(R.string.Remove_friend));
            }
            else if(user.hasFriendRequestFrom(db)) {
                menu.add(0, 1, 0, getString(R.string.Cancel_friend_request));
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(UserActivity.this);
                switch (menuItem.getItemId()) {
                    case 0:
                        // Asks for confirmation, then submits a RemoveFriendRequest that replaces
                        // any earlier one still pending.
                        dialog.setMessage(getString(R.string.Do_you_really_want_to_remove) +" "+ user.getFullName()+" ?")
                                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(removeFriendTask!=null) {
                                            removeFriendTask.cancel(true);
                                        }
                                        removeFriendTask = executor.submit(new RemoveFriendRequest(getApplicationContext(),
                                                userId, new BaseRequest.Callback<Integer>() {
                                            @Override
                                            public Context getErrorContext(Response error) {
                                                return getApplicationContext();
                                            }

                                            @Override
                                            public void onResult(Integer result, Response response) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.Friend_removed), Toast.LENGTH_SHORT).show();
                                                // The activity is recreated after half a second, so
                                                // the profile is downloaded again and the screen
                                                // reflects the removed friendship.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        recreate();
                                                    }
                                                }, 500);
                                            }
                                        }));
                                    }
                                })
                                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        dialog.show();
                        return true;
                    case 1:
                        // Asks for confirmation, then submits a CancelFriendRequestRequest,
                        // cancelling any earlier one.
                        dialog.setMessage(getString(R.string.Cancel_friend_request_to)+" "+ user.getFullName()+" ?")
                                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(cancelRequestTask!=null) {
                                            cancelRequestTask.cancel(true);
                                        }
                                        cancelRequestTask = executor.submit(new CancelFriendRequestRequest(getApplicationContext(),
                                                userId, new BaseRequest.Callback<Integer>() {
                                            @Override
                                            public Context getErrorContext(Response error) {
                                                return getApplicationContext();
                                            }

                                            @Override
                                            public void onResult(Integer result, Response response) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.Friend_request_removed), Toast.LENGTH_SHORT).show();
                                                // Updates the local profile instead of reloading it;
                                                // the Object cast makes the id be matched as a
                                                // value, not used as a list position.
                                                user.getFriendRequests().remove((Object) db.userId);
                                                refreshFriendMenu();
                                                // With the request withdrawn, the send button is
                                                // offered again.
                                                binding.sendFriendRequest.show();
                                            }
                                        }));
                                    }
                                })
                                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        dialog.show();
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * Renders the loaded profile into the views and wires the click handlers that need it; called
     * once user is set.
     */
    private void bindUserDetails() {
        // The send button is hidden when the logged-in user is already a friend or already has a
        // request pending.
        if (user.getFriends().contains(LoggedUser.getUserId(getApplicationContext())) ||
                user.getFriendRequests().contains(LoggedUser.getUserId(getApplicationContext()))) {
            binding.sendFriendRequest.hide();
        }
        if (user.backgroundPicture != null) {
            binding.backgroundPicture.setImageBitmap(user.backgroundPicture);
        }
        binding.backgroundPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty background URL means there is nothing to enlarge, so the tap is
                // ignored.
                if (Objects.equals(user.backgroundPictureUrl, ""))
                    return;
                Intent intent = EnlargedImageActivity.createIntent(UserActivity.this, user.backgroundPictureUrl);
                intent.setClass(UserActivity.this, EnlargedImageActivity.class);
                startActivity(intent);
            }
        });

        // Saves the profile picture as a thumbnail in the background under this user's id.
        new ProfilePicThumbnails.ThumbnailSaveTask(getApplicationContext(), user.userId, user.profilePicture, null).execute();
        binding.profilePicture.setUserBitmap(user.userId, user.profilePicture);
        binding.profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a profile picture a tap does nothing.
                if (user.profilePicture == null)
                    return;
                Intent intent = EnlargedImageActivity.createIntent(UserActivity.this, user.getProfilePictureUrl());
                intent.setClass(UserActivity.this, EnlargedImageActivity.class);
                startActivity(intent);
            }
        });

        // The menu can be built only now, because it reads the friendship lists of the loaded
        // profile.
        refreshFriendMenu();

        binding.countryFlag.setCountryFlag(user.countryIsoId);

        binding.name.setText(user.getFullName());
        // The raw city is the fallback text when no gender is set.
        String city = user.city;
        // A gender label is shown only when gender is set. Age follows the label after a space
        // unless hidden, and the city follows after " · " only when it is non-empty. With no
        // gender, the city is shown alone.
        if (user.getGender() != null) {
            if (user.hideAge) {
                // Example: a hidden age with city "Graz" gives the gender label, " · " and "Graz";
                // with an empty city the label stands alone.
                city = user.getGender().getLabel(getApplicationContext());
                if (user.city.length() > 0) {
                    city += " · " + user.city;
                }
            } else {
                // Example: a visible age of 34 with city "Graz" gives the gender label, a space,
                // "34", then " · Graz".
                city = user.getGender().getLabel(getApplicationContext()) + " " + user.getAge();
                if (user.city.length() > 0) {
                    city += " · " + user.city;
                }
            }
        }
        binding.city.setVisibility(View.VISIBLE);
        binding.city.setText(city);

        // The privacy row is shown only to administrators who also hold the "user.view" scope.
        binding.privacyRowSimple.setVisibility(View.GONE);
        if (db.isAdmin() && db.hasAdminScope("user.view")) {
            binding.privacyRowSimple.setVisibility(View.VISIBLE);
            binding.privacyRowSimple.setPrivacy(user.getAccountPrivacy());
        }
        binding.summitsCnt.setText(String.valueOf(user.getSummary().peakSummits));
        // Ascents are shown in parentheses next to the summit count, matching the "(0)"
        // placeholder set in onCreate.
        binding.ascentsCnt.setText("(" + user.getSummary().peakAscents + ")");
        binding.maxEle.setText(ElevationFormatter.fromMeters(user.getSummary().highestAltitude)
                .format(getApplicationContext()));
        // No sending a request to oneself, and none without being logged in.
        if (userId == LoggedUser.getUserId(getApplicationContext())) {
            binding.sendFriendRequest.hide();
        }
        if (!LoggedUser.isLoggedIn(getApplicationContext())) {
            binding.sendFriendRequest.hide();
        }
        binding.elevationGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UsersElevationGroupsActivity.createIntent(UserActivity.this, user));
            }
        });
        binding.recordsAndPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UsersRecordsAndPlansActivity.createIntent(UserActivity.this, userId));
            }
        });

        // Rebuilds the options menu now that profile data is available.
        invalidateOptionsMenu();

        // The first page is requested 100 ms later from the grid's message queue rather than
        // inline.
        binding.recordsPictures.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        }, 100);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the view binding, sets up the toolbar with an up arrow, and prepares the popup
        // anchored to the options view.
        binding = ActivityUserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        UserOptions options;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        popupMenu = new PopupMenu(this, binding.options);

        // A page fills four rows, for example 3 columns gives 12 pictures per request.
        pageSize = binding.recordsPictures.getColumns() * 4;

        binding.progressScreen.showMessage(getString(R.string.Downloading_data));

        // load the next page when the pictures grid is scrolled near its end
        binding.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Distance left below the visible area: a grid 2000 px tall, scrolled to 1200 in a
                // 700 px view, leaves 100 px; at density 3 the 150 dp threshold is 450 px, so the
                // next page loads.
                double delta = binding.recordsPictures.getHeight() -
                        binding.scrollView.getScrollY() -
                        binding.scrollView.getHeight();
                double minDelta = DisplayUtils.dpToPx(getApplicationContext(), 150);
                // Fires on every scroll change near the end; loadNextPage's own guards stop
                // duplicate or needless requests.
                if(delta<=minDelta) {
                    loadNextPage();
                }
            }
        });

        binding.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        // Built once and reused for every page; the fixed-size spinner is centered with a 10 dp
        // margin.
        loadingContainer = new FrameLayout(getApplicationContext());
        loadingContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = DisplayUtils.dpToPx(getApplicationContext(), 10);
        int size = DisplayUtils.dpToPx(getApplicationContext(), 30);
        ProgressBar loader = new ProgressBar(getApplicationContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(padding,padding,padding,padding);
        ViewHelper.setProgressColor(loader, getResources().getColor(R.color.grayDk));
        loader.setLayoutParams(lp);
        loadingContainer.addView(loader);


        // Placeholders shown until the profile arrives and bindUserDetails replaces them.
        binding.summitsCnt.setText("0");
        binding.ascentsCnt.setText("(0)");
        binding.maxEle.setText("0");

        // Asks for confirmation, then submits a SendFriendRequestRequest that replaces any earlier
        // one still pending.
        binding.sendFriendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(UserActivity.this)
                        .setMessage(getString(R.string.Send_friend_request_to) + " " + user.getFullName() + " ?")
                        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (friendRequestTask != null) {
                                    friendRequestTask.cancel(true);
                                }
                                friendRequestTask = executor.submit(new SendFriendRequestRequest(getApplicationContext(),
                                        userId, new BaseRequest.Callback<Integer>() {
                                    @Override
                                    public Context getErrorContext(Response error) {
                                        return getApplicationContext();
                                    }

                                    @Override
                                    public void onResult(Integer result, Response response) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.Request_sent), Toast.LENGTH_SHORT).show();
                                        // The logged-in id is added only if absent, so repeated
                                        // sends do not duplicate it in the local list.
                                        if (!user.getFriendRequests().contains(db.userId)) {
                                            user.getFriendRequests().add(db.userId);
                                        }
                                        refreshFriendMenu();
                                        binding.sendFriendRequest.hide();
                                    }
                                }));
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        // The extra is read first; a parseable "user_id" in the intent data then overrides it.
        if (getIntent().hasExtra("userId")) {
            userId = getIntent().getIntExtra("userId", 0);
        }

        String path;
        // A missing or non-numeric query parameter is caught, which leaves the id from the extra.
        try {
            Uri data = getIntent().getData();
            if (data != null) {
                path = data.getQueryParameter("user_id");
                if (path != null) {
                    userId = Integer.parseInt(path);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Zero means no usable id came from either source, so the screen closes right away.
        if (userId == 0 ) {
            Toast.makeText(getApplicationContext(), getString(R.string.No_user_selected), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setTitle("");

        if (userLoadTask != null) {
            userLoadTask.cancel(true);
        }

        // Filter values passed to GetUserRequest through UserOptions together with two flags.
        int minElevation = 1000 * 202 + 500;
        int maxElevation = 250000;
        options = new UserOptions(true, minElevation, maxElevation, true);

        // On success the progress screen is hidden and the profile is bound; on failure the server
        // message is shown and the activity finishes.
        userLoadTask = executor.submit(new GetUserRequest(getApplicationContext(), userId,
                options, new BaseRequest.Callback<UserProfile>() {
            @Override
            public Context getErrorContext(Response error) {
                Toast.makeText(getApplicationContext(), error.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onResult(UserProfile profile, Response response) {
                binding.progressScreen.hide();
                user = profile;
                bindUserDetails();
            }
        }));
    }

    /**
     * Cancels every request that may still be running, passing true so running work is
     * interrupted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userLoadTask != null) {
            userLoadTask.cancel(true);
        }
        if (friendRequestTask != null) {
            friendRequestTask.cancel(true);
        }
        if (cancelRequestTask != null) {
            cancelRequestTask.cancel(true);
        }
        if (removeFriendTask != null) {
            removeFriendTask.cancel(true);
        }
        if(loadMoreTask!=null){
            loadMoreTask.cancel(true);
        }
    }
}

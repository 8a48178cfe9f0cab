/*
 * Shows a horizontally scrollable row of liker avatars followed by a like button. bind takes a
 * record's like ids, moves the signed-in user's id to the end, clears the avatars and starts paged
 * loading. getUsers requests profiles for those ids in pages of ten through the executor and
 * appends their avatars. After each page it requests the next one while the avatars still fit
 * within the scroll view's width. Toggling the like button appends or removes the current user's
 * id and avatar, and the paging offset counts only fetched profiles, so these local edits do not
 * shift it. A spinner sits at the end of the row while a page loads.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.MultiIdListRequest;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.concurrent.Future;

public class LikesRow extends LinearLayout {

    public LikeButton likeButton;
    public LinearLayout avatarContainer;
    public FrameLayout likeButtonContainer;
    public HorizontalScrollView scrollView;
    private ProgressBar loadingBar;
    /**
     * Latest page request; it is cancelled when a new page starts or the row leaves the window.
     */
    private Future<?> pendingRequest;

    public LoggedUser currentUser;
    /**
     * Source of the liker ids. bind replaces it, and like toggles edit its list in place.
     */
    private Record likesState = new Record();
    private final UserOptions cache = new UserOptions(2500);

    private final int pageSize = 10;
    /**
     * Becomes true once a page comes back shorter than pageSize; bind resets it.
     */
    private boolean allLoaded = false;
    /**
     * Offset of the next page, counting every profile returned so far by requests.
     */
    private int loadedCount = 0;

    private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    /**
     * Set through setOnClickListener and given to each avatar created afterwards.
     */
    private View.OnClickListener clickListener = null;

    public LikesRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    /**
     * Loads the next page, using the number of likers loaded by paging so far as the offset. Any
     * earlier pending request is asked to cancel first.
     */
    private void getUsers() {
        if (allLoaded) return; // Don't load if there are no more users to load

        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }

        // The offset counts only paged likers, so the avatar addCurrentUserAvatar appends does not
        // shift it.
        pendingRequest = executor.submitWithResult(new MultiIdListRequest(getContext(),
                likesState.getLikes(), loadedCount, pageSize,
                cache,
                new BaseRequest.Callback<UserProfile[]>() {
                    @Override
                    public Context getErrorContext(Response e) {
                        avatarContainer.removeView(loadingBar);
                        return null;
                    }

                    @Override
                    public void onResult(UserProfile[] result, Response response) {
                        avatarContainer.removeView(loadingBar);
                        // Skipped profiles still count here, which keeps the offset aligned with
                        // positions in the id list.
                        loadedCount += result.length;

                        for (UserProfile user : result) {
                            // The current user's avatar may already have been added by a like.
                            if (user.userId == currentUser.userId && hasAvatarFor(user.userId)) continue;
                            View avatar = createAvatar(user);
                            avatarContainer.addView(avatar);
                        }

                        // Example with pageSize 10: seven profiles end paging, while exactly ten
                        // allow another request, which may come back empty and then end it.
                        allLoaded = result.length == 0 || result.length < pageSize;

                        // If there is still space left to add avatars and there are more items to add, load them
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after layout, so both widths already include the new
                                // avatars. While the avatars are no wider than the visible area,
                                // the next page is fetched, and this repeats until the row
                                // overflows or the ids run out.
                                if (avatarContainer.getWidth() <= scrollView.getWidth() && !allLoaded) {
                                    getUsers();
                                }
                            }
                        });
                    }
                }));

        // The spinner is appended after the request is submitted; both callbacks remove it.
        avatarContainer.addView(loadingBar);
    }

    private void setUp() {
        // In layout preview an empty profile is used, so no stored session is read.
        currentUser = isInEditMode() ? new LoggedUser(new UserProfile()) : new LoggedUser(getContext());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int sz = DisplayUtils.dpToPx(getContext(), 30);
        int pad = DisplayUtils.dpToPx(getContext(), 10);
        loadingBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(sz, sz);
        loaderParams.setMargins(pad, pad, pad, pad);
        loaderParams.gravity = Gravity.CENTER;
        loadingBar.setLayoutParams(loaderParams);

        scrollView = new HorizontalScrollView(getContext());
        // Zero width with weight 1 lets the scroll view take whatever width the like button
        // leaves.
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        scrollView.setLayoutParams(scrollViewParams);
        addView(scrollView);

        avatarContainer = new LinearLayout(getContext());
        ViewGroup.LayoutParams avatarContainerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avatarContainer.setLayoutParams(avatarContainerParams);
        scrollView.addView(avatarContainer);

        likeButtonContainer = new FrameLayout(getContext());
        ViewGroup.LayoutParams likeButtonContainerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        likeButtonContainer.setLayoutParams(likeButtonContainerParams);
        addView(likeButtonContainer);

        int likeButtonWidth = DisplayUtils.dpToPx(getContext(), 42);
        int likeButtonHeight = DisplayUtils.dpToPx(getContext(), 10);
        likeButton = new LikeButton(getContext());
        ViewGroup.LayoutParams likeButtonParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        likeButton.setLayoutParams(likeButtonParams);
        likeButtonContainer.addView(likeButton);

        if (isInEditMode()) {
            // Preview shows ten placeholder avatars using a bundled picture.
            for (int i = 0; i < 10; i++) {
                ProfilePictureImageView a = (ProfilePictureImageView) createAvatar(new UserProfile());
                a.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.my_profile_pic));
                avatarContainer.addView(a);
            }
        }

        // Keeps the like list and the avatars in step with the button's state.
        likeButton.setInteractionListener(new LikeButton.InteractionListener() {
            @Override
            public void onLikeChanged(boolean isLiked) {
                if (!isLiked) {
                    removeCurrentUserAvatar();
                } else {
                    addCurrentUserAvatar();
                }
            }
        });
    }

    /**
     * The id is appended at the end, matching where bind puts the user, and the avatar goes after
     * all current children.
     */
    public void addCurrentUserAvatar() {
        if (!likesState.getLikes().contains(currentUser.userId))
            likesState.getLikes().add(likesState.getLikes().size(), currentUser.userId);

        if (!hasAvatarFor(currentUser.userId)) {
            ProfilePictureImageView avatar = (ProfilePictureImageView) createAvatar(currentUser);
            avatarContainer.addView(avatar, avatarContainer.getChildCount());
        }
    }

    /**
     * Each avatar is 35dp square with 10dp top and bottom margins and half of that on each side.
     * For example, if 10dp converts to 20 pixels, the side margins are 10 pixels.
     */
    public View createAvatar(UserProfile user) {
        int sz = DisplayUtils.dpToPx(getContext(), 35);
        int pad = DisplayUtils.dpToPx(getContext(), 10);
        ProfilePictureImageView avatarView = new ProfilePictureImageView(getContext());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(sz, sz);
        int paddingH = (int)((float)pad/2.0);
        p.setMargins(paddingH, pad, paddingH, pad);
        avatarView.setLayoutParams(p);
        avatarView.setProfilePicture(user);
        avatarView.setOnClickListener(clickListener);
        return avatarView;
    }

    /**
     * Linear scan of the row that compares only avatar views.
     */
    public boolean hasAvatarFor(int userId) {
        for (int a = 0; a < avatarContainer.getChildCount(); a++) {
            // The loading spinner may sit among the avatars while a page loads.
            if (avatarContainer.getChildAt(a) instanceof ProfilePictureImageView
                    && ((ProfilePictureImageView) avatarContainer.getChildAt(a)).getUserId()
                    == userId) return true;
        }

        return false;
    }

    /**
     * The Integer cast removes the id by value, not by index. Only the first matching avatar is
     * removed.
     */
    public void removeCurrentUserAvatar() {
        likesState.getLikes().remove((Integer)currentUser.userId);

        for (int a = 0; a < avatarContainer.getChildCount(); a++) {
            if (!(avatarContainer.getChildAt(a) instanceof ProfilePictureImageView)) continue; // the loading spinner
            ProfilePictureImageView avatar = (ProfilePictureImageView) avatarContainer.getChildAt(a);
            if (avatar.getUserId() == currentUser.userId) {
                avatarContainer.removeView(avatar);
                break;
            }
        }
    }

    /**
     * Resets paging for a new record and loads from offset 0. The user's id is moved to the end in
     * place, so the caller's list changes too. Because pages follow list order, the user's profile
     * arrives last, and onResult skips it if a like already added that avatar.
     */
    public void bind(Record likesState, LoggedUser user) {
        this.likesState = likesState;
        allLoaded = false;
        loadedCount = 0;

        avatarContainer.removeAllViews();

        // If user is in list of likes, place at last position
        if (user.hasUserId() && likesState.getLikes().contains(user.userId)) {
            // Make sure user is at end of list
            int in = likesState.getLikes().indexOf(user.userId);
            // Here the int argument removes by position.
            likesState.getLikes().remove(in);
            likesState.getLikes().add(likesState.getLikes().size(), user.userId);
        }

        // The like button shares the same state object, so its changes and this row's edits act on
        // one list.
        likeButton.bindLikeState(likesState, user);

        getUsers();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels any page request still running once the row leaves the window.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}

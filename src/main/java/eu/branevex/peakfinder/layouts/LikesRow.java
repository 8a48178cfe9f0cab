/*
 * A horizontal row that lists everyone who liked a post as scrollable avatars, with a like button
 * fixed at its end. bind resets the row, moves the signed-in user's id to the end of the post's
 * liker ids and starts paging. Each page of up to ten profiles is appended, and while the avatars
 * still fit in the visible width another page is fetched, until an empty page ends paging. The
 * like button's listener adds or removes the current user's id and avatar locally. A click
 * listener set on the row goes to each new avatar instead of the row.
 */
package eu.branevex.peakfinder.layouts;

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
import eu.branevex.peakfinder.model.PeakPost;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.util.ApiClient;
import eu.branevex.peakfinder.util.ApiClient.ApiParams;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.UserSession;

public class LikesRow extends LinearLayout {
    public LinearLayout avatarContainer;
    public FrameLayout likeButtonContainer;
    public LikeButton likeButton;
    /**
     * Post being shown. bind replaces it, and its likerIds list is changed in place by bind,
     * addCurrentUser and removeCurrentUser.
     */
    private PeakPost user = new PeakPost();
    private UserSession currentUser;
    private ProgressBar loadingBar;
    private ApiParams<UserProfile[]> usersTask;
    /**
     * Paging state, reset by bind. allLoaded stops further requests after an empty page, and
     * loadedCount is the offset of the next page.
     */
    private boolean allLoaded = false;
    private int loadedCount = 0;
    public HorizontalScrollView scrollView;
    /**
     * Given to avatars created after it is set; avatars already shown keep the listener they had.
     */
    private View.OnClickListener avatarClickListener = null;
    private ApiParams pendingTask;

    public LikesRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    // Loads the next page of likers; keeps loading while the row is not yet filled
    private void getUsers() {
        if (allLoaded)
            return;
        // Only one page request is kept: the previous one is cancelled before the next starts.
        if (usersTask != null)
            usersTask.cancel(true);
        // The offset is the number of likers loaded by paging so far. For example, after 20 loaded
        // likers the next page starts at 20.
        usersTask = ApiClient.loadUsers(getContext(), user.likerIds, loadedCount, 10, new ApiParams.LoadCallback<UserProfile[]>() {
            @Override
            public Context onStart(ApiParams.ApiError error) {
                avatarContainer.removeView(loadingBar);
                return null;
            }

            @Override
            public void onResult(UserProfile[] users, ApiParams.ApiError error) {
                avatarContainer.removeView(loadingBar);
                // The offset grows by the number of profiles returned. This includes the user's
                // own profile even when its avatar is skipped below, so the next page does not
                // fetch it again.
                loadedCount += users.length;
                for (UserProfile user : users) {
                    View image = createAvatar(user);
                    // The own avatar is skipped only when one is already shown, for instance after
                    // addCurrentUser added it.
                    if (((ProfilePictureImageView) image).getUserId() == currentUser.id && hasAvatar(currentUser.id))
                        continue;
                    avatarContainer.addView(image);
                }
                // Only an empty page ends paging, so after a last partial page of 4 profiles one
                // more request is still made.
                if (users.length == 0) {
                    allLoaded = true;
                }
                // Posted so the widths are compared after the new avatars are laid out. If they
                // still fit within the scroll view, the next page is requested at once.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (avatarContainer.getWidth() <= scrollView.getWidth() && !allLoaded) {
                            getUsers();
                        }
                    }
                });
            }
        });
        usersTask.execute();
        // While a page loads, the spinner sits after the avatars; both callbacks remove it.
        avatarContainer.addView(loadingBar);
    }

    private void initViews() {
        // Edit mode uses an empty profile, so the preview does not read a stored session.
        currentUser = isInEditMode() ? new UserSession(new UserProfile()) : new UserSession(getContext());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int imageWidth = DensityUtils.dpToPx(getContext(), 30);
        int margins = DensityUtils.dpToPx(getContext(), 10);
        loadingBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(imageWidth, imageWidth);
        progressLayout.setMargins(margins, margins, margins, margins);
        progressLayout.gravity = Gravity.CENTER;
        loadingBar.setLayoutParams(progressLayout);
        scrollView = new HorizontalScrollView(getContext());
        // Zero width with weight 1 lets the scroll view take all the width the like button leaves.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(scrollView);

        avatarContainer = new LinearLayout(getContext());
        avatarContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(avatarContainer);
        likeButtonContainer = new FrameLayout(getContext());
        likeButtonContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(likeButtonContainer);
        imageWidth = DensityUtils.dpToPx(getContext(), 42);
        margins = DensityUtils.dpToPx(getContext(), 10);
        likeButton = new LikeButton(getContext());
        likeButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        likeButtonContainer.addView(likeButton);
        // The preview shows ten placeholder avatars.
        if (isInEditMode()) {
            for (int i = 0; i < 10; i++) {
                ProfilePictureImageView image = (ProfilePictureImageView) createAvatar(new UserProfile());
                image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.my_profile_pic));
                avatarContainer.addView(image);
            }
        }
        // Keeps the list in step with the button: true adds the current user, false removes them.
        likeButton.setInteractionListener(new LikeButton.InteractionListener() {
            @Override
            public void onLikeChanged(boolean liked) {
                if (!liked) {
                    removeCurrentUser();
                } else {
                    addCurrentUser();
                }
            }
        });
    }

    /**
     * Appends the id to likerIds and the avatar as the last child, each only if not already
     * present. If a page is still loading, the avatar goes after the spinner.
     */
    public void addCurrentUser() {
        if (!user.likerIds.contains(currentUser.id)) {
            user.likerIds.add(user.likerIds.size(), currentUser.id);
        }
        if (!hasAvatar(currentUser.id)) {
            ProfilePictureImageView image = (ProfilePictureImageView) createAvatar(currentUser);
            avatarContainer.addView(image, avatarContainer.getChildCount());
        }
    }

    public View createAvatar(UserProfile user) {
        int size = DensityUtils.dpToPx(getContext(), 35);
        int margins = DensityUtils.dpToPx(getContext(), 10);
        ProfilePictureImageView image = new ProfilePictureImageView(getContext());
        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(size, size);
        // Half the margin on each side gives 10dp between neighbouring avatars, plus 10dp above
        // and below.
        layoutParams.setMargins((int) (margins / 2.0), margins, (int) (margins / 2.0), margins);
        image.setLayoutParams(layoutParams);
        image.setProfilePicture(user);
        image.setOnClickListener(avatarClickListener);
        return image;
    }

    /**
     * Only ProfilePictureImageView children are checked, so the spinner is skipped.
     */
    public boolean hasAvatar(int userId) {
        boolean hasAvatar = false;
        for (int i = 0; i < avatarContainer.getChildCount(); i++) {
            if (!(avatarContainer.getChildAt(i) instanceof ProfilePictureImageView))
                continue;
            ProfilePictureImageView image = (ProfilePictureImageView) avatarContainer.getChildAt(i);
            if (image.getUserId() == userId) {
                hasAvatar = true;
                break;
            }
        }
        return hasAvatar;
    }

    public void removeCurrentUser() {
        // The Integer cast removes the id by value. Then the first avatar with that id, if any, is
        // removed.
        user.likerIds.remove((Integer) currentUser.id);
        for (int i = 0; i < avatarContainer.getChildCount(); i++) {
            if (!(avatarContainer.getChildAt(i) instanceof ProfilePictureImageView))
                continue;
            ProfilePictureImageView image = (ProfilePictureImageView) avatarContainer.getChildAt(i);
            if (image.getUserId() == currentUser.id) {
                avatarContainer.removeView(image);
                break;
            }
        }
    }

    /**
     * Resets paging and clears the strip for a new post. The like button is bound after the
     * reordering, so its liked state is read from the same list.
     */
    public void bind(PeakPost currentUser, UserSession clickedUser) {
        user = currentUser;
        allLoaded = false;
        loadedCount = 0;
        avatarContainer.removeAllViews();
        // Move the signed-in user to the end of the liker list
        if (clickedUser.hasUserId()) {
            // For example, likerIds [5, 9, 12] with session id 9 becomes [5, 12, 9], so the own
            // profile comes on the last page.
            if (user.likerIds.contains(clickedUser.id)) {
                int userIndex = user.likerIds.indexOf(clickedUser.id);
                user.likerIds.remove(userIndex);
                user.likerIds.add(user.likerIds.size(), clickedUser.id);
            }
        }
        likeButton.bind(user, clickedUser);
        getUsers();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Requests are cancelled when the row leaves the window; the next bind starts paging
        // again.
        if (usersTask != null)
            usersTask.cancel(true);
        if (pendingTask != null)
            pendingTask.cancel(true);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        avatarClickListener = l;
    }
}

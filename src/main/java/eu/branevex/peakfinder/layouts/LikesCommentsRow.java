/*
 * A summary row for a post that shows like and comment counts and a short strip of small
 * overlapping liker avatars. When the signed-in user liked the post, their avatar comes first.
 * setLikes rebuilds everything from a list of liker ids and avatars. After the user toggles a
 * like, call setLikedByMe and then refreshLikes, in that order, to add or drop their own avatar
 * locally without a request. Tapping the likes area opens a users list for the stored ids. In the
 * layout editor, fixed sample data is shown instead.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UsersListActivity;
import eu.branevex.peakfinder.model.Comment;
import eu.branevex.peakfinder.model.UserAvatar;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.UserSession;
import eu.branevex.peakfinder.util.images.tasks.ImageLoadTask;

import java.util.ArrayList;

public class LikesCommentsRow extends FrameLayout {
    /**
     * Session read once at construction. Its id decides whether the user's own avatar leads the
     * strip.
     */
    private UserSession currentUser;
    /**
     * Avatar side in pixels; initViews replaces the 20 with 20dp converted to pixels.
     */
    private int avatarSize = 20;
    public LinearLayout likesContainer;
    public LinearLayout picturesContainer;
    public TextView likesText;
    public TextView commentsText;
    /**
     * Ids of all likers, not only those shown. They drive the count text, the own-like test and
     * the list opened on tap. setLikes replaces this list with a copy of its argument.
     */
    public ArrayList<Integer> likerIds = new ArrayList<>();

    public LikesCommentsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // In edit mode an empty profile is used, so the preview does not read a stored session.
        currentUser = isInEditMode() ? new UserSession(new UserProfile()) : new UserSession(getContext());
        avatarSize = DensityUtils.dpToPx(getContext(), 20);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.likes_comments_row, this, false);
        // Inflated without attaching, then given full-width, wrap-height params and added.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rootView);
        likesContainer = (LinearLayout) rootView.findViewById(R.id.likesCont);
        picturesContainer = (LinearLayout) rootView.findViewById(R.id.likePicturesCont);
        likesText = (TextView) rootView.findViewById(R.id.likesText);
        commentsText = (TextView) rootView.findViewById(R.id.commentsText);
        likesContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No list is opened when nobody has liked the post.
                if (likerIds.size() > 0) {
                    getContext().startActivity(UsersListActivity.newIntent(getContext(), likerIds, getContext().getString(R.string.Likes), ""));
                }
            }
        });
        // Preview data passes three liker ids but only two avatars, and a comment count of 9 with
        // one comment object. The preview therefore reads 3 likes and 9 comments.
        if (isInEditMode()) {
            ArrayList<Integer> likerIds = new ArrayList<>();
            likerIds.add(17);
            likerIds.add(68);
            likerIds.add(69);
            ArrayList<UserAvatar> avatars = new ArrayList<>();
            avatars.add(new UserAvatar(17, BitmapFactory.decodeResource(getResources(), R.drawable.my_profile_pic)));
            avatars.add(new UserAvatar(69, BitmapFactory.decodeResource(getResources(), R.drawable.lu_profile_pic)));
            ArrayList<Comment> comments = new ArrayList<>();
            comments.add(new Comment(17, "Comment"));
            setLikes(likerIds, avatars, 9, comments);
        }
    }

    // Lets every avatar after the first overlap its predecessor
    public void updateOverlap() {
        // The first avatar gets no start margin. Each later one gets a negative margin of a third
        // of avatarSize, truncated: with 60px avatars each one shifts 20px over the one before.
        for (int i = 0; i < picturesContainer.getChildCount(); i++) {
            ProfilePictureImageView iv = (ProfilePictureImageView) picturesContainer.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
            if (i == 0) {
                params.setMarginStart(0);
            } else {
                params.setMarginStart((int) (-avatarSize / 3.0));
            }
            iv.setLayoutParams(params);
        }
    }

    /**
     * Builds one square avatar of avatarSize with a thin white border around the picture.
     */
    public ProfilePictureImageView buildAvatar(int userId, Bitmap bitmap) {
        ProfilePictureImageView imageView = new ProfilePictureImageView(getContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
        imageView.setUserBitmap(userId, bitmap);
        imageView.setBorderColor(0xffffffff);
        imageView.setBorderWidth(DensityUtils.dpToPx(getContext(), 0.5));
        return imageView;
    }

    /**
     * A UserSession is accepted here as a profile; only its id and the bitmap of its avatar are
     * read.
     */
    public ProfilePictureImageView createAvatar(final UserProfile user) {
        return buildAvatar(user.id, user.avatar.bitmap);
    }

    public boolean isLikedByMe() {
        return likerIds.contains(currentUser.id);
    }

    /**
     * Reconciles the avatars with likerIds. When the user is a liker and their avatar is missing,
     * it is inserted first, and a fourth avatar, if any, is removed to keep three. Otherwise the
     * user's own avatar is removed. A stored id of 0 never matches, so without a stored user only
     * the count text changes.
     */
    public void refreshLikes() {
        if (isLikedByMe()) {
            boolean hasMyPic = false;
            for (int i = 0; i < picturesContainer.getChildCount(); i++) {
                ProfilePictureImageView image = (ProfilePictureImageView) picturesContainer.getChildAt(i);
                if (UserSession.getCurrentUserId(getContext()) != 0 && image.getUserId() == UserSession.getCurrentUserId(getContext())) {
                    hasMyPic = true;
                    break;
                }
            }
            if (!hasMyPic) {
                if (UserSession.getCurrentUserId(getContext()) != 0) {
                    // The avatar is built from a newly read session, not from currentUser.
                    UserSession sessionProfile = new UserSession(getContext());
                    picturesContainer.addView(createAvatar(sessionProfile), 0);
                    if (picturesContainer.getChildCount() > 3) {
                        picturesContainer.removeViewAt(3);
                    }
                }
            }
        } else {
            for (int i = 0; i < picturesContainer.getChildCount(); i++) {
                ProfilePictureImageView image = (ProfilePictureImageView) picturesContainer.getChildAt(i);
                if (UserSession.getCurrentUserId(getContext()) != 0 && image.getUserId() == UserSession.getCurrentUserId(getContext())) {
                    picturesContainer.removeView(image);
                    break;
                }
            }
        }
        updateOverlap();
        // Only the like count is refreshed; the comment text stays as setLikes left it.
        likesText.setText(likerIds.size() + " " + getContext().getString(R.string.cnt_likes));
    }

    /**
     * The user's own avatar is built from currentUser, not from likes, and placed first.
     */
    public void setLikes(ArrayList<Integer> likerIds, ArrayList<UserAvatar> likes, int commentsCount, ArrayList<Comment> comments) {
        this.likerIds = new ArrayList<>(likerIds);
        picturesContainer.removeAllViews();
        int maxAvatars = 3;
        if (isLikedByMe()) {
            ProfilePictureImageView image = createAvatar(currentUser);
            // The user's own avatar uses one of the three slots. Their own entry in likes is
            // skipped without taking a slot: with likes [own, A, B], own, A and B are
            // shown.
            maxAvatars--;
            picturesContainer.addView(image);
        }
        for (int i = 0; i < maxAvatars; i++) {
            if (i < likes.size()) {
                final UserAvatar avatar = likes.get(i);
                // A load task starts for every avatar the loop visits, including the user's own
                // entry that is not shown.
                ImageLoadTask loadTask = new ImageLoadTask(getContext(), avatar.getId(), avatar.getBitmap(), null);
                loadTask.execute();
                if (avatar.getId() != currentUser.id) {
                    ProfilePictureImageView image = buildAvatar(avatar.getId(), avatar.getBitmap());
                    picturesContainer.addView(image);
                } else {
                    maxAvatars++;
                }
            }
        }
        updateOverlap();
        likesText.setText(likerIds.size() + " " + getContext().getString(R.string.cnt_likes));
        commentsText.setText(commentsCount + " " + getContext().getString(R.string.word_count_comments));
    }

    /**
     * Updates only likerIds; refreshLikes must be called afterwards to update avatars and count.
     * Adding appends the id, and removing deletes one occurrence.
     */
    public void setLikedByMe(boolean liked) {
        if (liked && !likerIds.contains(currentUser.id)) {
            likerIds.add(currentUser.id);
        } else if (!liked && likerIds.contains(currentUser.id)) {
            // The Integer cast selects remove(Object); without it the int id would be taken as an
            // index.
            likerIds.remove((Integer) currentUser.id);
        }
    }
}

/*
 * Shows a compact summary row for a record, with up to three overlapping liker avatars, a like
 * count and a comment count; tapping the avatar area starts UsersListActivity with the liked ids.
 * populate rebuilds the avatars and both counts from fresh data, and puts the signed-in user's
 * avatar first when their id is among the liked ids. setLikedByMe edits only the id list, and
 * refreshLikes then brings the avatars and like count in line with it. updateAvatarMargins runs
 * after each rebuild so the avatars overlap. In layout preview the row fills itself with mock
 * data.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UsersListActivity;
import eu.branevex.peakfinder.binding.LikesCommentsRowBinding;
import eu.branevex.peakfinder.model.Like;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.RecordComment;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;

public class LikesCommentsRow extends FrameLayout {

    /**
     * Side length of each avatar in pixels. initView replaces the default with 20dp converted to
     * pixels, and a third of this value is how far neighbouring avatars overlap.
     */
    private int overlapPx = 20;
    private LikesCommentsRowBinding binding;
    /**
     * Ids of every user who liked the record; its size is the displayed like count. populate
     * replaces it with a copy of the list it is given.
     */
    public ArrayList<Integer> likedUserIds;
    public int commentCount = 0;
    private LoggedUser currentUser;

    public LikesCommentsRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        // In layout preview (edit mode) the LoggedUser wraps an empty UserProfile, so no stored session
        // is read.
        currentUser = isInEditMode() ? new LoggedUser(new UserProfile()) : new LoggedUser(getContext());
        likedUserIds = new ArrayList<>();

        overlapPx = DisplayUtils.dpToPx(getContext(), 20);
        // Inflates without a parent and then adds the root as the only child of this frame.
        View rootView = (binding = LikesCommentsRowBinding.inflate(LayoutInflater.from(getContext()))).getRoot();
        addView(rootView);
        binding.likesCont.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing while nobody has liked.
                if (likedUserIds.size() > 0) {
                    getContext().startActivity(UsersListActivity.createIntent(getContext(),
                            likedUserIds, getContext().getString(R.string.Likes), ""));
                }
            }
        });

        // Preview mock with three liked ids, two avatar pictures and a count of nine comments. The
        // local list shadows the field, and populate copies it into the field.
        if (isInEditMode()) {
            ArrayList<Integer> likedUserIds = new ArrayList<>();
            likedUserIds.add(17);
            likedUserIds.add(68);
            likedUserIds.add(69);
            ArrayList<Like> mockLikes = new ArrayList<>();
            mockLikes.add(new Like(17, BitmapFactory.decodeResource(getResources(), R.drawable.my_profile_pic)));
            mockLikes.add(new Like(69, BitmapFactory.decodeResource(getResources(), R.drawable.lu_profile_pic)));
            ArrayList<RecordComment> mockComments = new ArrayList<>();
            mockComments.add(new RecordComment(17, "Comment"));
            populate(likedUserIds, mockLikes, 9, mockComments);
        }
    }

    /**
     * The first avatar always gets a start margin of 0, because refreshLikes can insert a new
     * first avatar that previously had no margin. Every later avatar gets a negative start margin
     * of a third of overlapPx; with overlapPx 60, each later avatar shifts 20 pixels left over the
     * previous one.
     */
    public void updateAvatarMargins() {
        for (int i = 0; i < binding.likePicturesCont.getChildCount(); i++) {
            // The cast holds because only avatars from createAvatarView are ever added to this
            // container.
            ProfilePictureImageView avatar = (ProfilePictureImageView) binding.likePicturesCont.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) avatar.getLayoutParams();

            if (i == 0) {
                params.setMarginStart(0);
            } else {
                // The cast truncates toward zero, so overlapPx 61 gives -20.33 and then -20.
                params.setMarginStart((int) (-overlapPx / 3.0));
            }

            avatar.setLayoutParams(params);
        }
    }

    /**
     * Builds a square avatar overlapPx on each side with a 0.5dp white border, which keeps
     * overlapping pictures visually apart.
     */
    public ProfilePictureImageView createAvatarView(int userId, Bitmap profilePic) {
        ProfilePictureImageView avatar = new ProfilePictureImageView(getContext());
        avatar.setLayoutParams(new LinearLayout.LayoutParams(overlapPx, overlapPx));
        avatar.setUserBitmap(userId, profilePic);
        avatar.setBorderColor(Color.WHITE);
        avatar.setBorderWidth(DisplayUtils.dpToPx(getContext(), 0.5));
        return avatar;
    }

    public ProfilePictureImageView createAvatarForUser(UserProfile user) {
        return createAvatarView(user.userId, user.profilePicture);
    }

    /**
     * Checks the id list, not the shown avatars, against the user loaded in initView.
     */
    public boolean isLikedByMe() {
        return likedUserIds.contains(currentUser.userId);
    }

    /**
     * Call after setLikedByMe. When liked and no avatar matches the stored id, the user's avatar
     * is prepended and the row is trimmed back to three. When not liked, that avatar is removed.
     * Matching uses LoggedUser.getUserId rather than currentUser, and an id of 0 never matches, so
     * with id 0 nothing is added or removed.
     */
    public void refreshLikes() {
        if (isLikedByMe()) {
            boolean hasAvatar = false;

            for (int i = 0; i < binding.likePicturesCont.getChildCount(); i++) {
                ProfilePictureImageView avatar = (ProfilePictureImageView) binding.likePicturesCont.getChildAt(i);
                if (LoggedUser.getUserId(getContext()) != 0 && avatar.getUserId() == LoggedUser.getUserId(getContext())) {
                    hasAvatar = true;
                    break;
                }
            }

            if (!hasAvatar && LoggedUser.getUserId(getContext()) != 0) {
                binding.likePicturesCont.addView(createAvatarForUser(new LoggedUser(getContext())), 0);
                // Example: three avatars become four after the insert, and the one now at index 3
                // (formerly last) is dropped.
                if (binding.likePicturesCont.getChildCount() > 3) {
                    binding.likePicturesCont.removeViewAt(3);
                }
            }
        } else {
            // Remove the current user's avatar
            for (int i = 0; i < binding.likePicturesCont.getChildCount(); i++) {
                ProfilePictureImageView avatar = (ProfilePictureImageView) binding.likePicturesCont.getChildAt(i);
                if (LoggedUser.getUserId(getContext()) != 0 && avatar.getUserId() == LoggedUser.getUserId(getContext())) {
                    binding.likePicturesCont.removeView(avatar);
                    break;
                }
            }
        }
        // Margins are recomputed because the first avatar may have changed.
        updateAvatarMargins();
        binding.likesText.setText(likedUserIds.size() + " " + getContext().getString(R.string.cnt_likes));
    }

    /**
     * Rebuilds the row from scratch. The current user comes first when liked, and then avatars
     * from newLikes fill the remaining slots, up to three in total, in list order.
     */
    public void populate(ArrayList<Integer> likedUserIds, ArrayList<Like> newLikes, int commentCount, ArrayList<RecordComment> recentComments) {
        this.likedUserIds = new ArrayList<>(likedUserIds);
        this.commentCount = commentCount;

        binding.likePicturesCont.removeAllViews();

        int itemsAdded = 0;

        if (isLikedByMe()) {
            binding.likePicturesCont.addView(createAvatarForUser(currentUser));
            itemsAdded = 1;
        }

        // Slots left for other likers: 3 normally, 2 when the current user already took one.
        int limit = 3 - itemsAdded;

        for (int i = 0; i < limit && i < newLikes.size(); i++) {
            Like like = newLikes.get(i);
            // A thumbnail save task runs for every visited like, including the current user's
            // skipped entry.
            new FileStorage.ProfilePicThumbnails.ThumbnailSaveTask(getContext(), like.getUserId(), like.getProfilePictureThumbnail(), null).execute();

            // The current user's entry is skipped to avoid a second avatar, without using up one
            // of the loop's slots.
            if (like.getUserId() != currentUser.userId) {
                binding.likePicturesCont.addView(createAvatarView(like.getUserId(), like.getProfilePictureThumbnail()));
            } else {
                // Example: limit 2 and newLikes [me, A, B]. Skipping me raises limit to 3, so A
                // and B are both added, giving three avatars.
                limit++;
            }
        }

        updateAvatarMargins();

        binding.likesText.setText(likedUserIds.size() + " " + getContext().getString(R.string.cnt_likes));
        binding.commentsText.setText(commentCount + " " + getContext().getString(R.string.word_count_comments));
    }

    /**
     * Only the id list changes; refreshLikes must follow to update the avatars and count. The
     * Integer cast makes remove take the value, not an index.
     */
    public void setLikedByMe(boolean liked) {
        if (liked && !likedUserIds.contains(currentUser.userId)) {
            likedUserIds.add(currentUser.userId);
        } else if (!liked && likedUserIds.contains(currentUser.userId)) {
            likedUserIds.remove((Integer) currentUser.userId);
        }
    }
}

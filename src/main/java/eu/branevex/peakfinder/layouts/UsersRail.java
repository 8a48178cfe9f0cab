/*
 * Loads users for a list of ids page by page and lays them out as tappable avatar items in a
 * horizontal strip. getUsers asks ApiClient.loadUsers for the next page, using the number of items
 * already in the container as the offset, and appends a spinner while the request runs. The
 * spinner's presence in the container doubles as the in-flight flag. A new page is requested when
 * the strip is scrolled to its right end, or when the loaded items do not yet fill the width,
 * until a short page sets reachedEnd. setUserIds and reload clear everything and start again from
 * offset 0.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import shared.ui.utils.ViewUtils;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.models.UserProfile;
import eu.branevex.peakfinder.helpers.ApiClient;
import eu.branevex.peakfinder.helpers.ApiClient.ApiParams;
import eu.branevex.peakfinder.helpers.DensityUtils;

import java.util.ArrayList;

/* A horizontally scrollable row of users. */
public class UsersRail extends HorizontalScrollView {
    private LinearLayout container;
    private ProgressBar progressBar;
    /**
     * Latest request; getUsers cancels it before starting a new one.
     */
    private ApiParams<UserProfile[]> loadTask;
    /**
     * With no listener set, taps on items open nothing.
     */
    private UserClickListener interactionListener;

    /**
     * getUserIds returns this same list object, so changes a caller makes through it are used by
     * the next load.
     */
    private ArrayList<Integer> userIds = new ArrayList<>();
    private boolean showNames = true;
    /**
     * Items asked for per request; a reply with fewer than this marks the end.
     */
    private int pageSize = 10;
    private boolean reachedEnd = false;

    /**
     * Shared by every item and reads the id that UserItemView.bind stored.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof UserItemView) {
                UserItemView itemView = (UserItemView) v;

                // Open the user's screen only when the listener allows it
                if (interactionListener != null && interactionListener.onUserClick(itemView.getUserId())) {
                    UsersRail.this.getContext().startActivity(
                            UserActivity.createIntent(UsersRail.this.getContext(), itemView.getUserId()));
                }
            }
        }
    };

    public UsersRail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Each guard stops a request: there are no ids to load, the spinner is already in the
     * container because a load is running, or the last page was short.
     */
    private void getUsers() {
        if (userIds.size() == 0) return;
        if (container.indexOfChild(progressBar) >= 0) return;
        if (reachedEnd) return;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // The offset is read before the spinner is added, so it equals the count of user items;
        // after two full pages of 10 it is 20.
        loadTask = ApiClient.loadUsers(getContext(), userIds, container.getChildCount(), pageSize, new ApiParams.LoadCallback<UserProfile[]>() {
            @Override
            public android.content.Context onError(ApiParams.ApiError error) {
                // Removing the spinner reopens the in-flight guard, so a later scroll can retry;
                // reachedEnd is left unchanged.
                container.removeView(progressBar);
                return null;
            }

            @Override
            public void onSuccess(UserProfile[] result, ApiParams.ApiError error) {
                container.removeView(progressBar);
                // With pageSize 10, a reply of 7 or 0 items ends paging, while exactly 10 keeps it
                // open.
                reachedEnd = result.length == 0 || result.length < pageSize;

                int iconSize = DensityUtils.dpToPx(getContext(), 35);
                int iconPadding = DensityUtils.dpToPx(getContext(), 10);
                for (UserProfile user : result) {
                    UserItemView line = new UserItemView(getContext(), user, showNames);
                    line.setOnClickListener(itemClickListener);
                    container.addView(line);
                }

                // Runs after layout so the widths are current. If the items still fit inside the
                // rail, no scroll can reach the end, so the next page is fetched directly.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (container.getWidth() <= getWidth() && !reachedEnd) {
                            getUsers();
                        }
                    }
                });
            }
        });

        loadTask.execute();
        // Added after execute so it sits at the right end of the strip; the posted full scroll
        // brings it into view.
        container.addView(progressBar);

        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void initViews() {
        container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container);

        int iconSize = DensityUtils.dpToPx(getContext(), 30);
        int iconPadding = DensityUtils.dpToPx(getContext(), 10);
        progressBar = new ProgressBar(getContext());
        LayoutParams progressBarParams = new LayoutParams(iconSize, iconSize);
        progressBarParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
        progressBarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        progressBar.setLayoutParams(progressBarParams);

        // Fills the strip with ten copies of a sample user for the layout preview; getUsers then
        // returns at once because userIds is still empty.
        if (isInEditMode()) {
            UserProfile user = new UserProfile();
            int i = 0;
            user.picture.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.my_profile_pic);
            iconSize = DensityUtils.dpToPx(getContext(), 35);
            iconPadding = DensityUtils.dpToPx(getContext(), 10);
            while (i < 10) {
                UserItemView line = new UserItemView(getContext(), user, showNames);
                container.addView(line);
                i++;
            }
        }

        getUsers();
    }

    public UserClickListener getInteractionListener() {
        return interactionListener;
    }

    public ArrayList<Integer> getUserIds() {
        return userIds;
    }

    /**
     * Removing all views also drops the spinner, so getUsers can start again at offset 0 even
     * while a request is running; it cancels that request.
     */
    public void reload() {
        reachedEnd = false;
        container.removeAllViews();
        getUsers();
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        // True only when the viewport's right edge meets the end of the content, e.g. rail 400 px,
        // content 1200 px, x 800.
        if (x + getWidth() == container.getWidth()) {
            getUsers();
        }
    }

    public void setInteractionListener(UserClickListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Applies to items already shown, and through the field to items added later.
     */
    public void setShowNames(boolean showNames) {
        this.showNames = showNames;

        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);

            if (view instanceof UserItemView) {
                ((UserItemView) view).setNamesVisible(showNames);
            }
        }
    }

    public void setUserIds(ArrayList<Integer> userIds) {
        this.userIds = userIds;
        reload();
    }

    /**
     * Returning true lets the rail open the user screen for that id; false keeps it closed.
     */
    public interface UserClickListener {
        boolean onUserClick(int userId);
    }

    /**
     * One rail item: a bordered round avatar above a single-line, ellipsized name, with the user
     * id kept for clicks.
     */
    private static class UserItemView extends LinearLayout {
        public CircularImageView avatar;
        public TextView nameView;

        private int userId = 0;

        public UserItemView(Context context, UserProfile user, boolean showName) {
            super(context);
            setupViews();
            bind(user);
            setNamesVisible(showName);
        }

        private void setupViews() {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);

            int iconSize = DensityUtils.dpToPx(getContext(), 37);
            int iconPadding = DensityUtils.dpToPx(getContext(), 10);

            avatar = new CircularImageView(getContext());
            LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
            iconParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
            avatar.setLayoutParams(iconParams);
            avatar.setBorderColor(0xffffffff);
            avatar.setBorderWidth(DensityUtils.dpToPx(getContext(), 1));

            addView(avatar);

            nameView = new TextView(getContext());
            LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative top margin pulls the name 7 dp up into the avatar's 10 dp bottom
            // margin.
            textParams.setMargins(DensityUtils.dpToPx(getContext(), 5), DensityUtils.dpToPx(getContext(), -7),
                    DensityUtils.dpToPx(getContext(), 5), DensityUtils.dpToPx(getContext(), 10));
            nameView.setLayoutParams(textParams);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            nameView.setLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            addView(nameView);

            ViewUtils.applyStyle(this);
        }

        public int getUserId() {
            return userId;
        }

        public void bind(UserProfile user) {
            userId = user.id;
            avatar.setImageBitmap(user.picture.bitmap);
            nameView.setText(user.getDisplayName());
        }

        public void setNamesVisible(boolean visible) {
            nameView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Shows users from a list of ids as a horizontal strip of avatars with optional names, loaded page
 * by page. getUsers requests the next page of up to pageSize profiles on a single-thread executor,
 * uses the number of items already shown as the offset, and appends a spinner while the request
 * runs. Each result page is added as UserItemView children. The rail keeps loading while its
 * content is no wider than itself, and onScrollChanged loads again when the strip is scrolled to
 * its right end. setUserIds and reload clear the strip and restart from offset 0.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.location.ViewHelper;

import com.sollanex.layout.CircularImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.MultiIdListRequest;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class UsersRail extends HorizontalScrollView {
	private LinearLayout itemsLayout;
	/**
	 * setUserIds replaces this reference with the caller's list without copying, and getUserIds
	 * returns that same list.
	 */
	private ArrayList<Integer> userIds = new ArrayList<Integer>();
	private boolean showNames = true;
	private ProgressBar loadingIndicator;
	/**
	 * Shared by every request from this rail and passed into each MultiIdListRequest.
	 */
	private final UserOptions userCache = new UserOptions(2500);
	private final int pageSize = 10;
	/**
	 * Set when a page returns fewer than pageSize profiles; it blocks further loads until reload.
	 */
	private boolean endReached = false;
	private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
	/**
	 * The last submitted request; a new load cancels it before submitting.
	 */
	private Future<?> pendingLoad;
	private InteractionListener interactionListener;
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof UserItemView) {
				final UserItemView itemView = (UserItemView) v;
				// Navigation to UserActivity happens only when a listener is set and its
				// onUserClick returns true. With no listener set, a tap does nothing.
				if (interactionListener != null && interactionListener.onUserClick(itemView.getUserId())) {
					getContext().startActivity(UserActivity.createIntent(getContext(), itemView.getUserId()));
				}
			}
		}
	};
	
	public UsersRail(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}
	
	private void initLayout() {
		itemsLayout = new LinearLayout(this.getContext());
		itemsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemsLayout.setGravity(Gravity.CENTER_VERTICAL);
		this.addView(itemsLayout);
		
		final int size = DisplayUtils.dpToPx(this.getContext(), 30.0), margin = DisplayUtils.dpToPx(this.getContext(), 10.0);
		loadingIndicator = new ProgressBar(this.getContext());
		final FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(size, size);
		progressLayout.setMargins(margin, margin, margin, margin);
		progressLayout.gravity = Gravity.CENTER;
		loadingIndicator.setLayoutParams(progressLayout);
		
		// Layout-editor preview: ten items built from one placeholder profile with the sample
		// picture.
		if (this.isInEditMode()) {
			final UserProfile temp = new UserProfile();
			temp.profilePicture = BitmapFactory.decodeResource(this.getResources(), R.drawable.my_profile_pic);
			final int profilePictureSize = DisplayUtils.dpToPx(this.getContext(), 35.0);
			final int margins = DisplayUtils.dpToPx(this.getContext(), 10.0);
			for (int i = 0; i < 10; ++i) {
				UserItemView userLayout = new UserItemView(this.getContext(), temp, showNames);
				itemsLayout.addView(userLayout);
			}
		}
		// userIds is still empty at construction, so this call returns at once; real loading
		// starts from setUserIds.
		this.getUsers();
	}

	public InteractionListener getInteractionListener() {
		return interactionListener;
	}

	public ArrayList<Integer> getUserIds() {
		return userIds;
	}
	
	private void getUsers() {
		if(userIds.size() == 0)
			return;
		
		// The spinner is a child only while a request is in flight, so its presence also serves as
		// the busy flag that stops overlapping loads.
		if(itemsLayout.indexOfChild(loadingIndicator) >= 0)
			return;
		
		// Stop loading at the end of the list
		if (endReached)
			return;

		if (pendingLoad != null) {
			pendingLoad.cancel(true);
		}

		// The offset is the child count taken before the spinner is added, so it counts only user
		// items. With 10 items shown, the next request starts at 10.
		pendingLoad = executor.submitWithResult(
				new MultiIdListRequest(getContext(), userIds, itemsLayout.getChildCount(), pageSize, userCache, new BaseRequest.Callback<UserProfile[]>() {
					@Override
					public Context getErrorContext(Response response) {
						// On error only the spinner is removed. endReached stays false, so the
						// next scroll to the end retries.
						itemsLayout.removeView(loadingIndicator);
						return null;
					}

					@Override
					public void onResult(UserProfile[] result, Response response) {
						itemsLayout.removeView(loadingIndicator);
						// With 25 ids and pageSize 10, the pages return 10, 10 and 5; the third
						// page sets endReached and paging stops.
						endReached = result.length == 0 || result.length < pageSize;
						for (UserProfile user : result) {
							final UserItemView item = new UserItemView(getContext(), user, showNames);
							item.setOnClickListener(itemClickListener);
							itemsLayout.addView(item);
						}

						// Posted so the check runs after the new items are laid out. If they still
						// do not fill the rail's width, the next page is requested, and this
						// repeats until the content overflows or the list ends.
						post(new Runnable() {
							@Override
							public void run() {
								if(itemsLayout.getWidth() <= getWidth() && !endReached)
									getUsers();
							}
						});
					}
				}));
		itemsLayout.addView(loadingIndicator);

		// Scrolls right after layout so the spinner appended at the end comes into view.
		this.post(new Runnable() {
			@Override
			public void run() {
				fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	public void reload() {
		// endReached is cleared and removeAllViews also drops the spinner, so both guards in
		// getUsers pass and loading restarts from offset 0.
		endReached = false;
		itemsLayout.removeAllViews();
		this.getUsers();
	}

	/**
	 * The scroll position l plus the visible width equals the content width only at the far right,
	 * which is where the next page is requested.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// At the end of the scrollview
		if (l + getWidth() == itemsLayout.getWidth())
			this.getUsers();
	}

	public void setInteractionListener(InteractionListener interactionListener) {
		this.interactionListener = interactionListener;
	}

	/**
	 * Stores the flag for items created later and toggles the name on existing items. The type
	 * check skips the spinner child.
	 */
	public void setShowNames(boolean showNames) {
		this.showNames = showNames;
		for (int i = 0; i < itemsLayout.getChildCount(); ++i) {
			View child = itemsLayout.getChildAt(i);
			if (child instanceof UserItemView) {
				((UserItemView)child).setNameVisible(showNames);
			}
		}
	}
	
	public void setUserIds(ArrayList<Integer> userIds) {
		this.userIds = userIds;
		this.reload();
	}

	/**
	 * One avatar-and-name tile that keeps its user id for the rail's click listener.
	 */
	private static class UserItemView extends LinearLayout {
		public CircularImageView avatar;
		public TextView nameView;
		private int userId;

		public UserItemView(Context context, UserProfile user, boolean nameVisible) {
			super(context);
			userId = 0;
			this.initViews();
			this.bind(user);
			this.setNameVisible(nameVisible);
		}

		private void initViews() {
			this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER);

			final int size = DisplayUtils.dpToPx(this.getContext(), 37.0);
			final int margin = DisplayUtils.dpToPx(this.getContext(), 10.0);

			avatar = new CircularImageView(this.getContext());
			final LayoutParams params = new LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			avatar.setLayoutParams(params);
			avatar.setBorderColor(Color.WHITE);
			avatar.setBorderWidth(DisplayUtils.dpToPx(this.getContext(), 1.0));
			avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.addView(avatar);
			
			nameView = new TextView(this.getContext());
			final LayoutParams nameLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The negative top margin pulls the name 7 dp up toward the avatar.
			nameLayout.setMargins(DisplayUtils.dpToPx(this.getContext(), 5.0), DisplayUtils.dpToPx(this.getContext(), -7.0),
					DisplayUtils.dpToPx(this.getContext(), 5.0), DisplayUtils.dpToPx(this.getContext(), 10.0));
			nameView.setLayoutParams(nameLayout);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
			nameView.setLines(1);
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			this.addView(nameView);
			
			ViewHelper.applyClickEffect(this);
		}

		public int getUserId() {
			return userId;
		}

		public void bind(UserProfile user) {
			userId = user.userId;
			avatar.setImageBitmap(user.profilePicture);
			nameView.setText(user.getFullName());
		}
		
		public void setNameVisible(boolean visible) {
			nameView.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	public interface InteractionListener {
		/**
		 * Allows the listener to handle the click, if not handled,
		 * an intent will be created to navigate to a new {@link UserActivity}.
		 *
		 * When handled, return {@code false}.
		 *
		 * @param userId The ID of the user that was tapped.
		 * @return {@code true} to navigate to another user, {@code false} to navigate manually.
		 */
		boolean onUserClick(int userId);
	}
}

package com.sollanex.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.location.DisplayUnits.ColorUtils;
import app.location.ViewHelper;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;

/**
 * Swipe up container
 * Dims the area behind it while expanded
 */
public class SwipeUpContainer extends FrameLayout {
	
	/**
	 * Animation duration
	 */
	public final int animDuration = 350;
	
	/**
	 * Touch excluded views
	 */
	private ArrayList<View> touchExcludedViews = new ArrayList<>();
	
	/**
	 * Height ratio when expanded [0.0-1.0]
	 */
	private float heightRatio = 0.6f;
	
	/**
	 * If the area above the container is tapped while expanded, the view will be collapsed
	 */
	private boolean tapToToggle = true;
	
	/**
	 * Expand view in edit mode
	 */
	private boolean expandedInEditMode = true;
	
	/**
	 * Layout containing the content
	 */
	private LinearLayout contentLayout;
	
	/**
	 * Layout containing a header
	 */
	private FrameLayout headerLayout;
	
	/**
	 * Animator
	 * Helps to change progress
	 */
	private ValueAnimator progressAnimator;
	
	/**
	 * Velocity tracker
	 */
	private VelocityTracker velocityTracker;
	
	/**
	 * Touch slop
	 */
	private int touchSlop = 0;
	
	/**
	 * Animation progress [0.0 - 1.0]
	 */
	private float progress = 0.f;
	
	/**
	 * Height of the expanded view
	 */
	private int expandedHeight = 0;
	
	/**
	 * Key used to track multiple pointers
	 */
	private int activePointerId = -1;
	
	/**
	 * Last down coordinates
	 */
	private float downX = 0.f;
	private float downY = 0.f;
	
	/**
	 * Last coordinates
	 */
	private float lastX = 0.f;
	private float lastY = 0.f;
	
	/**
	 * Drag offset
	 */
	private float dragOffset = 0.f;
	
	/**
	 * Progress value from which drag started
	 */
	private float startProgress = 0.f;

	/**
	 * Set when the area above the container was touched down
	 */
	private boolean headerTouched = false;
	
	/**
	 * Dragging started
	 */
	private boolean dragging = false;

	/**
	 * Ignore view touch
	 */
	private boolean ignoreTouch = false;
	
	/**
	 * Pointer removed
	 */
	private boolean pointerUp = false;
	
	/**
	 * Hit rectangle
	 */
	private Rect hitRect = new Rect();
	

	/**
	 * Public constructor
	 * @param context Active context
	 * @param attributeSet Active attribute set
	 */
	public SwipeUpContainer(
		Context context,
		AttributeSet attributeSet
	) {
		super(context, attributeSet);
		
		// Indices are positions within R.styleable.SwipeUpContainer, not attribute ids. A
		// missing attribute keeps the field initialiser as its default.
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attributeSet, R.styleable.SwipeUpContainer);
		this.expandedInEditMode = typedArray.getBoolean(2, this.expandedInEditMode);
		this.heightRatio = typedArray.getFloat(0, this.heightRatio);
		this.tapToToggle = typedArray.getBoolean(1, this.tapToToggle);
		typedArray.recycle();

		// Must run after the attributes are read, because initViews tests expandedInEditMode to
		// start expanded.
		this.initViews();
	}
	
	/**
	 * Initialize views
	 */
	private void initViews() {
		// Created without values. collapse and expand set the start and end values before each
		// start.
		this.progressAnimator = ValueAnimator.ofFloat();
		this.velocityTracker = VelocityTracker.obtain();
		this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
		
		this.contentLayout = new LinearLayout(this.getContext());
		this.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		this.contentLayout.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.swipe_up_container_bgr, null));
		// contentLayout is always child 0. onFinishInflate relies on this: inflated XML children
		// start at index 1.
		super.addView(this.contentLayout);
		
		this.headerLayout = new FrameLayout(this.getContext());
		this.headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.headerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(SwipeUpContainer.this.isCollapsed()) {
					SwipeUpContainer.this.expand();
				}
				else {
					SwipeUpContainer.this.collapse();
				}
			}
		});
		this.contentLayout.addView(this.headerLayout);
		
		// Inside the vertical contentLayout, the scroll view comes after the header and fills
		// whatever height the header leaves.
		this.contentScroll = new ScrollView(this.getContext());
		this.contentScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.contentLayout.addView(this.contentScroll);
		
		int margin = DisplayUtils.dpToPx(this.getContext(), 5.0);
		TextView defaultView = new TextView(this.getContext());
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(margin, margin, margin, margin);
		lParams.gravity = Gravity.CENTER;
		defaultView.setLayoutParams(lParams);
		defaultView.setText("Header");
		defaultView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// This placeholder stays until setHeaderView is called, either directly or from
		// onFinishInflate.
		this.setHeaderView(defaultView);
		
		// Goes through super because this class's setWillNotDraw override discards every call.
		super.setWillNotDraw(false);
		
		this.progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				SwipeUpContainer.this.progress = (Float) valueAnimator.getAnimatedValue();
				// Panel height is derived from progress in onMeasure, so each animation frame
				// needs a new layout pass.
				SwipeUpContainer.this.requestLayout();
			}
		});
		
		if(this.expandedInEditMode && this.isInEditMode()) {
			this.progress = 1.f;
		}
	}
	
	/**
	 * Set the layout to the expected state
	 */
	private void settle() {
		// dx has the opposite sign to dy, but it is only squared, so the sign does not matter.
		final float dx = this.downX - this.lastX;
		final float dy = this.lastY - this.downY;
		final boolean movingUp = dy < 0;
		final int touchDistance = (int) (Math.sqrt(dx * dx + dy * dy));
		this.velocityTracker.computeCurrentVelocity(1000);
		final float yVelocity = this.velocityTracker.getYVelocity();
		
		// small touch distance behave like click
		if(touchDistance <= this.touchSlop) {
			this.headerLayout.performClick();
		}
		else {
			// A fling faster than the system minimum follows its direction. A slower release snaps
			// to the nearer end, e.g. progress 0.6 expands and 0.4 collapses.
			boolean slidingUp = Math.abs(yVelocity) > ViewConfiguration.get(this.getContext()).getScaledMinimumFlingVelocity()
				? movingUp
				: this.progress > 0.5f;

			if(slidingUp) {
				this.expand();
			}
			else {
				this.collapse();
			}
		}
	}
	
	/**
	 * Add touch excluded view
	 * @param view Touch excluded view
	 * @return True if view was added
	 */
	public boolean addTouchExcludedView(View view) {
		// Only null and views outside the header are rejected. The same view can be added more
		// than once.
		if(view == null) {
			return false;
		}
		
		if(!ViewHelper.isDescendant(view, this.headerLayout)) {
			return false;
		}
		
		this.touchExcludedViews.add(view);
		return true;
	}
	
	/**
	 * Collapse the view
	 */
	public void collapse() {
		if(this.progress == 0.f) {
			return;
		}

		// Cancelling first lets the new animation start from the current progress rather than a
		// stale one.
		if (this.progressAnimator.isRunning()) {
			this.progressAnimator.cancel();
		}

		// Duration scales with the distance still to travel. For example, expandedHeight 1000 and
		// progress 0.5 give ratio 500 and 500 * 350 / 1000 = 175 ms.
		int ratio = (int) (this.expandedHeight * this.progress);
		int duration = this.expandedHeight > 0 ? ratio * this.animDuration / this.expandedHeight : 0;
		this.progressAnimator.setFloatValues(this.progress, 0.f);
		this.progressAnimator.setDuration(duration);
		this.progressAnimator.start();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int dimColor = this.getResources().getColor(R.color.dimmed);
		// The dim is drawn before the children so the panel sits on top of it. Its alpha scales
		// with progress: a colour alpha of 200 at progress 0.5 gives 100.
		int dimAlpha = (int) ((float) Color.alpha(dimColor) * this.progress);
		int dimColorWithAlpha = ColorUtils.withAlpha(dimColor, dimAlpha);
		canvas.drawColor(dimColorWithAlpha);
		super.dispatchDraw(canvas);
	}
	
	/**
	 * View is collapsed
	 * @return True if collapsed
	 */
	public boolean isCollapsed() {
		// Exact comparison. Only the animator's end values reach exactly 0 or 1, so a state counts
		// as settled only after an animation finishes.
		return this.progress == 0.f;
	}

	/**
	 * View is expanded
	 * @return True if expanded
	 */
	public boolean isExpanded() {
		return this.progress == 1.f;
	}
	
	/**
	 * Expand the view
	 */
	public void expand() {
		if(this.progress == 1.f) {
			return;
		}

		if (this.progressAnimator.isRunning()) {
			this.progressAnimator.cancel();
		}

		// Same distance-based duration as collapse, measured on the remaining 1 - progress.
		int ratio = (int) (this.expandedHeight * (1.f - this.progress));
		int duration = this.expandedHeight > 0 ? ratio * this.animDuration / this.expandedHeight : 0;
		this.progressAnimator.setFloatValues(this.progress, 1.f);
		this.progressAnimator.setDuration(duration);
		this.progressAnimator.start();
	}
	
	/**
	 * Scrollview placed inside the contentLayout
	 */
	private ScrollView contentScroll;
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Child 0 is contentLayout. Up to two inflated children are kept, and any beyond that are
		// dropped from the end.
		if ((this.getChildCount() > 1)) {
			while (this.getChildCount() > 3) { // Keep at most three children
				this.removeViewAt(this.getChildCount() - 1);
			}

			if (this.getChildCount() > 1) { // First inflated child becomes the header
				View view = this.getChildAt(1);
				this.removeView(view);
				this.setHeaderView(view);
			}

			// After the header was removed, the content child has shifted to index 1.
			if (this.getChildCount() > 1) { // Next inflated child becomes the content
				View contentView = this.getChildAt(1);
				this.removeView(contentView);
				this.setContentView(contentView);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		int pointerId = event.getPointerId(index);
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		
		// Once a gesture is marked ignored, nothing is intercepted until the next ACTION_DOWN
		// resets the flags.
		if(action != MotionEvent.ACTION_DOWN && this.ignoreTouch) {
			return false;
		}
		
		switch(action) {
			case MotionEvent.ACTION_DOWN: {
				this.velocityTracker.clear();
				this.headerTouched = false;
				this.dragging = false;
				this.ignoreTouch = false;
				this.pointerUp = false;
				this.activePointerId = pointerId;
				this.downX = x;
				this.downY = y;
				this.dragOffset = 0.f;
				this.startProgress = this.progress;
				// A down on the header starts a drag at once by intercepting, so later events
				// reach onTouchEvent instead of the children.
				ViewHelper.getBoundsInAncestor(this.headerLayout, this, this.hitRect);
				// start dragging
				if(this.hitRect.contains((int)x, (int)y)) {
					// prevent dragging if ignored view is under cursor
					for(View ignoredView: this.touchExcludedViews) {
						ViewHelper.getBoundsInAncestor(ignoredView, this, this.hitRect);
						if(this.hitRect.contains((int)x, (int)y)) {
							this.ignoreTouch = true;
							return false;
						}
					}
					this.velocityTracker.addMovement(event);
					this.dragging = true;
					return true;
				}
				// touched outside the header
				else {
					this.getHitRect(this.hitRect);
					// Cutting the hit rect's bottom by the panel height leaves only the region
					// above the panel. A down on the panel below the header is ignored.
					this.hitRect.bottom = this.hitRect.bottom - this.contentLayout.getHeight();
					if(!this.hitRect.contains((int)x, (int)y)) {
						this.ignoreTouch = true;
					}
					else {
						this.headerTouched = true;
					}
					// Not intercepted, so the children still receive it. headerTouched lets
					// ACTION_UP recognise a tap above the panel.
					return false;
				}
			}
		}
		
		return false;
	}

	/**
	 * Called to layout the child views within your ViewGroup
	 * @param changed This is a new size or position for this view
	 * @param left Left position, relative to parent
	 * @param top Top position, relative to parent
	 * @param right Right position, relative to parent
	 * @param bottom Bottom position, relative to parent
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int baseWidth = this.getWidth();
		final int baseHeight = this.getHeight();

		// content layout aligns bottom center
		top = baseHeight - this.contentLayout.getMeasuredHeight();
		// Only contentLayout is positioned: full measured width, with its bottom on this view's
		// bottom.
		right = this.contentLayout.getMeasuredWidth();
		bottom = top + this.contentLayout.getMeasuredHeight();
		left = 0;
		this.contentLayout.layout(left, top, right, bottom);
	}
	
	/**
	 * Measure the view and its content to determine the measured width and measured height
	 * @param widthMeasureSpec horizontal space requirements as imposed by the parent
	 * @param heightMeasureSpec vertical space requirements as imposed by the parent
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Measure modes are ignored. The view always takes the full parent size so the dim covers
		// everything. For example, 2000 px at ratio 0.6 gives expandedHeight 1200.
		this.expandedHeight = (int) (parentHeightSize * this.heightRatio);

		// headerview size
		int headerWidthSpec = MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY);
		int headerHeightSpec = MeasureSpec.makeMeasureSpec(this.expandedHeight, MeasureSpec.AT_MOST);
		this.headerLayout.measure(headerWidthSpec, headerHeightSpec);
		int headerHeight = this.headerLayout.getMeasuredHeight();

		// content view will resize itself from the header view
		int totalHeight = this.expandedHeight;
		int difference = totalHeight - headerHeight;
		// Collapsed, only the header shows. For example, header 150, expandedHeight 1200 and
		// progress 0.5 give 150 + 1050 * 0.5 = 675.
		int mainHeight = (int) (headerHeight + difference * this.progress);

		// main layout
		int mainWidthSpec = MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY);
		int mainHeightSpec = MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY);
		this.contentLayout.measure(mainWidthSpec, mainHeightSpec);

		this.setMeasuredDimension(parentWidthSize, parentHeightSize);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int index = event.getActionIndex();
		final int pointerId = event.getPointerId(index);

		final int action = event.getActionMasked();
		final float x = event.getX();
		final float y = event.getY();

		if(action != MotionEvent.ACTION_DOWN && this.pointerUp) {
			return false;
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// While not expanded, a down above the panel is declined so it can reach views
				// behind the container. While expanded, it is consumed.
				if(!this.isExpanded() && this.headerTouched) {
					return false;
				}
				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				return true;

			case MotionEvent.ACTION_MOVE: {
				// For ACTION_MOVE the action index is 0, so this compares the first pointer's id.
				if(!this.dragging || pointerId != this.activePointerId) {
					return true;
				}

				this.velocityTracker.addMovement(event);

				this.lastX = x;
				this.lastY = y;

				float dy = y - this.downY + this.dragOffset;

				// Target panel height: the height at drag start minus the finger's travel.
				// Dragging up makes dy negative and the panel taller.
				int offset = (int) ((this.expandedHeight - this.headerLayout.getHeight()) * this.startProgress + this.headerLayout.getHeight() - dy);

				// Travel beyond either limit is stored in dragOffset. Reversing direction then
				// responds at once instead of first undoing the overshoot.
				if(offset < this.headerLayout.getHeight()) {
					this.dragOffset += offset - this.headerLayout.getHeight();
					offset = this.headerLayout.getHeight();
				}

				if(offset > this.expandedHeight) {
					this.dragOffset += offset - this.expandedHeight;
					offset = this.expandedHeight;
				}

				int viewHeight = offset - this.headerLayout.getMeasuredHeight();
				// During a drag progress stays in 0 to 1, matching the height used in onMeasure.
				// settle's animation then reaches exactly 0 or 1.
				this.progress = (float) ((float) viewHeight / (float) (this.expandedHeight - this.headerLayout.getMeasuredHeight()));

				this.requestLayout();
				return true;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				if(this.dragging && pointerId == this.activePointerId) {
					// Events after the active pointer lifts are ignored until the next
					// ACTION_DOWN, even if other pointers remain down.
					this.pointerUp = true;
				}
				else {
					return true;
				}

				this.requestLayout();
				this.settle();
				return true;
			}

			case MotionEvent.ACTION_UP: {
				this.lastX = x;
				this.lastY = y;
				float dx = x - this.downX;
				float dy = y - this.downY;
				float distance = (float) Math.sqrt(dx * dx + dy * dy);

				if(!this.dragging) {
					// A tap above the panel only collapses. It never expands, and only with
					// tapToToggle set.
					if(this.headerTouched && this.tapToToggle && distance < this.touchSlop) {
						if(this.isExpanded()) {
							this.collapse();
						}
					}
					return true;
				}

				this.requestLayout();
				this.settle();
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}




	public void setContentView(View view) {
		// A ScrollView holds a single child, so the old content is removed first.
		this.contentScroll.removeAllViews();
		this.contentScroll.addView(view);
	}

	public void setHeaderView(View view) {
		this.headerLayout.removeAllViews();
		this.headerLayout.addView(view);
	}

	/**
	 * Ignored, drawing stays enabled for the dimmed background
	 */
	@Override
	public void setWillNotDraw(boolean value) {
	}
	
}

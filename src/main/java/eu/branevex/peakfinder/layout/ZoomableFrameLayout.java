package eu.branevex.peakfinder.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.TouchGestureHandler;

/**
 * This class can be used to display one view in the xml layout with
 * functionalities of zooming, scrolling and pinch zoom.
 *
 */
public class ZoomableFrameLayout extends FrameLayout {
	/**
	 * Always child 0 and the only parent of the user's view. Zoom and pan work by changing its
	 * width, height and margins, not by transforming the canvas.
	 */
	private FrameLayout contentLayout;
	private LayoutParams contentParams;

	/**
	 * Snapshot taken at the start of each gesture phase. Moves are applied relative to it, so it
	 * must be refreshed on touch down, on second finger down and up, and at touch end.
	 */
	private LayoutParams savedParams;

	/**
	 * Normalised to 0..1 within the content. For example, leftMargin -100, width 2000 and finger x
	 * 400 give pivot.x 0.25.
	 */
	private PointF pivot = null; // relative position of focus
	private PointF focus = null; // absolute position of focus

	private TouchGestureHandler touchHandler;

	private ValueAnimator zoomAnimator;
	private Handler handler;

	private double maxScale = 3;
	private boolean animating = false;

	/**
	 * 0 keeps the zoom after release, 1 snaps back to the view size, and 2 animates back to the
	 * view size, centred.
	 */
	private int returnToOrigin = 2;

	public ZoomableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	private void initView() {
		handler = new Handler();
		// Runs from 1 to 0, so the animation starts at the current offset and scale and ends at no
		// offset.
		zoomAnimator = ValueAnimator.ofFloat(1, 0);
		zoomAnimator.setDuration(250);

		touchHandler = new TouchGestureHandler(getContext());

		contentLayout = new FrameLayout(getContext());
		contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(contentParams);
		super.addView(contentLayout);

		if (isInEditMode()) {
			ImageView dummyImage = new ImageView(getContext());
			dummyImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			dummyImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			dummyImage.setImageDrawable(getResources().getDrawable(R.drawable.alps3_900_500));

			setView(dummyImage);
		}

		touchHandler.setListener(new TouchGestureHandler.GestureListener() {
			@Override
			public void onTouchDown(float x, float y) {
				savedParams = new LayoutParams(contentParams);
			}

			@Override
			public void onSingleFingerMove(float dx, float dy) {
				// dx and dy are totals since touch down, so they are added to the snapshot and not
				// to the current margins.
				contentParams.leftMargin = (int) (savedParams.leftMargin + dx);
				contentParams.topMargin = (int) (savedParams.topMargin + dy);

				int x = contentParams.leftMargin;
				if (x > 0) { // we have scrolled too far to the right
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null) {
						// The overshoot is moved into the finger's start position. The next move
						// then starts from the edge, and the user does not have to drag the excess
						// back first.
						touchHandler.getFirstFinger().xStart += contentParams.leftMargin;
						contentParams.leftMargin = 0;
					}
				} else if (contentParams.leftMargin + contentParams.width < getWidth()) {
					// we have scrolled too far to the left
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null) {
						touchHandler.getFirstFinger().xStart -= getWidth() - contentParams.leftMargin - contentParams.width;
						contentParams.leftMargin = -contentParams.width + getWidth();
					}
				}

				int y = contentParams.topMargin;
				if (y > 0) { // we have scrolled too far down
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null) {
						touchHandler.getFirstFinger().yStart += contentParams.topMargin;
						contentParams.topMargin = 0;
					}
				} else if (contentParams.topMargin + contentParams.height < getHeight()) {
					// we have scrolled too far up
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null) {
						touchHandler.getFirstFinger().yStart -= getHeight() - contentParams.topMargin - contentParams.height;
						contentParams.topMargin = -contentParams.height + getHeight();
					}
				}
				contentLayout.setLayoutParams(contentParams);
			}

			@Override
			public void onSecondFingerDown(float x, float y) {
				savedParams = new LayoutParams(contentParams);
				// the relative focus referred to the top-left corner
				// we normalize the value with width and height
				pivot = new PointF((x - savedParams.leftMargin) / savedParams.width,
						(y - savedParams.topMargin) / savedParams.height);

				// save the absolute focus
				focus = new PointF(x, y);
			}

			@Override
			public void onTwoFingerMove(float x, float y, double scale, double alpha) {
				double newScaleFactor = savedParams.width * scale / getWidth();

				Log.d(getClass().getSimpleName(), "" + newScaleFactor);

				// When the scale would drop below the view width or exceed maxScale, both finger
				// start points are moved along their connecting line until touchHandler reports
				// the clamped scale.
				if ((savedParams.width * scale < getWidth() || newScaleFactor > maxScale)
						&& touchHandler.getFirstFinger() != null && touchHandler.getSecondFinger() != null) {
					// prevent less zoom than the parent and more zoom than the maxScale

					double maxScaleFactor = getWidth() / (double) savedParams.width;
					if (newScaleFactor > maxScale) {
						// maxScaleFactor is the largest multiplier allowed on savedParams.width.
						// Example: saved width 1000, view width 500 and maxScale 3 give 3 / 2 =
						// 1.5.
						maxScaleFactor = maxScale / (savedParams.width / (double) getWidth());
					}
					double alpha2 = Math.atan(Math.abs(touchHandler.getSecondFinger().yStart - touchHandler.getFirstFinger().yStart)
							/ Math.abs(touchHandler.getSecondFinger().xStart - touchHandler.getFirstFinger().xStart));
					Math.toDegrees(alpha2);
					double r = Math.sqrt(
							(touchHandler.getSecondFinger().xStart - touchHandler.getFirstFinger().xStart) * (touchHandler.getSecondFinger().xStart - touchHandler.getFirstFinger().xStart)
									+ (touchHandler.getSecondFinger().yStart - touchHandler.getFirstFinger().yStart) * (touchHandler.getSecondFinger().yStart - touchHandler.getFirstFinger().yStart));
					// This is the change in finger distance still needed. It is split half to each
					// finger below.
					double newR = scale / maxScaleFactor * r;
					newR -= r;

					double newX = Math.cos(alpha2) * newR;
					double newY = Math.sin(alpha2) * newR;

					if (touchHandler.getSecondFinger().xStart > touchHandler.getFirstFinger().xStart) {
						touchHandler.getSecondFinger().xStart += newX / 2;
						touchHandler.getFirstFinger().xStart -= newX / 2;
					} else {
						touchHandler.getSecondFinger().xStart -= newX / 2;
						touchHandler.getFirstFinger().xStart += newX / 2;
					}
					if (touchHandler.getSecondFinger().yStart > touchHandler.getFirstFinger().yStart) {
						touchHandler.getSecondFinger().yStart += newY / 2;
						touchHandler.getFirstFinger().yStart -= newY / 2;
					} else {
						touchHandler.getSecondFinger().yStart -= newY / 2;
						touchHandler.getFirstFinger().yStart += newY / 2;
					}

					// The scale is re-read because the start points were changed above.
					scale = touchHandler.getScale();
				}

				contentParams.width = (int) (savedParams.width * scale);
				contentParams.height = (int) (savedParams.height * scale);

				// Keeps the content point that was under the pivot under the moved focus: margin =
				// focus + translation - pivot * new size.
				contentParams.leftMargin = (int) (focus.x + x - pivot.x * savedParams.width * scale);
				contentParams.topMargin = (int) (focus.y + y - pivot.y * savedParams.height * scale);

				// Both fingers shift by the same amount, so their distance, and with it the scale,
				// does not change.
				if (contentParams.leftMargin > 0) { // we have scrolled too far to the right
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null && touchHandler.getSecondFinger() != null) {
						touchHandler.getFirstFinger().xStart += contentParams.leftMargin;
						touchHandler.getSecondFinger().xStart += contentParams.leftMargin;
						contentParams.leftMargin = 0;
					}
				} else if (contentParams.leftMargin + contentParams.width < getWidth()) {
					// we have scrolled too far to the left
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null && touchHandler.getSecondFinger() != null) {
						touchHandler.getFirstFinger().xStart -= getWidth() - contentParams.leftMargin - contentParams.width;
						touchHandler.getSecondFinger().xStart -= getWidth() - contentParams.leftMargin - contentParams.width;
						contentParams.leftMargin = -contentParams.width + getWidth();
					}
				}
				if (contentParams.topMargin > 0) { // we have scrolled too far down
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null && touchHandler.getSecondFinger() != null) {
						touchHandler.getFirstFinger().yStart += contentParams.topMargin;
						touchHandler.getSecondFinger().yStart += contentParams.topMargin;
						contentParams.topMargin = 0;
					}
				} else if (contentParams.topMargin + contentParams.height < getHeight()) {
					// we have scrolled too far up
					// prevent that by not allowing to scroll too far
					if (touchHandler.getFirstFinger() != null && touchHandler.getSecondFinger() != null) {
						touchHandler.getFirstFinger().yStart -= getHeight() - contentParams.topMargin - contentParams.height;
						touchHandler.getSecondFinger().yStart -= getHeight() - contentParams.topMargin - contentParams.height;
						contentParams.topMargin = -contentParams.height + getHeight();
					}
				}
				contentLayout.setLayoutParams(contentParams);
			}

			@Override
			public void onSecondFingerUp() {
				savedParams = new LayoutParams(contentParams);
			}

			@Override
			public void onTouchEnd() {
				if (returnToOrigin == 0) {
					savedParams = new LayoutParams(contentParams);
				} else if (returnToOrigin == 1) {
					contentParams.width = getWidth();
					contentParams.height = getHeight();
					contentParams.leftMargin = 0;
					contentParams.topMargin = 0;

					contentLayout.setLayoutParams(contentParams);
					savedParams = new LayoutParams(contentParams);
				} else if (returnToOrigin == 2) {
					// Offset of the content centre from the view centre; it is scaled by progress
					// down to zero.
					final double centerOffsetX = contentParams.leftMargin + contentParams.width / 2.0 - getWidth() / 2.0;
					final double centerOffsetY = contentParams.topMargin + contentParams.height / 2.0 - getHeight() / 2.0;

					// Used below as slope [0] and intercept [1] of relativeWidth as a function of
					// progress.
					final double coefficients[] = DisplayUtils.Geometry.slopeIntercept(0, 1, 1, (double) contentParams.width / getWidth());

					// The animation scales around the view centre, whatever pivot and focus the
					// gesture left behind.
					pivot = new PointF(0.5f, 0.5f);
					focus = new PointF((float) (getWidth() * 0.5), (float) (getHeight() * 0.5));

					zoomAnimator.removeAllUpdateListeners();
					zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float progress = (float) animation.getAnimatedValue();

							float relativeX = (float) (centerOffsetX * progress);
							float relativeY = (float) (centerOffsetY * progress);

							// take the progress to calculate where x and y should be
							// to get smooth transition
							double relativeWidth = coefficients[0] * progress + coefficients[1];

							contentParams.width = (int) (getWidth() * relativeWidth);
							// Height is scaled by the width ratio, so the content ends with the
							// view's aspect.
							contentParams.height = (int) (getHeight() * relativeWidth);

							contentParams.leftMargin = (int) (focus.x + relativeX - pivot.x * contentParams.width);
							contentParams.topMargin = (int) (focus.y + relativeY - pivot.y * contentParams.height);

							contentLayout.setLayoutParams(contentParams);
						}
					});
					zoomAnimator.start();
					animating = true;

					// The snapshot is refreshed only after the animation's duration. Until then
					// onTouchEvent rejects touches through animating.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							savedParams = new LayoutParams(contentParams);
							animating = false;
						}
					}, zoomAnimator.getDuration());
				}
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child 0 is contentLayout. At most one inflated child is kept, and any further children
		// are removed.
		while (getChildCount() > 2) {
			removeViewAt(getChildCount() - 1);
		}

		// The inflated child is moved inside contentLayout, so it zooms with it and contentLayout
		// stays at index 0.
		if (getChildCount() == 2) {
			// make sure that 'contentLayout' stays the zero position all the time
			View content = getChildAt(getChildCount() - 1);
			removeView(content);
			setView(content);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// MATCH_PARENT is a negative constant and cannot be used in margin arithmetic. It is
		// replaced by this view's pixel size on the first layout pass.
		if (contentParams.width == LayoutParams.MATCH_PARENT) {
			// on the first layout pass the content still has
			// contentParams.width = LayoutParams.MATCH_PARENT and contentParams.height = LayoutParams.MATCH_PARENT;
			// -> set bounds hard to the size of this view
			contentParams.width = getWidth();
			contentParams.height = getHeight();
			contentLayout.setLayoutParams(contentParams);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false drops the whole gesture while the return animation runs.
		if (animating)
			return false;

		touchHandler.onTouchEvent(event);

		return true;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	public int getReturnToOrigin() {
		return returnToOrigin;
	}

	public void setReturnToOrigin(int returnToOrigin) {
		this.returnToOrigin = returnToOrigin;
	}

	public void setView(View view) {
		// A view whose params are not FrameLayout.LayoutParams is ignored, and the current content
		// is kept.
		if (!(view.getLayoutParams() instanceof LayoutParams)) {
			return;
		}

		contentLayout.removeAllViews();
		contentLayout.addView(view);
	}
}

package app.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import app.location.DisplayUnits;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

/**
 * Generic map marker drawing class
 *
 * Draws a bubble like marker with an icon and title text.
 *
 * Includes measurement code to compute bubble size and text measurements
 */
public class MarkerIcon {

	public int iconSize = 40;

	public float textSize = 14;
	public String text = null;
	public Drawable icon = null;
	private int paddingTop = 0;
	private int iconTextGap = 0;
	private int paddingX = 0;
	private int paddingY = 0;

	private boolean measured = false;
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	private boolean showIcon = true;
	private boolean showText = true;

	public MarkerIcon(Context context) {
		iconSize = DisplayUnits.dpToPx(context, 40.0);
		textSize = DisplayUnits.spToPx(context, 14.0);
	}

	/**
	 * The showIcon and showText flags come from the last onMeasure call, which may have dropped
	 * the icon or text to fit. Resets measured to false when done.
	 */
	public void draw(Context context, Canvas canvas, int width, int height, Paint p) {

		paddingTop = 0;
		iconTextGap = 0;
		paddingX = 0;
		paddingY = 0;

		if (showIcon) {
			paddingTop = (int) (iconSize * 0.5f);
		}
		if (showIcon && showText) {
			iconTextGap = (int) (textSize * 0.70f);
		}

		if (showText) {
			paddingX = (int) (textSize * 2);
			paddingY = (int) (textSize * 1.2f);
		}

		Paint paint = p != null ? p : new Paint(Paint.ANTI_ALIAS_FLAG);

		boolean isDark = MainActivity.isDarkMode(context);

		if (iconSize <= 0) {
			iconSize = DisplayUnits.dpToPx(context, 40.0);
		}
		if (textSize <= 0) {
			textSize = DisplayUnits.spToPx(context, 14.0);
		}

		paint.setColor(context.getResources().getColor(isDark ? R.color.blackLt : R.color.grayLtr));
		paint.setStyle(Paint.Style.FILL);

		canvas.drawRect(0, 0, width, height, paint);

		paint.setColor(isDark ? context.getResources().getColor(R.color.grayDk) : context
				.getResources().getColor(R.color.grayLt));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DisplayUnits.dpToPx(context, 2.0));

		canvas.drawRect(0, 0, width, height, paint);


		int iconSpaceTop = 0;
		int iconSpaceBottom = 0;

		boolean doIcon = showIcon;
		boolean doText = showText;

		if (doIcon) {
			iconSpaceTop = (int) (iconSize * 0.5f);
		}
		if (doIcon && doText) {
			iconSpaceBottom = (int) (textSize * 0.70f);
		}

		// also sets the paint's text size
		computeWidth(showIcon, showText, paint);
		int measuredH = computeHeight(showIcon, showText);

		int currY = 0;

		if (doIcon && icon != null) {

			// mutate() keeps the color filter from spreading to other drawables that share the
			// same state.
			icon = (icon.mutate());
			int x1 = (width - iconSize) / 2;
			int y1 = ((height - measuredH) / 2) + iconSpaceTop;
			int x2 = x1 + iconSize;
			int y2 = y1 + iconSize;

			icon.setBounds(x1, y1, x2, y2);
			icon.setColorFilter(isDark ? context.getResources().getColor(R.color.grayDk) : context.getResources().getColor(R.color.grayLt), PorterDuff.Mode.SRC_ATOP);
			icon.draw(canvas);

			currY = y2 + iconSpaceBottom;
		} else {
			// Without an icon, text is centered vertically, shifted up by 0.14 of the text size.
			currY = (int) ((height - textSize) / 2 - textSize * 0.14);
		}

		if (doText) {

			int textX = (int) (((width - paint.measureText(text)) / 2));
			paint.measureText(text);

			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(textSize);

			paint.setColor(isDark ? context.getResources().getColor(R.color.grayDk) : context
					.getResources().getColor(R.color.gray));

			// drawText takes a baseline, so the text's top sits at currY.
			canvas.drawText(text, textX, currY + textSize, paint);
		}

		measured = false;
	}

	/**
	 * Compute estimated bubble dimensions in order to fit in map
	 * @param withIcon set to true to compute width with icon
	 * @param withText set to true to compute width with text
	 * @param p Paint to use for measurement (or null to create new)
	 * @return estimated width
	 */
	public int computeWidth(boolean withIcon, boolean withText, Paint p) {
		if (p == null) {
			p = new Paint(Paint.ANTI_ALIAS_FLAG);
		}

		p.setTextSize(textSize);

		int width = 0;

		if (withIcon) {
			// Example: iconSize 40 px gives 40 + 2 * 20 = 80 px.
			int iconSpace = (int) (iconSize * 0.5f);

			width = Math.max(width, iconSize + (iconSpace * 2));
		}

		if (withText) {
			int textSpace = (int) (textSize * 2.0f);
			// Example: textSize 14 gives a margin of 28 px per side, so the width is the text
			// width + 56.
			width = Math.max(width, (int) (p.measureText(text) + textSpace * 2));
		}

		return width;
	}

	/**
	 * Compute estimated bubble dimensions in order to fit in map
	 * @param withIcon set to true to compute height with icon
	 * @param withText set to true to compute height with text
	 * @return estimated height
	 */
	public int computeHeight(boolean withIcon, boolean withText) {
		int height = 0;
		int bubbleHeight = iconSize;
		int iconSpace = (int) (iconSize * 0.5f);

		if (withIcon && withText) {
			int textSpace = (int) (textSize * 1.2f);

			int iconTextSpace = (int) (textSize * 0.7f);
			int textHeight = (int) (textSize * 1);

			// Example: iconSize 40 and textSize 14 give 20 + 40 + 9 + 14 + 16 = 99 px. Icon only
			// gives 80 px, text only gives 46 px.
			height = iconSpace + bubbleHeight + iconTextSpace + textHeight + textSpace;

		} else if (withIcon && !withText) {
			height = bubbleHeight + (2 * iconSpace);
		} else if (!withIcon && withText) {
			int textSpace = (int) (textSize * 1.2f);
			int textHeight = (int) (textSize * 1);
			height = textHeight + (2 * textSpace);
		} else {
			height = 0;
		}

		return height;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public boolean hasIcon() {
		return (icon != null);
	}

	public boolean hasText() {
		return (text != null && text.trim().length() > 0);
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec, ViewGroup.LayoutParams layoutParams, Paint p) {
		int setWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int setHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		// These flags decide what draw() shows. They start from content and are only ever cleared
		// below.
		showIcon = hasIcon();
		showText = hasText();

		int measuredW = computeWidth(hasIcon(), hasText(), p);

		/*
		 * Evaluate layout width
		 */

		//set width
		if (widthMode == View.MeasureSpec.UNSPECIFIED) {
			// No constraints on width
			this.measuredWidth = measuredW;
		} else if (widthMode == View.MeasureSpec.AT_MOST) {

			// Choose the minimum between measured width and max width that the parent will allow
			if (measuredW <= setWidth)
				measuredWidth = measuredW;
			else
				measuredWidth = setWidth;
		} else if (widthMode == View.MeasureSpec.EXACTLY) {

			// Exact size requested by the parent
			measuredWidth = setWidth;
		}

		// WRAP_CONTENT keeps the full content width even beyond the parent's limit, and nothing is
		// dropped.
		if (layoutParams != null && layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// Wrap content: use the measured width even if it goes over the max width
			measuredWidth = measuredW;

		} else { // otherwise enforce width limits

			/*
			 * If icon and title don't fit, first drop the icon, then the text.
			 */
			if (showIcon)
				if (computeWidth(showIcon, showText, p) > measuredWidth)
					showIcon = false;

			// Recomputed after any icon drop, so text is removed only if it still does not fit
			// alone.
			if (showText)
				if (computeWidth(showIcon, showText, p) > measuredWidth)
					showText = false;
		}

		/*
		 * Evaluate layout height
		 */
		int measuredH = computeHeight(hasIcon(), hasText());

		if (heightMode == View.MeasureSpec.UNSPECIFIED) {
			// no constraints
			this.measuredHeight = measuredH;
		} else if (heightMode == View.MeasureSpec.AT_MOST) {
			if (measuredH <= setHeight)
				measuredHeight = measuredH;
			else
				measuredHeight = setHeight;
		} else if (heightMode == View.MeasureSpec.EXACTLY) {
			measuredHeight = setHeight;
		}

		if (layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// Height is computed from hasIcon/hasText, not from the possibly reduced flags set
			// above.
			measuredHeight = computeHeight(hasIcon(), hasText());
		} else {
			if (showIcon)
				if (computeHeight(showIcon, showText) > measuredHeight)
					showIcon = false;
			if (showText)
				if (computeHeight(showIcon, showText) > measuredHeight)
					showText = false;
		}

		measured = true;
	}
}

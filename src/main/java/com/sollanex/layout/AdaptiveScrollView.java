/*
 * Scroll view that shrinks to its first child's height when that child is shorter than a fixed
 * layout height. The adaptToContent flag is read from the first AdaptiveScrollView attribute and
 * defaults to true.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

import eu.branevex.peakfinder.R;

public class AdaptiveScrollView extends ScrollView {
	private boolean adaptToContent = true;

	public AdaptiveScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AdaptiveScrollView);
		this.adaptToContent = attributes.getBoolean(0, adaptToContent);
		attributes.recycle();

		initialize();
	}

	private void initialize() {

	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		int widthMode = MeasureSpec.getMode(widthSpec);
		int heightMode = MeasureSpec.getMode(heightSpec);

		ViewGroup.LayoutParams lp = getLayoutParams();
		// Only a positive, fixed layout height qualifies. For example, a height of 400 with a 250
		// child is measured as 250.
		if (adaptToContent && getChildCount() > 0 && lp.height > 0 && getChildAt(0).getMeasuredHeight() < lp.height) {
			setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
		}
	}
}

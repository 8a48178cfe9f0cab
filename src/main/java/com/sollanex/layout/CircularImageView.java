/*
 * Square image view whose radius is half its side, so it draws as a circle.
 */
package com.sollanex.layout;

import android.content.Context;
import android.util.AttributeSet;

public class CircularImageView extends RoundedImageView {

	public CircularImageView(Context context) {
		super(context);
		init();
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setRadius(0.0);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		int widthMode = MeasureSpec.getMode(widthSpec);
		int heightMode = MeasureSpec.getMode(heightSpec);

		// The side is the smaller of the two spec sizes; for example, 200 by 120 gives 120 with
		// radius 60.
		int size = Math.min(width, height);
		setRadius(size / 2.0);
		setMeasuredDimension(size, size);
	}

}

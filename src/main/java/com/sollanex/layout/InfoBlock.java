/*
 * Draws a MarkerIcon across the view's full area. For each side whose layout param is
 * WRAP_CONTENT, the view takes its size from the icon's own measurement. The icon's drawable,
 * sizes and text come from styled attributes, or only the text when the view is built from code.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.model.MarkerIcon;

import eu.branevex.peakfinder.R;

public class InfoBlock extends View {

	private MarkerIcon noContent = new MarkerIcon(getContext());
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public InfoBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InfoBlock);

		noContent.icon = a.getDrawable(0);
		noContent.iconSize = (int)a.getDimension(1, noContent.iconSize);
		noContent.text = a.getString(2);
		noContent.textSize = a.getDimension(3, noContent.textSize);
		
		a.recycle();
		
		init();
	}
	
	public InfoBlock(Context context, String text) {
		super(context);
		
		noContent.text = text;
		
		init();
	}
	
	private void init() {
		
	}

	/**
	 * Returns the same instance the view measures and draws, so changes made to it show on the
	 * next measure and draw.
	 */
	public MarkerIcon getNoContentBackground() {
		return noContent;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		
		noContent.draw(getContext(), canvas, w, h, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		ViewGroup.LayoutParams layoutParams = getLayoutParams();

		noContent.onMeasure(widthMeasureSpec, heightMeasureSpec, layoutParams, paint);
		
		int w = noContent.getMeasuredWidth();
		int h = noContent.getMeasuredHeight();

		this.setMeasuredDimension((layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT ? w : widthSize), (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT ? h : heightSize));
	}

	/**
	 * A new icon can change the wrap-content size, which is why a layout is requested.
	 */
	public void setNoContentBackground(MarkerIcon noContent) {
		this.noContent = noContent;
		requestLayout();
	}

}

/*
 * A vertical container that puts a styled, single-line title above one content view declared in
 * the layout. The title is built in code before the attributes are read. It then receives the
 * attribute text, and when accent is off it uses the theme's hint color. After inflation any
 * further children are dropped.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.Objects;

public class InputBlock extends LinearLayout {

	private TextView titleView;

	public InputBlock(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputBlock);

		String title = a.getString(1);
		boolean accent = a.getBoolean(0, true);
		
		a.recycle();
		
		if (!Objects.equals(title, "")) {
			titleView.setText(title);
		}

		// A throwaway TextView supplies the theme's default hint colors for a muted title.
		if (!accent) {
			titleView.setTextColor(new TextView(getContext()).getHintTextColors());
		}
	}

	private void initViews() {
		setOrientation(LinearLayout.VERTICAL);
		
        titleView = new TextView(getContext());
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setAllCaps(true);
        titleView.setTextColor(getResources().getColor(R.color.accent));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        
        // The text is 12dp with 5dp padding on every side; the padding is converted to pixels for
        // the current screen density.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        int p = DisplayUtils.dpToPx(getContext(), 5.0);
        titleView.setPadding(p, p, p, p);
        
        titleView.setText(R.string.Title);
		
        titleView.setLines(1);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        
		addView(titleView);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// keep only the title and the first inflated child
		while (getChildCount() > 2) {
			// Removing from the end keeps the child at index 1, the first one inflated after the
			// title.
			this.removeViewAt(getChildCount() - 1);
		}
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}

}

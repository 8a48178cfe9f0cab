/*
 * Builds a horizontal row with a title on the left and a value on the right, both single-line,
 * ellipsized and at 16dp text size. The title has width 0 and weight 1, so it takes whatever width
 * the value part leaves. The value TextView sits inside a FrameLayout container whose content
 * setContentView can swap for another view. Title and value come from layout attributes when these
 * are given, and from setTitle and setValue afterward.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;
import app.location.ViewHelper;

public class OutputRow extends LinearLayout {
	public TextView titleView;
	private FrameLayout valueContainer;
	public TextView valueView;

	public OutputRow(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attribute indices are positions in R.styleable.OutputRow.
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.OutputRow);
		String title = ta.getString(1);
		String value = ta.getString(0);
		ta.recycle();

		// The views must exist before the attribute texts below are applied to them.
		createViews();

		// Missing or whitespace-only attributes keep the default texts set in createViews.
		if (title != null && title.trim().length() > 0)
			titleView.setText(title);
		if (value != null && value.trim().length() > 0)
			valueView.setText(value);
	}

	private void createViews() {
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		ViewHelper.applyClickEffect(this);

		final int size10 = DisplayUtils.dpToPx(getContext(), 10);
		titleView = new TextView(getContext());
		// Width 0 with weight 1 makes the title fill the space the value container leaves, and end
		// ellipsizing keeps long titles on one line.
		LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		lp.setMargins(size10, size10, size10, size10);
		titleView.setLayoutParams(lp);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setText(getContext().getString(R.string.Title));
		addView(titleView);

        valueContainer = new FrameLayout(getContext());
        valueContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(valueContainer);

        valueView = new TextView(getContext());
        FrameLayout.LayoutParams valueViewLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueViewLp.setMargins(size10, size10, size10, size10);
        valueView.setLayoutParams(valueViewLp);
        valueView.setMaxLines(1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setText("0");
        valueContainer.addView(valueView);
	}

    /**
     * Accepts only a view that already carries FrameLayout.LayoutParams. Any other view, or one
     * without params, is ignored and the current content stays.
     */
    public void setContentView(View view) {
        if (view.getLayoutParams() == null)
            return;
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams == false)
            return;
        valueContainer.removeAllViews();
        valueContainer.addView(view);
    }

    public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setValue(String value) {
		valueView.setText(value);
	}
}

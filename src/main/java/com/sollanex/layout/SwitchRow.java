package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.location.ViewHelper;

import eu.branevex.peakfinder.R;

/**
 * Switch row
 * Checked state, title and description
 */
public class SwitchRow extends FrameLayout {
	
	/**
	 * Title view
	 */
	public TextView title;

	/**
	 * Description view
	 */
	public TextView description;

	/**
	 * Switch toggle
	 */
	public SwitchCompat toggle;

	/**
	 * Public constructor
	 * @param context Active context
	 */
	public SwitchRow(Context context) {
		super(context);
		this.initViews();
	}

	/**
	 * Public constructor
	 * @param context Active context
	 * @param attrs Active attribute set
	 */
	public SwitchRow(
		Context context,
		AttributeSet attrs
	) {
		super(context, attrs);

		this.initViews();

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchRow, 0, 0);
		String title = typedArray.getString(3);
		String description = typedArray.getString(1);
		// Checked and enabled both default to true when the attribute is absent.
		boolean checked = typedArray.getBoolean(0, true);
		boolean enabled = typedArray.getBoolean(2, true);
		typedArray.recycle();
	
		this.title.setText(title);
		this.setDescription(description);
		// Calls the toggle directly, bypassing this class's setChecked, which would skip a
		// disabled toggle. The checked value applies before setEnabled runs.
		this.toggle.setChecked(checked);
		this.setEnabled(enabled);
	}

	/**
	 * Initialize views
	 */
	private void initViews() {
		View view = LayoutInflater
			.from(this.getContext())
			.inflate(R.layout.switch_row, this, false);
		// Inflated without attaching, then added, so the layout root keeps the layout params from
		// its XML.
		this.addView(view);
	
		this.title = (TextView) view.findViewById(R.id.title);
		this.description = (TextView) view.findViewById(R.id.description);
		this.toggle = (SwitchCompat) view.findViewById(R.id.sw);
	
		ViewHelper.applyClickEffect(this);

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// toggling is done in performClick
			}
		});
	}

	/**
	 * Is switch checked
	 * @return True if checked
	 */
	public boolean isChecked() {
		return this.toggle.isChecked();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every touch goes to the row itself. The switch never receives touches and toggles only
		// through performClick.
		return true;
	}

	@Override
	public boolean performClick() {
		// A disabled toggle does not flip, but the row's own click handling still runs.
		if(!this.toggle.isEnabled()) {
			return super.performClick();
		}
	
		this.toggle.performClick();
		return super.performClick();
	}

	/**
	 * Set checked
	 * @param value Checked
	 */
	public void setChecked(boolean value) {
		// Ignored while the toggle is disabled. Callers must enable the row first.
		if(!this.toggle.isEnabled()) {
			return;
		}

		this.toggle.setChecked(value);
	}

	/**
	 * Set description
	 * @param text Description
	 */
	public void setDescription(String text) {
		// Trimmed, so text made only of whitespace also hides the description.
		text = (text != null) ? text.trim() : null;

		if(text == null || text.length() == 0) {
			this.description.setVisibility(GONE);
			this.description.setText("");
		}
		else {
			this.description.setVisibility(VISIBLE);
			this.description.setText(text);
		}
	}

	@Override
	public void setEnabled(boolean value) {
		// super is not called. The row stays enabled and clickable, and only the toggle's state
		// changes.
		this.toggle.setEnabled(value);
	}

	/**
	 * Set title
	 * @param text Title
	 */
	public void setTitle(String text) {
		this.title.setText(text);
	}
}

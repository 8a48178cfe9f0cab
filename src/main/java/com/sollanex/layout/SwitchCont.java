package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import eu.branevex.peakfinder.R;

/**
 * Switch container
 * Titlebar with switch and content container
 */
public class SwitchCont extends LinearLayout {

	/**
	 * Row
	 */
	public SwitchRow row;

	/**
	 * Content container
	 */
	public FrameLayout contentContainer;

	/**
	 * Checked change listener
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener;

	/**
	 * Public constructor
	 * @param context Active context
	 * @param attrs Active attribute set
	 */
	public SwitchCont(
		Context context,
		AttributeSet attrs
	) {
		super(context, attrs);

		// Runs before the setters below, which all go through row.
		this.initViews();

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchCont, 0, 0);
		String title = typedArray.getString(3);
		String description = typedArray.getString(1);
		// Both checked and enabled default to true when the attribute is absent.
		boolean checked = typedArray.getBoolean(0, true);
		boolean enabled = typedArray.getBoolean(2, true);
		typedArray.recycle();
	
		this.setTitle(title);
		this.setDescription(description);
		// Must come before setEnabled. SwitchRow.setChecked does nothing while its toggle is
		// disabled, so a disabled row still gets its checked state.
		this.setChecked(checked);
		this.setEnabled(enabled);

		// The listener fires only when the state changes, so the hidden state is applied here as
		// well.
		if(!checked) {
			this.contentContainer.setVisibility(GONE);
		}
	}

	/**
	 * Initialize views
	 */
	private void initViews() {
		this.setOrientation(LinearLayout.VERTICAL);

		// row
		this.row = new SwitchRow(this.getContext());
		this.row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.addView(this.row);

		// container
		this.contentContainer = new FrameLayout(this.getContext());
		this.contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.addView(this.contentContainer);
	
		// row check listener
		this.row.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Visibility changes before the external listener runs, so the listener sees the
				// updated layout.
				SwitchCont.this.contentContainer.setVisibility(isChecked ? VISIBLE : GONE);
				if(SwitchCont.this.checkedListener != null) {
					SwitchCont.this.checkedListener.onCheckedChanged(buttonView, isChecked);
				}
			}
		});
	}

	/**
	 * Set description
	 * @param text Description text
	 */
	public void setDescription(String text) {
		this.row.setDescription(text);
	}

	/**
	 * Set title
	 * @param text Title text
	 */
	private void setTitle(String text) {
		this.row.title.setText(text);
	}

	/**
	 * Is switch checked
	 * @return True if checked
	 */
	public boolean isChecked() {
		return this.row.isChecked();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children 0 and 1 are the row and container. Only one inflated child, at index 2, is
		// kept.
		while (this.getChildCount() > 3) {
			this.removeViewAt(this.getChildCount() - 1); // Removing all views AFTER third
		}

		if (this.getChildCount() > 2) { // Last inflated child becomes the content
			View contentView = this.getChildAt(this.getChildCount() - 1);
			this.removeView(contentView);
			this.contentContainer.addView(contentView);
		}
	}

	/**
	 * Set checked
	 * @param value True if checked
	 */
	public void setChecked(boolean value) {
		this.row.setChecked(value);
	}

	/**
	 * Set content view
	 * @param view Content view
	 */
	public void setContView(View view) {
		this.contentContainer.removeAllViews();
		this.contentContainer.addView(view);
	}

	@Override
	public void setEnabled(boolean value) {
		// Only SwitchRow's toggle is disabled; SwitchCont itself follows super.
		this.row.setEnabled(value);
		super.setEnabled(value);
	}

	/**
	 * Set on check changed listener
	 * @param listener Check changed listener
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.checkedListener = listener;	
	}
}

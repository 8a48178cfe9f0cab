package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.location.ViewHelper;

import eu.branevex.peakfinder.R;

/**
 * Title value container
 * Row with a title, value and optional info content
 */
public class TitleValueCont extends LinearLayoutCompat {

	/**
	 * Title row
	 */
	private TitleValueRow titleRow;

	/**
	 * Details container
	 * Default visibility is GONE
	 */
	private FrameLayout detailsContainer;

	/**
	 * Container for multiple entries
	 */
	private LinearLayout entries;

	/**
	 * Public constructor
	 * @param context Active context
	 * @param attributeSet Active attribute map
	 */
	public TitleValueCont(
		Context context,
		AttributeSet attributeSet
	) {
		super(context, attributeSet);

		this.initViews();

		// set attribute
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attributeSet, R.styleable.TitleValueCont);
		// Indices are positions within R.styleable.TitleValueCont.
		String title = typedArray.getString(5);
		String description = typedArray.getString(0);
		Drawable iconDrawable = typedArray.getDrawable(2);
		int valueInt = typedArray.getInteger(3, 0);
		float valueFloat = typedArray.getFloat(1, 0.0f);
		String valueString = typedArray.getString(4);
		typedArray.recycle();

		if(title != null) {
			this.titleRow.setTitle(title);
		}

		if(description != null) {
			this.titleRow.setDescription(description);
		}

		if(iconDrawable != null) {
			this.titleRow.setIcon(iconDrawable);
		}

		// Zero means unset for the numeric values, so a value of 0 is never shown from these
		// attributes.
		if(valueInt != 0) {
			this.titleRow.setValue(String.valueOf(valueInt));
		}

		if(valueFloat != 0.0f) {
			this.titleRow.setValue(String.valueOf(valueFloat));
		}

		// Later calls override earlier ones: string over float over int. For example, value 3 with
		// a string value "x" shows "x".
		if(valueString != null) {
			this.titleRow.setValue(valueString);
		}
	}

	/**
	 * Initialize views
	 */
	private void initViews() {
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		// title row
		this.titleRow = new TitleValueRow(this.getContext());
		LinearLayoutCompat.LayoutParams titleLayoutParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.titleRow.setLayoutParams(titleLayoutParams);
		ViewHelper.applyClickEffect(this.titleRow);
		super.addView(this.titleRow);

		// details container
		this.detailsContainer = new FrameLayout(this.getContext());
		LinearLayoutCompat.LayoutParams detailsLayoutParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.detailsContainer.setLayoutParams(detailsLayoutParams);
		super.addView(this.detailsContainer);

		// details docker
		this.entries = new LinearLayout(this.getContext());
		LinearLayoutCompat.LayoutParams slipedDockerLP = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.entries.setLayoutParams(slipedDockerLP);
		this.entries.setOrientation(VERTICAL);
		// entries is the first child of detailsContainer, so it is what getContentView returns
		// until setContentView replaces it.
		this.detailsContainer.addView(this.entries);

		this.detailsContainer.setVisibility(GONE);
		this.titleRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each click on the title row toggles the details between shown and gone.
				if(TitleValueCont.this.detailsContainer.getVisibility() == VISIBLE) {
					TitleValueCont.this.detailsContainer.setVisibility(GONE);
				}
				else {
					TitleValueCont.this.detailsContainer.setVisibility(VISIBLE);
				}
			}
		});
	}

	/**
	 * Add entry
	 * @param view Entry view
	 */
	public void addEntry(View view) {
		if(this.entries != null) {
			this.entries.addView(view);
		}
	}

	/**
	 * Empty entries
	 */
	public void clearEntries() {
		if(this.entries != null) {
			this.entries.removeAllViews();
		}
	}

	/**
	 * Get content view
	 * @return First child of the details container or null
	 */
	public View getContentView() {
		if(this.detailsContainer == null || this.detailsContainer.getChildCount() <= 0) {
			return null;
		}

		return this.detailsContainer.getChildAt(0);
	}

	/**
	 * Get container for entries
	 * @return Container for entries
	 */
	public LinearLayout getEntriesContainer() {
		return this.entries;
	}

	/**
	 * Get title value row
	 * @return Title value row
	 */
	public TitleValueRow getTitleValueRow() {
		return this.titleRow;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children 0 and 1 are titleRow and detailsContainer. At most two inflated children are
		// kept.
		while(this.getChildCount() > 4) {
			this.removeViewAt(this.getChildCount() - 1); // Keep at most four children
		}

		if(this.getChildCount() == 3) { // Inflated child becomes the value view
			View valueDockerView = super.getChildAt(2);
			super.removeView(valueDockerView);
			this.titleRow.setValueView(valueDockerView);

		}
		else if(this.getChildCount() == 4) {
			View valueDockerView = super.getChildAt(2);
			super.removeView(valueDockerView);
			// With two inflated children, a GONE first child is removed and not used as the value
			// view.
			if(valueDockerView.getVisibility() != GONE) {
				this.titleRow.setValueView(valueDockerView);
			}

			// After the removal above, the second inflated child has shifted to index 2.
			View infoDockerContainer = super.getChildAt(2);
			super.removeView(infoDockerContainer);
			this.setContentView(infoDockerContainer);
		}
	}

	/**
	 * Set title value info view
	 * @param view View which represents info view
	 */
	public void setContentView(View view) {
		if(this.detailsContainer == null) {
			return;
		}

		// This also removes the entries layout. addEntry then adds to a layout no longer inside
		// the container.
		this.detailsContainer.removeAllViews();
		this.detailsContainer.addView(view);
	}
}

/*
 * A message row that shows an icon, a text and an optional remove button, all tinted by one of
 * three severity levels over a faint background of the same color. It first inflates its child
 * layout. It then applies the removable flag and the level and text read from styled attributes.
 * Tapping the remove button detaches the row from its parent.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.location.DisplayUnits.ColorUtils;

import eu.branevex.peakfinder.R;

public class InfoRow extends FrameLayout {
	
	public enum Severity {
		INFO(0),
		WARN(1),
		ERROR(2);
		
		public int code = 0;

		Severity(int code) {
			this.code = code;
		}
		
		/**
		 * Unknown codes fall back to INFO, so an out-of-range attribute value still yields a
		 * level.
		 */
		public static Severity fromCode(int code) {
			for (Severity s : values()) {
				if (s.code == code) {
					return s;
				}
			}
			
			return INFO;
		}
	}
	
	public ImageView removeButton;
	public ImageView icon;
	public TextView text;
	
	private Severity level = Severity.INFO;
	
	public InfoRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InfoRow);
		
		int level = a.getInt(2, this.level.code);
		String text = a.getString(1);
		boolean removable = a.getBoolean(0, false);
		
		a.recycle();
		
		// The child views must exist before setRemovable and setLevelAndText run, because both use
		// them.
		initViews();
		
		setRemovable(removable);
		
		setLevelAndText(Severity.fromCode(level), text);
	}
	
	private void initViews() {
		View infoRow = LayoutInflater.from(getContext()).inflate(R.layout.info_row, this, false);
		infoRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(infoRow);
		
		icon = (ImageView)infoRow.findViewById(R.id.irIcon);
		text = (TextView)infoRow.findViewById(R.id.irText);
		removeButton = (ImageView)infoRow.findViewById(R.id.irRemoveSelf);
		
		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parent check skips removal when the row is not attached to a ViewGroup.
				if (InfoRow.this.getParent() instanceof ViewGroup) {
					((ViewGroup)InfoRow.this.getParent()).removeView(InfoRow.this);
				}
			}
		});
		
		if (isInEditMode()) {
			setLevelAndText(Severity.INFO, getContext().getString(R.string.Text));
		}
	}
	
	public void setLevelAndText(Severity level, String text) {
		// Gray is kept only when level matches none of the three cases, which for this enum means
		// null. In that case the icon is left unchanged.
		int color = getResources().getColor(R.color.grayDk);
		if (level == Severity.INFO) {
			color = getResources().getColor(R.color.info);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.info_circle_ico));
		}
		else if (level == Severity.WARN) {
			color = getResources().getColor(R.color.warn);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.warning_triangle_ico));
		}
		else if (level == Severity.ERROR) {
			color = getResources().getColor(R.color.error);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.error_circle_ico));
		}
		
		// The background uses the color passed through withAlpha with 0x28. The icon, text and
		// remove button use the color as it is.
		setBackgroundColor(ColorUtils.withAlpha(color, 0x28));
		icon.setColorFilter(color);
		this.text.setTextColor(color);
		this.text.setText(text);
		removeButton.setColorFilter(color);
	}

	public void setRemovable(boolean removable) {
		removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
	}

}

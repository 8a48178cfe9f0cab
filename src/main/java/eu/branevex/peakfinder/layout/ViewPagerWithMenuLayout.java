/*
 * Builds a vertical layout with a tab menu above a ViewPager. The menu holds a row of equal-width
 * tab labels and a thin strip with a sliding indicator. setTabs fills the row and wires each tab
 * to select its page. The pager's scroll callback moves the indicator by changing its left margin,
 * and onLayout gives the indicator its width of one tab slot of the strip. The views are public
 * fields, so callers can attach an adapter or restyle them.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;

public class ViewPagerWithMenuLayout extends LinearLayout {
	public LinearLayout menuLayout;
	public LinearLayout tabsLayout;
	public FrameLayout indicatorLayout;
	public View indicator;
	public DisallowParentsInterceptFrameLayout pagerContainer;
	public ViewPager viewPager;
	/**
	 * Height of the indicator strip: 2 dp converted to pixels.
	 */
	public int indicatorHeight;
	private int backgroundColor;
	private int indicatorColor;
	
	public ViewPagerWithMenuLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
		indicatorHeight = DisplayUtils.dpToPx(this.getContext(), 2.0);
		// Defaults are opaque blue for the menu and opaque white for the indicator until setTabs
		// supplies colours.
		backgroundColor = 0xff0000ff;
		indicatorColor = 0xffffffff;
		this.initViews(context);
	}
		
	private void initViews(Context context) {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		
		menuLayout = new LinearLayout(context);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuLayout.setLayoutParams(layoutParams);
		menuLayout.setBackgroundColor(backgroundColor);
		addView(menuLayout);
		
		tabsLayout = new LinearLayout(context);
		tabsLayout.setGravity(Gravity.NO_GRAVITY);
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tabsLayout.setLayoutParams(layoutParams);
		menuLayout.addView(tabsLayout);
		
		indicatorLayout = new FrameLayout(context);
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight);
		indicatorLayout.setLayoutParams(layoutParams);
		menuLayout.addView(indicatorLayout);
		
		indicator = new View(context);
		// Starts with zero width; onLayout sizes it once the strip has been measured.
		layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		indicator.setLayoutParams(layoutParams);
		indicator.setBackgroundColor(indicatorColor);
		indicatorLayout.addView(indicator);
		
		pagerContainer = new DisallowParentsInterceptFrameLayout(this.getContext());
		pagerContainer.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(pagerContainer);
		
		viewPager = new ViewPager(context);
		// FragmentPagerAdapter uses the container id to tag its fragments, so the pager is given a
		// fixed resource id.
		viewPager.setId(R.id.viewPager);
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		viewPager.setLayoutParams(layoutParams);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffSet, int positionOffsetPixels) {
				// The margin is the tab slot of position plus the pixel offset divided by the tab
				// count. At 900 px wide with 3 tabs, position 1 and 300 px give 300 + 100 = 400. A
				// zero offset places the indicator exactly under the tab at position.
				if(tabsLayout.getChildCount() != 0) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)indicator.getLayoutParams();
					layoutParams.leftMargin = position * ViewPagerWithMenuLayout.this.getWidth() /
							tabsLayout.getChildCount() + positionOffsetPixels / tabsLayout.getChildCount();
					indicator.setLayoutParams(layoutParams);
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pagerContainer.addView(viewPager);
	}
	
	public void setTabs(ArrayList<String> tabList, int backgroundColor, int indicatorColor, float textSize) {
		this.backgroundColor = backgroundColor;
		this.indicatorColor = indicatorColor;
		menuLayout.setBackgroundColor(backgroundColor);
		indicator.setBackgroundColor(indicatorColor);
		// Old tabs are removed first, so calling setTabs again replaces the tabs rather than
		// adding to them.
		tabsLayout.removeAllViews();
		
		final int padding = DisplayUtils.dpToPx(this.getContext(), 10.0);
		// weightSum equals the tab count, and each tab has weight 1 and width 0, so with 3 tabs
		// each takes a third of the row.
		tabsLayout.setWeightSum(tabList.size());
		
		final TypedValue outValue = new TypedValue();
		// Resolves the theme's selectable item background so each tab shows the standard touch
		// feedback.
		this.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		
		for(String tab : tabList) {
			final RelativeLayout tabBtn = new RelativeLayout(this.getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			tabBtn.setLayoutParams(layoutParams);
			tabBtn.setBackgroundResource(outValue.resourceId);
			tabsLayout.addView(tabBtn);

			final TextView tabTextView = new TextView(this.getContext());
			final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			relativeParams.setMargins(padding, padding, padding, padding);
			tabTextView.setLayoutParams(relativeParams);
			tabTextView.setTextSize(textSize);
			// Tab labels use the indicator colour as their text colour.
			tabTextView.setTextColor(indicatorColor);
			tabTextView.setText(tab);
			tabBtn.addView(tabTextView);

			tabBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tapped tab's index is found by scanning the row; if the view is not
					// found the index stays 0.
					int index = 0;
					final RelativeLayout relative = (RelativeLayout)view;
					for(int i = 0; i < tabsLayout.getChildCount(); ++i) {
						final RelativeLayout item = (RelativeLayout)tabsLayout.getChildAt(i);
						if(relative.equals(item)) {
							index = i;
							break;
						}
					}
					viewPager.setCurrentItem(index, true);
				}
			});
		}
	}
	
	public ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Runs only while the indicator has no width: a 900 px strip with 3 tabs gives a 300 px
		// indicator. Once it is sized, later layouts do not recompute it.
		if(indicator.getWidth() == 0) {
			final int width = indicatorLayout.getWidth();
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width /
					tabsLayout.getChildCount(), ViewGroup.LayoutParams.MATCH_PARENT);
			indicator.setLayoutParams(layoutParams);
		}
	}
}

/*
 * Stacks a row of equally wide tabs and a thin sliding bar above a ViewPager, keeping the bar
 * under the page being shown. setMenuItems builds the tabs and sets the colours, and tapping a tab
 * moves the pager to that tab's index. onPageScrolled moves the bar by changing its left margin.
 * onLayout gives the bar the width of one tab the first time it has none. The pager sits inside a
 * DisallowParentsInterceptFrameLayout added below the menu.
 */
package eu.branevex.peakfinder.layouts;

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

import eu.branevex.peakfinder.helpers.DensityUtils;

import java.util.ArrayList;

/* A ViewPager with a sliding indicator menu. */

public class ViewPagerWithMenuLayout extends LinearLayout {

    public LinearLayout menuContainer, tabRow;
    public FrameLayout indicatorHolder;
    public View indicator;
    public DisallowParentsInterceptFrameLayout interceptFrame;
    public ViewPager viewPager;

    /**
     * Height of the bar strip; dpToPx can use the context because field initializers run after the
     * super constructor has stored it.
     */
    public int indicatorHeight = DensityUtils.dpToPx(getContext(), 2);

    /**
     * Defaults used until setMenuItems runs; the indicator colour paints the menu background and
     * the text colour paints the bar.
     */
    private int indicatorColor = 0xff0000ff;
    private int textColor = 0xffffffff;

    public ViewPagerWithMenuLayout(Context context, AttributeSet attr) {
        super(context, attr);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        menuContainer = new LinearLayout(context);
        menuContainer.setOrientation(VERTICAL);
        LayoutParams menuContainerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuContainer.setLayoutParams(menuContainerParams);
        menuContainer.setBackgroundColor(indicatorColor);

        addView(menuContainer);

        tabRow = new LinearLayout(context);
        tabRow.setGravity(Gravity.NO_GRAVITY);
        LayoutParams tabRowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabRow.setLayoutParams(tabRowParams);
        menuContainer.addView(tabRow);

        indicatorHolder = new FrameLayout(context);
        indicatorHolder.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight));
        menuContainer.addView(indicatorHolder);

        indicator = new View(context);
        // The holder converts these into FrameLayout params when the view is added, and the cast
        // in onPageScrolled relies on that; the zero width also lets onLayout size the bar.
        indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator.setBackgroundColor(textColor);
        indicatorHolder.addView(indicator);

        interceptFrame = new DisallowParentsInterceptFrameLayout(getContext());
        interceptFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(interceptFrame);

        viewPager = new ViewPager(context);
        // The framework skips a view without an id when it saves and restores view state.
        viewPager.setId(21);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A settled position reports zero offset and still places the bar under its tab.
                if (tabRow.getChildCount() > 0) {
                    FrameLayout .LayoutParams params = (FrameLayout.LayoutParams) indicator.getLayoutParams();
                    // Each tab is width / n wide, so the bar starts that many tabs along plus the
                    // swipe divided by n; e.g. width 900, 3 tabs, position 1 and offset 450 px
                    // give 300 + 150 = 450.
                    params.leftMargin = (getWidth() * position) / tabRow.getChildCount() + (positionOffsetPixels) / tabRow.getChildCount();
                    indicator.setLayoutParams(params);
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        interceptFrame.addView(viewPager);
    }

    /**
     * Replaces all tabs. onLayout sets the bar width from the tab count only while the bar has
     * zero width, so a later call with a different count keeps the first width.
     */
    public void setMenuItems(final ArrayList<String> items, float textSize, int indicatorColor, int textColor) {
        this.indicatorColor = indicatorColor;
        this.textColor = textColor;

        menuContainer.setBackgroundColor(indicatorColor);
        indicator.setBackgroundColor(textColor);

        tabRow.removeAllViews();
        int padding = DensityUtils.dpToPx(getContext(), 10);
        // The weight sum equals the item count and each tab weighs 1, so the tabs split the row
        // equally.
        tabRow.setWeightSum(items.size());

        TypedValue selectableBackground = new TypedValue();
        // Resolves the theme's touch-feedback background to a resource id used by each tab.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        for (String stripItem : items) {
            RelativeLayout rl = new RelativeLayout(getContext());
            rl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            rl.setBackgroundResource(selectableBackground.resourceId);

            tabRow.addView(rl);

            TextView tv = new TextView(getContext());
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvParams.setMargins(padding, padding, padding, padding);
            tv.setLayoutParams(tvParams);
            tv.setTextSize(textSize);
            tv.setTextColor(textColor);

            tv.setText(stripItem);
            rl.addView(tv);

            rl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = 0;

                    RelativeLayout clicked = (RelativeLayout) v;

                    // Finds the tapped tab's index among the row's children; p stays 0 if none
                    // matches.
                    for (int j = 0; j < tabRow.getChildCount(); j++) {
                        if (clicked.equals((RelativeLayout) tabRow.getChildAt(j))) {
                            p = j;
                            break;
                        }
                    }

                    viewPager.setCurrentItem(p, true);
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

        // Runs only while the bar has no width; e.g. a 900 px holder with 3 tabs gives a 300 px
        // bar.
        if (indicator.getWidth() == 0) {
            int fullWidth = indicatorHolder.getWidth();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fullWidth / tabRow.getChildCount(), ViewGroup.LayoutParams.MATCH_PARENT);
            indicator.setLayoutParams(params);
        }
    }
}

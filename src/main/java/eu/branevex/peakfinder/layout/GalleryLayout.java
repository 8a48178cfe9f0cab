/*
 * Arranges up to six children in a fixed gallery pattern chosen by child count, with a spacing gap
 * between them. onMeasure gives each child an exact size derived from the available width and sets
 * the group's height to fit the pattern. onLayout then places children using those measured
 * widths, so it relies on measure having run first. Children past the sixth are neither measured
 * nor placed. In the layout editor, zero to four placeholder images are added for preview.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;

public class GalleryLayout extends ViewGroup {

    /**
     * Spacing in pixels, kept at 5 when the layout is built from code; the attribute constructor
     * replaces it.
     */
    private int spacing = 5;

    public GalleryLayout(Context context) {
        super(context);
        addPlaceholderViews();
    }

    public GalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read the spacing from the padding attribute
        int[] systemAttrs = new int[]{
                android.R.attr.padding};
        TypedArray a = context.obtainStyledAttributes(attrs, systemAttrs);
        // getDimension returns pixels and falls back to 5 when the padding attribute is absent;
        // the result is truncated to an int.
        spacing = (int) a.getDimension(0, 5f);
        a.recycle();
        // Clear padding to force our custom method
        super.setPadding(0,0,0,0);

        addPlaceholderViews();
    }

    /**
     * Add placeholder demo views when using the layout editor
     */
    private void addPlaceholderViews(){
        if(isInEditMode()){
            // Math.random() below 1 times 5, truncated, gives a random count from 0 to 4 on each
            // inflation.
            int numViews = (int)(Math.random() * 5);
            for(int i=0; i<numViews; i++){
                ImageView iv = new ImageView(getContext());
                iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.alps3_100, null));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(iv);
            }
        }
    }

    /**
     * Positions the children in a fixed pattern that depends on how many children there are.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        if (getChildCount() != 0) {
            if (getChildCount() == 1) {
                // The single child keeps its measured size: the full width and two thirds of it as
                // height.
                getChildAt(0).layout(0, 0, getChildAt(0).getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
            } else if (getChildCount() == 2) {
                // With width 1005 and spacing 5, side is 500, so child 0 spans 0 to 500 and child
                // 1 spans 505 to 1005; the right edge is the group width, so any rounding
                // remainder goes to child 1.
                int side = getChildAt(0).getMeasuredWidth();
                getChildAt(0).layout(0, 0, side, height);
                getChildAt(1).layout(side + spacing, 0, width, height);
            } else if (getChildCount() == 3) {
                // Child 0 is the large square on the left, and children 1 and 2 stack in the right
                // column. With width 1010 and spacing 5, side is 333: child 0 spans 0 to 671, and
                // the right column starts at 676 with rows at 0 to 333 and 338 to 671.
                int side = getChildAt(1).getMeasuredWidth();
                getChildAt(0).layout(0,0,getChildAt(0).getMeasuredWidth(),getChildAt(0).getMeasuredHeight());
                getChildAt(1).layout(side*2 + spacing*2 , 0, width, side);
                getChildAt(2).layout(side*2 + spacing*2, side + spacing, width, side*2 + spacing);
            } else if (getChildCount() == 4) {
                // Forms a two by two grid; the right column and bottom row stretch to the group's
                // width and height.
                int side = getChildAt(0).getMeasuredWidth();
                getChildAt(0).layout(0, 0, side, side);
                getChildAt(1).layout(side + spacing, 0, width, side);
                getChildAt(2).layout(0, side + spacing, side, height);
                getChildAt(3).layout(side + spacing, side + spacing, width, height);
            } else if (getChildCount() == 5) {
                // Two cells of size side fill the top row, and three cells of size side2 fill the
                // bottom row. With width 1010 and spacing 5, side is 502 and side2 is 333, so the
                // bottom row starts at 507 with lefts 0, 338 and 676.
                int side = getChildAt(0).getMeasuredWidth();
                int side2 = getChildAt(2).getMeasuredWidth();
                getChildAt(0).layout(0, 0, side, side);
                getChildAt(1).layout(side + spacing, 0, width, side);
                getChildAt(2).layout(0, side + spacing, side2, height);
                getChildAt(3).layout(side2 + spacing, side + spacing, side2*2 + spacing, height);
                getChildAt(4).layout(side2*2 + spacing*2, side + spacing, width, height);
            } else if (getChildCount() >= 6) {
                // Child 0 is a large square at the top left, children 1 to 3 stack in the right
                // column, and children 4 and 5 fill the bottom row under child 0. With width 1010
                // and spacing 5, child 0 is 671 wide, and the right column's rows start at 0, 338
                // and 676.
                int side = getChildAt(0).getMeasuredWidth();
                int side2 = getChildAt(2).getMeasuredWidth();
                getChildAt(0).layout(0, 0, side, side);
                getChildAt(1).layout(side + spacing, 0, width, side2);
                getChildAt(2).layout(side + spacing, side2 + spacing, width, side2*2 + spacing);
                getChildAt(3).layout(side + spacing, side2*2 + spacing*2, width, height);
                getChildAt(4).layout(0, side + spacing, side2, height);
                getChildAt(5).layout(side2 + spacing, side + spacing, side2*2 + spacing, height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        // Only the sizes are used; the width is reported as given, whatever the mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An empty gallery measures as zero by zero.
        if (getChildCount() == 0) {
            width = 0;
            height = 0;
        } else if (getChildCount() == 1) {
            // Gives a 3:2 box, for example width 900 gives height 600.
            height = (int) (width * 2.0 / 3);
            int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            getChildAt(0).measure(newWidthSpec, newHeightSpec);
        } else if (getChildCount() == 2) {
            // Splits the width minus one gap in two, truncating: width 1005 and spacing 5 give
            // 500.
            int side = (int) ((width - spacing) / 2.0);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            height = side;
        } else if (getChildCount() == 3) {
            // Splits the width minus two gaps in three; the first child covers two cells plus the
            // gap between them.
            int side = (int) ((width - spacing * 2) / 3.0);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(side*2 + spacing, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side*2 + spacing, MeasureSpec.EXACTLY));
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(2).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            height = side*2 + spacing;
        } else if (getChildCount() == 4) {
            int side = (int) ((width - spacing) / 2.0);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(2).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(3).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            height = side*2 + spacing;
        } else if (getChildCount() == 5) {
            // The top row uses halves and the bottom row uses thirds, so the height is one of each
            // plus a gap: 502 + 5 + 333 = 840 at width 1010.
            int side = (int) ((width - spacing) / 2.0);
            int side2 = (int) ((width - spacing * 2) / 3.0);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(2).measure(MeasureSpec.makeMeasureSpec(side2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side2, MeasureSpec.EXACTLY));
            getChildAt(3).measure(MeasureSpec.makeMeasureSpec(side2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side2, MeasureSpec.EXACTLY));
            getChildAt(4).measure(MeasureSpec.makeMeasureSpec(side2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side2, MeasureSpec.EXACTLY));
            height = side + spacing + side2;
        } else if (getChildCount() >= 6) {
            // Child 0 covers two thirds plus a gap. The other five children are each one third,
            // matching the right column of three and the bottom row of two.
            int side = (int) ((width - spacing * 2) / 3.0);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(side*2 + spacing, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side*2 + spacing, MeasureSpec.EXACTLY));
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(2).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(3).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(4).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            getChildAt(5).measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            // Three cell heights plus two gaps: at width 1010 this is 1009.
            height = side*2 + spacing*2 + side;
        }

        // MUST CALL THIS
        setMeasuredDimension(width , height);
    }

    // Custom methods/other methods

    @Override
    public void setPadding(int horizontal, int vertical, int horizontal2, int vertical2) {
        // Ignored; use setPadding(int) to set the spacing
    }

    /**
     * The new spacing is used at the next measure and layout pass; this method does not request
     * one itself.
     */
    public void setPadding(int padding) {
        spacing = padding;
    }
}

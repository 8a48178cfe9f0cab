/*
 * Measures and places up to six children in one of six fixed mosaic arrangements chosen only by
 * the child count, with every size derived from the available width and the spacing gap. onMeasure
 * gives each child an EXACTLY spec for its cell and sets the view's own height from the same
 * arithmetic, without consulting the height spec. onLayout then reads those measured widths back
 * to compute cell edges, so it relies on a measure pass having run with the same child count. With
 * six or more children only the first six are measured and laid out, and the padding attribute
 * becomes the gap between cells rather than an inset.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Gallery layout that arranges its first children in a fixed pattern:
 * one child over the full width,
 * or two halves side by side,
 * or one large child with two smaller ones stacked beside it,
 * or four equal children in a grid,
 * or two children on top and three below,
 * or one large child with three small ones stacked beside it and two below.
 */
public class GalleryLayout extends ViewGroup {
    /**
     * Gap in pixels between adjacent cells, used in every offset computed by onMeasure and
     * onLayout; 5 when the padding attribute is absent.
     */
    private int spacing = 5;

    public GalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the standard padding attribute as a dimension at index 0, so a padding given in
        // layout XML becomes the cell gap.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.padding,            // 0
        });
        spacing = (int) styledAttrs.getDimension(0, 5);
        styledAttrs.recycle();
        // Real padding is cleared through super because this class's four-argument setPadding does
        // nothing, and the layout math places cells from the origin with no inset.
        super.setPadding(0, 0, 0, 0);
        init();
    }

    private void init() {

    }

    private Iterable<View> getChildrenIterator() {
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        return null;
    }

    public Iterable<View> getChildren() {
        return (new Iterable<View>() {
            @Override
            public Iterator<View> iterator() {
                ArrayList<View> children = new ArrayList<>();
                for (int i = 0; i < getChildCount(); i++) {
                    children.add(getChildAt(i));
                }
                return (children.iterator());
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Width and height are the frame assigned by the parent; right-hand and bottom cells
        // stretch to these edges, so rounding leftovers land there.
        int width = getWidth();
        int height = getHeight();
        if (this.getChildCount() == 0) {

        } else if (this.getChildCount() == 1) {
            // A single child takes its measured full-width box at the origin, for example 1000 by
            // 666 at a width of 1000.
            getChildAt(0).layout(0, 0, getChildAt(0).getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        } else if (this.getChildCount() == 2) {
            // With width 1000 and spacing 5, child 0 spans 0 to 497 and child 1 runs from 502 to
            // 1000, so the odd pixel from rounding goes to the right cell.
            int child_width = getChildAt(0).getMeasuredWidth();
            getChildAt(0).layout(0, 0,
                    child_width,
                    height);
            getChildAt(1).layout(child_width + spacing, 0,
                    width,
                    height);
        } else if (this.getChildCount() == 3) {
            // child_sizes is the small cell side, 330 for width 1000 and spacing 5; the small
            // column starts after two small sides and two gaps, at 670, which is the large
            // 665-pixel child's edge plus one gap.
            int child_sizes = getChildAt(1).getMeasuredWidth();
            getChildAt(0).layout(0, 0,
                    getChildAt(0).getMeasuredWidth(),
                    getChildAt(0).getMeasuredHeight());
            getChildAt(1).layout(child_sizes * 2 + spacing * 2, 0,
                    width,
                    child_sizes);
            // The second small cell sits one gap below the first, ending at 665 so its bottom
            // lines up with the large child.
            getChildAt(2).layout(child_sizes * 2 + spacing * 2, child_sizes + spacing,
                    width,
                    child_sizes * 2 + spacing);
        } else if (this.getChildCount() == 4) {
            // In the 2 by 2 grid with width 1000 and spacing 5 the side is 497, the second column
            // and second row both start at 502, and right and bottom cells stretch to 1000 and
            // 999.
            int child_sizes = getChildAt(0).getMeasuredWidth();
            getChildAt(0).layout(0, 0,
                    child_sizes,
                    child_sizes);
            getChildAt(1).layout(
                    child_sizes + spacing, 0,
                    width,
                    child_sizes);
            getChildAt(2).layout(
                    0, child_sizes + spacing,
                    child_sizes,
                    height);
            getChildAt(3).layout(
                    child_sizes + spacing, child_sizes + spacing,
                    width,
                    height);
        } else if (this.getChildCount() == 5) {
            // child_sizes1 is the top-row half width and child_sizes2 the bottom-row third width;
            // with width 1000 and spacing 5 these are 497 and 330.
            int child_sizes1 = getChildAt(0).getMeasuredWidth();
            int child_sizes2 = getChildAt(2).getMeasuredWidth();

            getChildAt(0).layout(0, 0,
                    child_sizes1,
                    child_sizes1);
            getChildAt(1).layout(
                    child_sizes1 + spacing, 0,
                    width,
                    child_sizes1);
            // The bottom row starts one gap below the top row, at 502 in the example, and runs to
            // the view bottom at 832, so its three cells are 330 tall.
            getChildAt(2).layout(
                    0, child_sizes1 + spacing,
                    child_sizes2,
                    height);
            getChildAt(3).layout(
                    child_sizes2 + spacing, child_sizes1 + spacing,
                    child_sizes2 * 2 + spacing,
                    height);
            // The third bottom cell starts after two thirds and two gaps, at 670, and absorbs any
            // leftover pixels up to the right edge.
            getChildAt(4).layout(
                    child_sizes2 * 2 + spacing * 2, child_sizes1 + spacing,
                    width,
                    height);
        } else if (this.getChildCount() >= 6) {
            // With width 1000 and spacing 5 the large side is 665 and the small side 330; children
            // beyond index 5 are not positioned.
            int child_sizes1 = getChildAt(0).getMeasuredWidth();
            int child_sizes2 = getChildAt(2).getMeasuredWidth();
            getChildAt(0).layout(0, 0,
                    child_sizes1,
                    child_sizes1);
            // Cells 1, 2 and 3 form the right column from x 670 to the edge, stacked at y 0, 335
            // and 670 in the example; cell 3 reaches into the bottom band and runs to the view
            // bottom.
            getChildAt(1).layout(
                    child_sizes1 + spacing, 0,
                    width,
                    child_sizes2);
            getChildAt(2).layout(
                    child_sizes1 + spacing, child_sizes2 + spacing,
                    width,
                    child_sizes2 * 2 + spacing);
            getChildAt(3).layout(
                    child_sizes1 + spacing, child_sizes2 * 2 + spacing * 2,
                    width,
                    height);
            // Cells 4 and 5 fill the band under the large child, from y 670 to 1000 at x 0 and
            // 335, so the bottom row reads 4, 5, 3.
            getChildAt(4).layout(
                    0, child_sizes1 + spacing,
                    child_sizes2,
                    height);
            getChildAt(5).layout(
                    child_sizes2 + spacing, child_sizes1 + spacing,
                    child_sizes2 * 2 + spacing,
                    height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the available width feeds the arithmetic; the height size and both modes are read
        // but never used.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int count = getChildCount();

        if (this.getChildCount() == 0) {
            // With no children the view collapses to zero size.
            this.setMeasuredDimension(0, 0);
        } else if (this.getChildCount() == 1) {
            // A single child gets a 3:2 box; width 1000 gives height 666 after truncation.
            int h = (int) (maxWidth * 2.0d / 3);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );
            this.setMeasuredDimension(maxWidth, h);
        } else if (this.getChildCount() == 2) {
            // Two square halves: (1000 - 5) / 2 truncates to 497, and the view is as tall as one
            // half.
            int w = (int) ((maxWidth - spacing) / 2.0d);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );
            this.setMeasuredDimension(maxWidth, w);
        } else if (this.getChildCount() == 3) {
            // The small side is a third of the width after two gaps, 330 for width 1000; the large
            // side spans two small sides plus the gap between them, 665, which also becomes the
            // view height.
            int h = (int) ((maxWidth - spacing * 2) / 3.0d);
            h = h * 2 + spacing;
            int w = (int) ((maxWidth - spacing * 2) / 3.0d);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );
            getChildAt(2).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );

            this.setMeasuredDimension(maxWidth, h);
        } else if (this.getChildCount() == 4) {
            // Four squares of side 497 for width 1000; the height is two sides plus one gap, 999.
            int w = (int) ((maxWidth - spacing) / 2.0d);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );
            getChildAt(2).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );
            getChildAt(3).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            );

            this.setMeasuredDimension(maxWidth, w * 2 + spacing);
        } else if (this.getChildCount() == 5) {
            // h1 is the half-width square for the top row and h2 the third-width square for the
            // bottom row; for width 1000 the height is 497 + 5 + 330 = 832.
            int h1 = (int) ((maxWidth - spacing) / 2.0d);
            int h2 = (int) ((maxWidth - spacing * 2) / 3.0d);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(h1, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h1, MeasureSpec.EXACTLY)
            );
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(h1, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h1, MeasureSpec.EXACTLY)
            );
            getChildAt(2).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            getChildAt(3).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            getChildAt(4).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            this.setMeasuredDimension(maxWidth, h1 + spacing + h2);
        } else if (this.getChildCount() >= 6) {
            // Large square 665 and small squares 330 for width 1000, so the height 665 + 5 + 330
            // is 1000 and the mosaic comes out square.
            int h1 = (int) ((maxWidth - spacing * 2) / 3.0d);
            h1 = h1 * 2 + spacing;
            int h2 = (int) ((maxWidth - spacing * 2) / 3.0d);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(h1, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h1, MeasureSpec.EXACTLY)
            );
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            getChildAt(2).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            getChildAt(3).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            getChildAt(4).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            getChildAt(5).measure(
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY)
            );
            this.setMeasuredDimension(maxWidth, h1 + spacing + h2);
        }

    }

    /**
     * Sets the cell gap in pixels; no layout is requested here, so the new gap is used from the
     * next measure pass.
     */
    public void setPadding(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Four-sided padding is discarded, so the view keeps the zero padding set in the constructor
     * and the gap changes only through the one-argument overload or the padding attribute.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {

    }
}

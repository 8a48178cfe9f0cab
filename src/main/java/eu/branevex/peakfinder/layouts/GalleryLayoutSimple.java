/*
 * Lays children out as a grid of equal square cells, columns wide, with a spacing gap around and
 * between every cell. onMeasure derives the cell side from the width, stores it in childSize and
 * rowCount, measures each child at that exact size and sets a height that fits every row. onLayout
 * reuses childSize, so it depends on the preceding measure pass. In the layout editor it adds
 * placeholder images so the grid has something to show.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.util.DensityUtils;

/**
 * Responsive grid image gallery
 */

public class GalleryLayoutSimple extends ViewGroup {

    private int columns = 3;
    private int spacing = DensityUtils.dpToPx(getContext(), 2);
    private int childSize = 0;
    private int rowCount = 0;

    public GalleryLayoutSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the styled attributes is read as the column count and index 1 as the spacing,
        // following the order of StyleAttrs.galleryLayoutSimple; missing values keep the field
        // defaults.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, StyleAttrs.galleryLayoutSimple);
        spacing = (int) attributes.getDimension(1, spacing);
        columns = attributes.getInt(0, columns);
        attributes.recycle();
        addPreviewChildren();
    }

    private void addPreviewChildren() {
        if (isInEditMode()) {

            // columns + 1 placeholders fill the first row and start a second one.
            for (int i = 0; i < (columns + 1); i++) {
                ImageView image = new ImageView(getContext());
                image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageDrawable(getResources().getDrawable(R.drawable.alps3_100));
                addView(image);
            }
        }
    }


    /**
     * Cell side from the last measure pass; 0 before the first one.
     */
    public int getChildSize() {
        return childSize;
    }

    public int getColumns() {
        return columns;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int row = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The column comes from i % columns and the row advances after each full row; with 3
            // columns, spacing 2 and side 104, child 4 lands at x = 2 + 1 * 106 = 108, y = 108.
            // columns must be positive or the modulo throws.
            int x = spacing + (i % columns) * (childSize + spacing);
            int y = spacing + row * (childSize + spacing);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            if ((i + 1) % columns == 0) {
                row++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square cells; the height fits all rows
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // For example width 320, spacing 2 and 3 columns give (320 - 2 * 4) / 3 = 104; 7 children
        // need 3 rows and a height of 2 + 3 * 106 = 320.
        childSize = (int) ((maxWidth - (spacing * (columns + 1))) / (double) columns);
        rowCount = (int) Math.ceil(getChildCount() / (double) columns);
        int height = (int) (spacing + rowCount * (childSize + spacing));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY)
            );
        }
        this.setMeasuredDimension(maxWidth, height);
    }

    public void setColumns(int columns) {
        // Requests a layout so the next measure recomputes cell size and row count for the new
        // column count.
        this.columns = columns;
        requestLayout();
    }
}

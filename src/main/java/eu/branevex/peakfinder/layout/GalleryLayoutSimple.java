package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

/**
 * Custom layout that places child views in a grid with a given number of columns.
 *
 * Defaults to 3 columns
 * Children are positioned left-to-right, top-to-bottom.
 * Cells are always square
 * */
public class GalleryLayoutSimple extends ViewGroup {

    // Default number of columns
    private int columns = 3;
    // Gap used between items
    private int spacing = DisplayUtils.dpToPx(getContext(), 2.0);

    // Internal state
    private int childSize = 0;
    /**
     * childSize and rowCount are computed in onMeasure and read by onLayout and getChildSize, so
     * they are only valid after a measure pass.
     */
    private int rowCount = 0;

    public GalleryLayoutSimple(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read custom attributes
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.GalleryLayoutSimple);
        // Indices follow the order of R.styleable.GalleryLayoutSimple: 1 is spacing and 0 is columns. The
        // field values apply when an attribute is absent.
        spacing = (int) typedArray.getDimension(1, spacing);
        columns = typedArray.getInt(0, columns);
        typedArray.recycle();

        addPlaceholderViews();
    }

    /**
     * Add placeholder demo views when using the layout editor
     */
    private void addPlaceholderViews(){
        if(isInEditMode()){
            // One more than a row, so the preview shows wrapping onto a second row.
            for(int i=0; i<columns+1; i++){
                ImageView iv = new ImageView(getContext());
                iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.alps3_100));
                addView(iv);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Calculate perfect width of each child
        childSize = (int) ((width - spacing * (columns + 1)) / ((double) columns));

        // Calculate perfect measured height
        rowCount = (int) Math.ceil((double)getChildCount() / columns);
        // The gap also surrounds the outer edges, e.g. width 1080, spacing 6 and 3 columns give
        // childSize 352, and 7 children give 3 rows and height 1080.
        height = rowCount * (childSize + spacing) + spacing;

        // Measure all children forcing them to the perfect width
        for(int i=0; i<getChildCount(); i++){
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // row advances after each last column, so children fill left to right, then top to bottom.
        int row = 0;
        // Layout all children in their positions based on their index
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            int expectedChildLeft = 0;
            int expectedChildTop = 0;

            expectedChildLeft = (i % columns) * (childSize + spacing) + spacing;
            expectedChildTop = row * (childSize + spacing) + spacing;

            child.layout(expectedChildLeft, expectedChildTop,
                    expectedChildLeft + child.getMeasuredWidth(), expectedChildTop + child.getMeasuredHeight());

            // If this is the last column go to next row
            if((i+1) % columns == 0){
                row++;
            }
        }
    }

    // Custom methods

    public void setColumns(int columns){
        // requestLayout reruns onMeasure, so childSize and rowCount follow the new count. columns
        // must be at least 1.
        this.columns = columns;
        requestLayout();
    }

    public int getColumns() {
        return columns;
    }

    public int getChildSize() {
        return childSize;
    }
}

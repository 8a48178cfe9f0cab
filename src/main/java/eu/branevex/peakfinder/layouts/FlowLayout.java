/*
 * A ViewGroup that places children left to right in rows, starting a new row when the next child
 * would go past the layout's width. One padding value serves as the gap around and between
 * children. onMeasure gives every child an exact size, and for a wrap-content height it runs the
 * same row breaking to add up the row heights. onLayout breaks the rows again and places each row
 * with the horizontal alignment. Each row is as tall as its tallest child, and the vertical
 * alignment sets where shorter children sit within that height.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import eu.branevex.peakfinder.StyleAttrs;

/*
 * Horizontal/Vertical alignment
 * Padding
 */
public class FlowLayout extends ViewGroup
{
    public enum HorizontalAlign
    {
        START(0),
        MIDDLE(1),
        END(2);

        /**
         * Returns the constant with the matching value, or START for any unknown integer;
         * VerticalAlign.fromValue does the same but falls back to TOP.
         */
        public static HorizontalAlign fromValue(int val)
        {
            for (HorizontalAlign a : HorizontalAlign.values())
            {
                if (a.value == val) return a;
            }

            return START;
        }

        public int value = 0;

        HorizontalAlign(int value)
        {
            this.value = value;
        }
    }

    public enum VerticalAlign
    {
        TOP(0),
        MIDDLE(1),
        BOTTOM(2);

        public static VerticalAlign fromValue(int val)
        {
            for (VerticalAlign a : VerticalAlign.values())
            {
                if (a.value == val) return a;
            }

            return TOP;
        }

        public int value = 0;

        VerticalAlign(int value)
        {
            this.value = value;
        }
    }

    private HorizontalAlign horizontalAlign = HorizontalAlign.START;
    private VerticalAlign verticalAlign = VerticalAlign.TOP;
    /**
     * Pixel gap before the first child of a row, between children, after the last child, above the
     * first row and between rows.
     */
    private int padding = 0;


    public FlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Reads attribute indices 0, 4 and 3 of the FlowLayout styleable for horizontal align,
        // vertical align and padding; the cast drops the fraction of the pixel dimension.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.FlowLayout);
        horizontalAlign = HorizontalAlign.fromValue(a.getInt(0, horizontalAlign.value));
        verticalAlign = VerticalAlign.fromValue(a.getInt(4, verticalAlign.value));
        padding = (int)a.getDimension(3, 0);
        a.recycle();

        this.init();
    }

    private void init()
    {

    }


    public HorizontalAlign getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public int getPadding()
    {
        return padding;
    }

    public VerticalAlign getVerticalAlign()
    {
        return verticalAlign;
    }

    /**
     * Works in two phases. The loop places every row that ends because a later child overflows the
     * width, counting placed children in lastIndex. The code after the loop places all remaining
     * children as the final row.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int direction = this.getResources().getConfiguration().getLayoutDirection();
        int width = this.getWidth();
        int height = this.getHeight();
        int startX = 0;
        int startY = 0;
        int rowTop = 0;
        int lastIndex = 0;


        for (int i = 0; i < this.getChildCount(); i++)
        {
            View v = this.getChildAt(i);

            // Width the row needs: padding, then each child followed by padding. The inner loop
            // adds later children until the sum exceeds the width, then lays out children i to j -
            // 1 as one row.
            int sumWidth = (padding + v.getMeasuredWidth() + padding);

            for (int j = i + 1; j < this.getChildCount(); j++)
            {
                View vv = this.getChildAt(j);

                sumWidth += vv.getMeasuredWidth() + padding;

                if (sumWidth > width)
                {
                    // Takes the overflowing child back out, so sumWidth is the width of the row
                    // actually placed.
                    sumWidth -= vv.getMeasuredWidth() + padding;

                    int maxHeight = 0;
                    for (int k = i; k < j; k++)
                    {
                        View b = this.getChildAt(k);
                        if (b.getMeasuredHeight() > maxHeight)
                            maxHeight = b.getMeasuredHeight();
                    }

                    startX = 0;
                    // Example: width 300, padding 10, children 100 px wide. A row holds two of
                    // them with sumWidth 230. MIDDLE gives startX (300 - 230) / 2 = 35 and END
                    // gives 70, and the first child's left edge is startX + padding.
                    if (horizontalAlign != HorizontalAlign.START)
                    {
                        if (horizontalAlign == HorizontalAlign.MIDDLE)
                        {
                            startX = (int)((width - sumWidth) / 2.0);
                        }
                        else if (horizontalAlign == HorizontalAlign.END)
                        {
                            startX = width - sumWidth;
                        }
                    }

                    // Layout row
                    for (int k = i; k < j; k++)
                    {
                        View b = this.getChildAt(k);

                        startY = 0;
                        // Each child is offset within the row's tallest height: TOP puts it at
                        // rowTop, MIDDLE adds half the spare height and BOTTOM all of it. With
                        // maxHeight 50 and a 30 px child, MIDDLE adds 10 and BOTTOM adds 20.
                        if (verticalAlign == VerticalAlign.TOP)
                        {
                            startY = rowTop;
                        }
                        else if (verticalAlign == VerticalAlign.MIDDLE)
                        {
                            startY = rowTop + (int)((maxHeight - b.getMeasuredHeight()) / 2.0);
                        }
                        else if (verticalAlign == VerticalAlign.BOTTOM)
                        {
                            startY = rowTop + (maxHeight - b.getMeasuredHeight());
                        }


                        b.layout(startX + padding, startY + padding, startX + padding + b.getMeasuredWidth(), startY + padding + b.getMeasuredHeight());
                        startX += padding + b.getMeasuredWidth();
                        lastIndex++;
                    }

                    // The next row starts one padding below this row's tallest child. Setting i to
                    // j - 1 lets the outer loop's increment start the next row at child j.
                    rowTop += padding + maxHeight;
                    i = j - 1;

                    break;
                }
            }


        }

        // Last row if any

        int sumWidth = padding;
        // The final row is every child from lastIndex to the end: those after the last overflow,
        // or all children when none overflowed. With no children left, nothing is placed.
        int maxHeight = 0;

        for (int k = lastIndex; k < this.getChildCount(); k++)
        {
            View b = this.getChildAt(k);

            sumWidth += b.getMeasuredWidth() + padding;

            if (b.getMeasuredHeight() > maxHeight)
                maxHeight = b.getMeasuredHeight();
        }

        startX = 0;
        if (horizontalAlign != HorizontalAlign.START)
        {
            if (horizontalAlign == HorizontalAlign.MIDDLE)
            {
                startX = (int)((width - sumWidth) / 2.0);
            }
            else if (horizontalAlign == HorizontalAlign.END)
            {
                startX = width - sumWidth;
            }
        }

        for (int k = lastIndex; k < this.getChildCount(); k++)
        {
            View b = this.getChildAt(k);

            startY = 0;
            if (verticalAlign == VerticalAlign.TOP)
            {
                startY = rowTop;
            }
            else if (verticalAlign == VerticalAlign.MIDDLE)
            {
                startY = rowTop + (int)((maxHeight - b.getMeasuredHeight()) / 2.0);
            }
            else if (verticalAlign == VerticalAlign.BOTTOM)
            {
                startY = rowTop + (maxHeight - b.getMeasuredHeight());
            }


            b.layout(startX + padding, startY + padding, startX + padding + b.getMeasuredWidth(), startY + padding + b.getMeasuredHeight());
            startX += padding + b.getMeasuredWidth();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthAll;
        int heightAll;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);


        for (int i = 0; i < this.getChildCount(); i++)
        {
            View v = this.getChildAt(i);

            int wChild = v.getLayoutParams().width;
            int hChild = v.getLayoutParams().height;

            // MATCH_PARENT children get the spec size minus padding on both sides. WRAP_CONTENT
            // children are first measured unconstrained and keep that natural size, and fixed
            // sizes are used as given. All of them are then measured EXACTLY.
            if (wChild == ViewGroup.LayoutParams.MATCH_PARENT)
            {
                wChild = widthSize - padding - padding;
            }
            else if (wChild == ViewGroup.LayoutParams.WRAP_CONTENT)
            {
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                wChild = v.getMeasuredWidth();
            }


            if (hChild == ViewGroup.LayoutParams.MATCH_PARENT)
            {
                hChild = heightSize - padding - padding;
            }
            else if (hChild == ViewGroup.LayoutParams.WRAP_CONTENT)
            {
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                hChild = v.getMeasuredHeight();
            }


            v.measure(MeasureSpec.makeMeasureSpec(wChild, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hChild, MeasureSpec.EXACTLY));
        }


        // Own width is the fixed layout width if one is set; for MATCH_PARENT and WRAP_CONTENT it
        // is the spec size.
        if (this.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT && this.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT)
            widthAll = this.getLayoutParams().width;
        else widthAll = widthSize;

        if (this.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)
        {
            if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
            {
                // Begins with the padding above the first row, and each finished row adds its
                // tallest child plus the padding below it. With no children the height is just
                // padding.
                heightAll = padding;
                int rowHeight = 0;

                for (int i = 0; i < this.getChildCount(); i++)
                {
                    rowHeight = 0;
                    int sumWidth = padding ;

                    for (int j = i; j < this.getChildCount(); j++)
                    {
                        View b = this.getChildAt(j);

                        // A row's first child always stays in that row, even when it alone is
                        // wider than widthSize. In that case it forms a row by itself, and i = j
                        // makes the outer increment move past it.
                        if ((j - i + 1) == 1)
                        {
                            if (sumWidth + b.getMeasuredWidth() + padding > widthSize)
                            {
                                heightAll += b.getMeasuredHeight() + padding;
                                i = j;
                                break;
                            }
                        }
                        else if (sumWidth + b.getMeasuredWidth() + padding > widthSize)
                        {
                            // A later child that overflows closes the row without it; i = j - 1
                            // makes the next row start at that child.
                            heightAll += rowHeight + padding;
                            i = j - 1;
                            break;
                        }

                        sumWidth += b.getMeasuredWidth() + padding;

                        if (b.getMeasuredHeight() > rowHeight) rowHeight = b.getMeasuredHeight();

                        // The last child closes the final row. Example: widthSize 300, padding 10,
                        // widths 100 and heights 40, 50, 30. The first row holds two children and
                        // adds 50 + 10, the second holds the third and adds 30 + 10, for a total
                        // of 10 + 60 + 40 = 110.
                        if ((j == 0 && this.getChildCount() == 1) ||
                            (j == this.getChildCount() - 1 && this.getChildCount() > 1))
                        {
                            heightAll += rowHeight + padding;
                            i = j;
                            break;
                        }
                    }
                }
            }
            else
            {
                heightAll = this.getLayoutParams().height;
            }
        }
        else heightAll = heightSize;

        this.setMeasuredDimension(widthAll, heightAll);
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthAll, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightAll, MeasureSpec.EXACTLY));
    }


    /**
     * These setters only store the value; it takes effect on the next measure and layout pass.
     */
    public void setHorizontalAlign(HorizontalAlign horizontalAlign)
    {
        this.horizontalAlign = horizontalAlign;
    }

    public void setPadding(int padding)
    {
        this.padding = padding;
    }

    public void setVerticalAlign(VerticalAlign verticalAlign)
    {
        this.verticalAlign = verticalAlign;
    }
}

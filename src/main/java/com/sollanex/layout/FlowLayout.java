/*
 * Arranges child views left to right in rows, starting a new row when the next child plus spacing
 * would exceed the width. Each row, and each child within its row, is aligned by the gravity
 * value. onMeasure measures every child and adds up row widths and heights. onLayout then repeats
 * the same row breaking on those measured sizes to place the children, so the two must stay in
 * step. When the placeholder is enabled and there are no children, a MarkerIcon is measured and
 * drawn instead.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import app.model.MarkerIcon;

import eu.branevex.peakfinder.R;

public class FlowLayout extends ViewGroup {

    /**
     * Set once in the constructor from the layout direction; nothing else updates it.
     */
    private boolean ltr = true;
    private int gravity = Gravity.TOP | Gravity.START;
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    private boolean noContentEnabled = false;
    private MarkerIcon noContent = new MarkerIcon(getContext());
    private Paint noContentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.gravity,
                android.R.attr.spacing,
                android.R.attr.horizontalSpacing,
                android.R.attr.verticalSpacing
        });

        gravity = a.getInt(0, gravity);
        int spacing = (int) a.getDimension(1, 0);
        horizontalSpacing = (int)a.getDimension(2, horizontalSpacing);
        verticalSpacing = (int)a.getDimension(3, verticalSpacing);

        // The general spacing acts as a floor on both axes: spacing 8px with horizontalSpacing 4px
        // gives 8px horizontally.
        setHorizontalSpacing(Math.max(horizontalSpacing, spacing));
        setVerticalSpacing(Math.max(verticalSpacing, spacing));

        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        noContentEnabled = a.getBoolean(6, noContentEnabled);
        noContent.icon = a.getDrawable(7);
        noContent.iconSize = (int)a.getDimension(8, noContent.iconSize);
        noContent.text = a.getString(9);
        noContent.textSize = (int)a.getDimension(8, noContent.textSize);

        a.recycle();

        updateLayoutDirection();
    }

    private void updateLayoutDirection() {
        ltr = (ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR);
        // ViewGroups skip onDraw by default, and clearing this flag lets onDraw paint the
        // placeholder.
        setWillNotDraw(false);
    }

    private int getHorizontalGravity() {
        return gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
    private int getVerticalGravity() {
        return gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    public boolean isLtr() {
        return ltr;
    }

    public int getGravity() {
        return gravity;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    @Override
    public int getPaddingLeft() {
        // In LTR the left side is the start side, so this returns the larger of the left and start
        // padding. In RTL it compares the left padding with the end padding.
        return Math.max(isLtr() ? super.getPaddingLeft() : super.getPaddingLeft(), isLtr() ? getPaddingStart() : getPaddingEnd());
    }
    @Override
    public int getPaddingRight() {
        // Mirrors getPaddingLeft: right is compared with end padding in LTR and with start padding
        // in RTL.
        return Math.max(isLtr() ? super.getPaddingRight() : super.getPaddingRight(), isLtr() ? getPaddingEnd() : getPaddingStart());
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // The placeholder is drawn only when enabled and the group is empty, which is the same
        // case in which onMeasure sizes the view to it.
        if (noContentEnabled && getChildCount() == 0) {
            noContent.draw(getContext(), canvas, w, h, noContentPaint);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();

        int gravity = this.gravity;
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        int startY = 0;
        int lastInRow;

        // Each pass first scans forward for the last child that fits in the row, then places
        // children i through lastInRow. The loop update then begins the next row right after that
        // child.
        for (int i = 0; i < getChildCount(); i = lastInRow + 1) { //for each row
            lastInRow = i;
            int currentX = 0;
            // maxY becomes the height of the tallest child in the row and serves as the row
            // height.
            int maxY = 0;

            while (true) { //find the last child that fits into the row
                if (lastInRow >= getChildCount()) {
                    lastInRow = i;
                    break;
                }
                View v = getChildAt(lastInRow);
                int columnWidth = v.getMeasuredWidth();
                int columnHeight = v.getMeasuredHeight();

                // Spacing is added only before the second and later children of a row, matching
                // onMeasure.
                int nextX = columnWidth + currentX + (lastInRow > i ? horizontalSpacing : 0);
                boolean overflow = nextX > width;
                boolean isLastChild = lastInRow == getChildCount() - 1;

                if (!overflow && !isLastChild) {
                    if (columnHeight > maxY) {
                        maxY = columnHeight;
                    }
                    lastInRow++;
                    currentX = nextX;
                    continue;
                }

                // Reached for the last child or for any child that overflows. A last child that
                // fits is added to the row width and height.
                if (!overflow) {
                    if (columnHeight > maxY) {
                        maxY = columnHeight;
                    }
                    currentX = nextX;
                }

                // An overflowing child is left for the next row, so this row ends at the previous
                // child. Otherwise the row runs to the final child.
                if (overflow) {
                    lastInRow--;
                }
                else {
                    lastInRow = getChildCount() - 1;
                }
                break;
            }

            int startX;

            // LEFT, and also START because it passes the horizontal mask as LEFT, starts the row
            // at x=0. RIGHT pushes the row to the far edge, and any other value centres it.
            // Example: width 300 and a row width of 200 give startX 100 for RIGHT and 50 when
            // centred.
            if (horizontalGravity == Gravity.LEFT) {
                startX = 0;
            }
            else {
                startX = width - currentX;
                if (horizontalGravity != Gravity.RIGHT) {
                    startX /= 2;
                }
            }

            for (; i <= lastInRow && i < getChildCount(); i++) {
                View v = getChildAt(i);

                int cy;

                // A child shorter than the row is shifted down by the full gap for BOTTOM and by
                // half the gap otherwise. Example: row height 40 and child height 20 give an
                // offset of 20 for BOTTOM and 10 when centred.
                if (verticalGravity == Gravity.TOP) {
                    cy = startY;
                }
                else {
                    cy = (verticalGravity == Gravity.BOTTOM
                            ? maxY - v.getMeasuredHeight()
                            : (maxY - v.getMeasuredHeight()) / 2) + startY;
                }

                int cW = v.getMeasuredWidth() + startX;

                v.layout(startX, cy, cW, v.getMeasuredHeight() + cy);

                // The next child starts after this child's right edge plus the horizontal spacing.
                startX = horizontalSpacing + cW;
            }

            // Rows stack downward with verticalSpacing between them.
            startY += maxY + verticalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childrenCount = getChildCount();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Sizing follows the layout params, not the spec mode. A WRAP_CONTENT side gets the
        // computed size, and any other side gets the spec size.
        LayoutParams layoutParams = getLayoutParams();

        // With the placeholder active, the view takes the placeholder's measured size on each
        // WRAP_CONTENT side.
        if (noContentEnabled && getChildCount() == 0) {
            noContent.onMeasure(widthMeasureSpec, heightMeasureSpec, layoutParams, noContentPaint);
            int w = noContent.getMeasuredWidth();
            int h = noContent.getMeasuredHeight();
            this.setMeasuredDimension((layoutParams.width == LayoutParams.WRAP_CONTENT ? w : widthSize), (layoutParams.height == LayoutParams.WRAP_CONTENT ? h : heightSize));
            return;
        }

        // Children are measured no wider than the available width and with unlimited height.
        int maxChildrenMeasuredWidth = MeasureSpec.makeMeasureSpec(widthSize,
                MeasureSpec.AT_MOST);
        int measuredHeight = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);

        // Measurement will ultimately be computing these values.
        int maxWidth = 0;
        int rowWidth = 0;
        int maxHeight = 0;
        int rowHeight = 0;
        int rowsCount = 0;
        int rowItems = 0;

        for (int i = 0; i < childrenCount; i++) {
            final View child = getChildAt(i);

            // Measure the child.
            child.measure(maxChildrenMeasuredWidth, measuredHeight);

            int x = child.getMeasuredWidth();
            int y = child.getMeasuredHeight();

            int nextRowWidth = x + rowWidth + (rowItems > 0 ? horizontalSpacing : 0);
            // Child widths and the spacing between them count toward overflow, which matches the
            // row breaking in onLayout.
            boolean overflow = nextRowWidth > widthSize;
            boolean isLastChild = i == childrenCount - 1;

            // Worked example with widthSize 100, spacing 10 and child widths 40, 40, 30. The first
            // two give a row width of 90. The third would make 130 and overflows, so that row
            // closes at 90. The third child is then processed again and, being last, closes a
            // second row of width 30.
            if (!overflow && !isLastChild) {
                if (y > rowHeight) {
                    rowHeight = y;
                }
                rowWidth = nextRowWidth;
                rowItems++;
            }
            else {
                if (!overflow) {
                    if (y > rowHeight) {
                        rowHeight = y;
                    }
                    rowWidth = nextRowWidth;
                }

                // close the row
                if (rowWidth > maxWidth) {
                    maxWidth = rowWidth;
                }
                // Vertical spacing is added only between rows, never before the first row.
                maxHeight += rowHeight;
                if (rowsCount > 0) {
                    maxHeight += verticalSpacing;
                }
                rowsCount++;

                if (overflow) {
                    // the child starts the next row and is measured again
                    i--;
                }
                // Resets the row so that the next child, or the overflowing child processed again,
                // starts an empty row.
                rowWidth = 0;
                rowHeight = 0;
                rowItems = 0;
            }
        }

        // Report our final dimensions.
        this.setMeasuredDimension((layoutParams.width == LayoutParams.WRAP_CONTENT ? maxWidth : widthSize), (layoutParams.height == LayoutParams.WRAP_CONTENT ? maxHeight : heightSize));
    }

    /**
     * The setters only store the value; it is read at the next measure or layout pass.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setSpacing(int spacing) {
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }
}

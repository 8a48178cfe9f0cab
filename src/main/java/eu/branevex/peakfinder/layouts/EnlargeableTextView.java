/*
 * A text view that starts collapsed to a set number of lines with an ellipsis at the end, and
 * switches between collapsed and expanded on each tap.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import eu.branevex.peakfinder.StyleAttrs;

public class EnlargeableTextView extends AppCompatTextView
{
    /**
     * Collapsed line count, read from attribute index 0 of the EnlargeableTextView styleable, with
     * 2 as the default.
     */
    private int linesMinimized = 2;

    public EnlargeableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.EnlargeableTextView);
        linesMinimized = a.getInt(0, linesMinimized);
        a.recycle();

        this.init();
    }

    private void init()
    {
        this.setMaxLines(this.linesMinimized);
        this.setEllipsize(TextUtils.TruncateAt.END);

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The collapsed state is detected by comparing the current max lines with
                // linesMinimized. Expanding sets a 50000-line limit so the text shows in full.
                if (getMaxLines() == linesMinimized)
                {
                    setMaxLines(50000);
                }
                else
                {
                    setMaxLines(linesMinimized);
                }
            }
        });
    }


    public int getLinesMinimized()
    {
        return linesMinimized;
    }

    /**
     * Also collapses the view at once, so the next tap expands it.
     */
    public void setLinesMinimized(int linesMinimized)
    {
        this.linesMinimized = linesMinimized;
        this.setMaxLines(linesMinimized);
    }
}

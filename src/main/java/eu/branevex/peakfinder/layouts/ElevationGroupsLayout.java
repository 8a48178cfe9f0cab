/*
 * A vertical layout with a toggle button at the end edge, above a frame holding an
 * ElevationRecordsView with a centred PlaceholderView over it. At construction it decides whether
 * records are available. The layout attribute can force this on; otherwise it comes from the user
 * session, or is chosen at random in the layout preview. When records are available the records
 * view is enabled, the placeholder hidden and the button shown; otherwise the records view is
 * disabled, the placeholder shown and the button hidden. Clicking the button switches the records
 * view between verified-only and all records.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.util.UserSession;

public class ElevationGroupsLayout extends LinearLayout
{
    /**
     * Read from attribute index 0 of the ElevationGroupsLayout styleable; when true, records are
     * treated as available without asking the session.
     */
    private boolean verifiedOnly = false;

    public ElevationRecordsView recordsView;
    public Button verifiedButton;
    private FrameLayout container;
    private PlaceholderView placeholderView;


    public ElevationGroupsLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.ElevationGroupsLayout);
        verifiedOnly = a.getBoolean(0, verifiedOnly);
        a.recycle();

        this.initViews();
    }


    private void initViews()
    {
        boolean showVerified=false;

        // isInEditMode is true only in the layout preview, where the session is not asked; a
        // random choice lets the preview show either state.
        if (verifiedOnly) showVerified=true;
        else if (!isInEditMode()) showVerified = UserSession.isRecordsAccessEnabled(getContext());
        else showVerified = Math.random() > 0.5;



        this.setOrientation(VERTICAL);

        ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.ButtonText);
        verifiedButton = new Button(ctw, null, R.style.ButtonText);
        verifiedButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The params are read back so that gravity END can be set, which puts the button at the
        // end edge of this vertical layout.
        LayoutParams lp = ((LayoutParams)verifiedButton.getLayoutParams());
        lp.gravity = Gravity.END;
        verifiedButton.setLayoutParams(lp);
        verifiedButton.setText(getContext().getString(R.string.Verified_records_only).toUpperCase());
        verifiedButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        this.addView(verifiedButton);

        container = new FrameLayout(getContext());
        // Added after the button and sized to match the parent, so it fills the space beneath the
        // button. The placeholder is added after the records view, so it draws on top of it.
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(container);



        recordsView = new ElevationRecordsView(getContext());
        recordsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(recordsView);

        placeholderView = new PlaceholderView(getContext());
        FrameLayout.LayoutParams lpPlaceholder = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpPlaceholder.gravity = Gravity.CENTER;
        placeholderView.setLayoutParams(lpPlaceholder);
        container.addView(placeholderView);



        if (showVerified)
        {
            recordsView.setDisabled(false);
            placeholderView.setVisibility(GONE);
        }
        else
        {
            recordsView.setDisabled(true);
            placeholderView.setVisibility(VISIBLE);
        }


        verifiedButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label names the mode the next click switches to: after verified-only is
                // turned off it reads "Verified records only", and after it is turned on it reads
                // "All records".
                if (recordsView.isShowVerified())
                {
                    recordsView.setShowVerified(!recordsView.isShowVerified());
                    verifiedButton.setText(getContext().getString(R.string.Verified_records_only).toUpperCase());
                }
                else
                {
                    recordsView.setShowVerified(!recordsView.isShowVerified());
                    verifiedButton.setText(getContext().getString(R.string.All_records).toUpperCase());
                }
            }
        });


        if (showVerified)
        {
            verifiedButton.setVisibility(VISIBLE);
        }
        else
        {
            verifiedButton.setVisibility(GONE);
        }

    }




}

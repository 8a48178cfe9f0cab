/*
 * A floating action button that works as an on/off toggle. Each click flips the state, retints the
 * background (accent when on, gray when off) and passes the new state to the toggle listener if
 * one is set.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.R;

public class FloatingActionButtonOnOff extends FloatingActionButton
{
    private boolean on = false;

    public interface OnToggleListener
    {
        void onToggle(View v, boolean on);
    }

    private OnToggleListener toggleListener;

    public FloatingActionButtonOnOff(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init();
    }

    private void init()
    {
        // Registered through super because this class's own setOnClickListener ignores its
        // argument, so outside code cannot replace the toggle handler.
        super.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                on=!on;
                updateTint();

                if (toggleListener != null)
                    toggleListener.onToggle(v, on);
            }
        });


        this.updateTint();
    }

    private void updateTint()
    {
        if (on)
        {
            this.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        }
        else
        {
            this.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        }
    }


    public boolean isOn()
    {
        return on;
    }

    /**
     * Changes the state and tint without calling the toggle listener.
     */
    public void setOn(boolean on)
    {
        this.on = on;
        this.updateTint();
    }

    public void setToggleListener(OnToggleListener listener)
    {
        toggleListener = listener;
    }

    /**
     * A no-op, so the toggle handler set in init stays in place; react to clicks through
     * setToggleListener instead.
     */
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // Do nothing
    }
}

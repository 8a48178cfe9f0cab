/*
 * Flips a checked flag on each click, tints the background with the secondary colour when checked
 * and gray otherwise, and passes each click-driven change to an optional toggle listener.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.R;

public class FloatingActionButtonOnOff extends FloatingActionButton {
    public interface ToggleListener {
        void onToggled(View v, boolean checked);
    }

    private ToggleListener toggleListener;
    private boolean checked = false;

    public FloatingActionButtonOnOff(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        // Registers through super because this class's own setOnClickListener override discards
        // whatever it is given.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                updateTint();
                if (toggleListener != null) toggleListener.onToggled(v, checked);
            }
        });
        // Applies the gray tint at construction, since checked starts false.
        updateTint();
    }

    private void updateTint() {
        setBackgroundTintList(ColorStateList.valueOf(checked ? getResources().getColor(R.color.colorSecondary) : Color.GRAY));
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes state and tint without calling the toggle listener; only clicks notify it.
     */
    public void setOn(boolean on) {
        checked = on;
        updateTint();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Ignored: clicks are handled internally, use setToggleListener instead.
    }

    public void setToggleListener(ToggleListener listener) {
        this.toggleListener = listener;
    }
}

/*
 * Covers its area with a translucent background and a progress bar centred at 40 dp square, and
 * switches between shown and gone.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.location.DisplayUnits.ColorUtils;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.session.DisplayUtils;

public class ProgressOverlay extends FrameLayout {

    private ProgressBar progressBar;

    public ProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        // Overlay
        final int backgroundColor = MainActivity.isDarkMode(getContext()) ? Color.BLACK : Color.WHITE;
        // The base color is black in dark mode and white otherwise, chosen once at construction,
        // and 80 is handed to ColorUtils.withAlpha to make it translucent.
        setBackgroundColor(ColorUtils.withAlpha(backgroundColor, 80));

        int progressBarSize = DisplayUtils.dpToPx(getContext(), 40.0);
        progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams params = new LayoutParams(progressBarSize, progressBarSize);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        addView(progressBar);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the overlay takes no space while hidden.
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}

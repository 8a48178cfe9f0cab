/*
 * A frame layout that dims whatever lies beneath it with a whiteDimmed background and shows a
 * progress bar centred inside it; show and hide switch its visibility.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.util.DensityUtils;

public class ProgressOverlay extends FrameLayout {

    private ProgressBar progressBar;

    public ProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(getResources().getColor(R.color.whiteDimmed));

        // The bar is square, 40 dp on each side, converted to pixels for the current screen
        // density.
        int progressDP = DensityUtils.dpToPx(getContext(), 40.0);
        progressBar = new ProgressBar(getContext());
        LayoutParams params = new LayoutParams(progressDP, progressDP);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        addView(progressBar);
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }
}

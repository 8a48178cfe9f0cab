/*
 * Full progress screen inflated from a binding, with an icon and an info text; the message methods
 * make it visible before setting the text.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.ProgressScreenBinding;

public class ProgressScreen extends FrameLayout {

    private ProgressScreenBinding binding;

    public ProgressScreen(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // Inflated without a parent, so addView gives the root default FrameLayout layout params
        // rather than those from its XML.
        binding = ProgressScreenBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());

        // The icon tint is set once here from the dark-mode state at construction.
        if (MainActivity.isDarkMode(getContext())) {
            binding.icon.setColorFilter(getResources().getColor(R.color.blackLtr));
        } else {
            binding.icon.setColorFilter(null);
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void showMessageResource(int resourceId) {
        show();
        setInfoText(getContext().getString(resourceId));
    }

    public void showMessage(String message) {
        show();
        setInfoText(message);
    }

    /**
     * Counts INVISIBLE as shown and looks only at this view, not at its ancestors.
     */
    @Override
    public boolean isShown() {
        return getVisibility() != GONE;
    }

    public void setInfoText(String text) {
        binding.info.setText(text);
    }
}

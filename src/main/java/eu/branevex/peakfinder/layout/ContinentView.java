/*
 * Displays one continent as an icon and a name. setContinent stores the MountainRange and fills
 * the bound row, and a null value blanks both views.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.binding.ContinentRowBinding;
import eu.branevex.peakfinder.model.MountainRange;

public class ContinentView extends FrameLayout {
    private ContinentRowBinding binding;
    private MountainRange continent;

    public ContinentView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // The binding is inflated without a parent and then added as this frame's only child.
        binding = ContinentRowBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());
    }

    public MountainRange getContinent() {
        return continent;
    }

    public void setContinent(MountainRange continent) {
        this.continent = continent;
        // Passing null clears the icon and name, so the row can be reused empty.
        if (continent != null) {
            binding.icon.setImageDrawable(continent.getIcon(getContext()));
            binding.name.setText(continent.name);
        } else {
            binding.icon.setImageDrawable(null);
            binding.name.setText("");
        }
    }

}

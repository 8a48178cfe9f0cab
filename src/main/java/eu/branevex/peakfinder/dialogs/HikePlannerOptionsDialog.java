/*
 * Holds the hike planner's option controls in an alert dialog, inflated from a binding: a route
 * mode spinner, a milestone sort spinner and two switches. The spinners are filled with enum
 * labels, and the getters map the selected label back to an enum constant by name. OK has no
 * action of its own and only closes the dialog, so callers read the choices through the getters.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.HikePlannerActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.HikePlannerSettingsBinding;
import eu.branevex.peakfinder.model.PathFinder.Mode;

import java.util.ArrayList;
import java.util.List;

public class HikePlannerOptionsDialog extends androidx.appcompat.app.AlertDialog {
    private HikePlannerSettingsBinding binding;

    public HikePlannerOptionsDialog(Context context) {
        super(context);
        setupSpinners();
    }

    private void setupSpinners() {
        binding = HikePlannerSettingsBinding.inflate(getLayoutInflater());
        super.setView(binding.getRoot());

        List<String> strings = new ArrayList<>();
        for (Mode mode : Mode.values()) {
            strings.add(mode.getLabel(getContext()));
        }
        // Labels follow the order of Mode.values(), so spinner position i shows the label of the
        // i-th constant.
        binding.mode.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, strings));

        strings = new ArrayList<String>();
        for (HikePlannerActivity.SortMode mode : HikePlannerActivity.SortMode.values()) {
            strings.add(mode.getLabel(getContext()));
        }
        binding.milestonesType.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, strings));

        // The empty handler means OK only closes the dialog, and the chosen values stay in the
        // views for the getters.
        super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.OK), (dialog, which) -> {
        });
    }

    @Override
    public Button getButton(int which) {
        // Returns null for every button, so outside code cannot reach the dialog's buttons through
        // this method.
        return null;
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        // do not use this
    }

    @Override
    public void setTitle(int resId) {
        // do not use this
    }

    /**
     * Returns the live spinner, so callers can set its selection or listen for changes.
     */
    public Spinner getSortSpinner() {
        return binding.milestonesType;
    }

    public HikePlannerActivity.SortMode getSortMode() {
        if (binding.milestonesType.getSelectedItem() instanceof String) {
            // The label is trimmed and upper-cased and then looked up as a constant name, so "
            // Distance " becomes DISTANCE. A label that does not spell a constant name makes
            // valueOf throw IllegalArgumentException.
            return HikePlannerActivity.SortMode.valueOf(((String) binding.milestonesType.getSelectedItem()).trim().toUpperCase());
        } else {
            // The adapter holds only Strings, so this branch covers an empty selection, where
            // getSelectedItem returns null.
            return HikePlannerActivity.SortMode.DISTANCE;
        }
    }

    public Mode getRouteType() {
        if (binding.mode.getSelectedItem() instanceof String) {
            return Mode.valueOf(((String) binding.mode.getSelectedItem()).trim().toUpperCase());
        } else {
            // This follows the same rule as getSortMode, but uses SHORTEST as the default.
            return Mode.SHORTEST;
        }
    }

    public SwitchRow getSwitchRow() {
        return binding.showMaxReach;
    }

    public boolean isChecked() {
        return binding.calculateIntersections.isChecked();
    }
}

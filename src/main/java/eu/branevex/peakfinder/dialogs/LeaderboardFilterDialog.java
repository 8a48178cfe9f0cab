/*
 * Lets the user pick leaderboard filters: period, country, sort type and a verified-only check
 * box. The controls are public fields, and the getters turn their current selections into values
 * the caller can use. The dialog holds no listener of its own, so reading the choices is left to
 * the caller.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.LeaderboardActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CountrySpinner;

import java.util.ArrayList;
import java.util.Locale;

public class LeaderboardFilterDialog extends AlertDialog {
    /**
     * Public so the caller can read or preset the controls directly.
     */
    public Spinner periodSpinner;
    public CountrySpinner countrySpinner;
    public RadioGroup typesGroup;
    public CheckBox onlyVerifiedCheckBox;

    /**
     * Default constructor
     *
     * @param context App context
     */
    public LeaderboardFilterDialog(Context context) {
        super(context);

        // A throwaway FrameLayout is passed as parent only so the root's layout params are
        // resolved; attachToRoot is false, so the view is not added to it.
        View contentView = LayoutInflater.from(context).inflate(R.layout.leaderboard_filter, new FrameLayout(context), false);
        setView(contentView);

        periodSpinner = contentView.findViewById(R.id.period);
        countrySpinner = contentView.findViewById(R.id.country);
        typesGroup = contentView.findViewById(R.id.types);
        onlyVerifiedCheckBox = contentView.findViewById(R.id.onlyVerified);

        // Setup spinners
        ArrayList<String> items = new ArrayList<String>();
        // Order matters: isThisYearSelected treats position 1 as This year, and position 0 is All
        // time.
        items.add(getContext().getString(R.string.All_time));
        items.add(getContext().getString(R.string.This_year));
        periodSpinner.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_item, items));
        periodSpinner.setSelection(0);

        String defaultCountry = Locale.getDefault().getCountry();
        // The All option is added before the default country from the device locale is selected.
        countrySpinner.addAllOption();
        countrySpinner.setSelectedCountry(defaultCountry);

        RadioGroup.OnCheckedChangeListener radioClick = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton selected = (RadioButton) group.findViewById(checkedId);
            }
        };
        typesGroup.setOnCheckedChangeListener(radioClick);
    }

    public boolean isThisYearSelected() {
        return periodSpinner.getSelectedItemPosition() == 1;
    }

    public String getCountryIsoId() {
        return countrySpinner.getSelectedCountryIsoId();
    }

    /**
     * Any other id, including -1 when no button is checked, falls back to HIGHEST_PEAK, the same
     * as typeHP.
     */
    public LeaderboardActivity.SortMode getSelectedSortType() {
        if (typesGroup.getCheckedRadioButtonId() == R.id.typeHP) {
            return LeaderboardActivity.SortMode.HIGHEST_PEAK;
        } else if (typesGroup.getCheckedRadioButtonId() == R.id.typeTE) {
            return LeaderboardActivity.SortMode.TOTAL_ELEVATION;
        }
        return LeaderboardActivity.SortMode.HIGHEST_PEAK;
    }


}

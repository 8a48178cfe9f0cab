/*
 * Shows one record as a row: a title built from the record's peak names, an icon on a coloured
 * background, and a description holding the record's date range. setRecord fills every part from
 * the record and copies its type and id into public fields, so code holding the view can tell
 * which record it shows. The icon and background depend on the record type and on whether the view
 * is selected when setRecord runs.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.RecordRowSimpleBinding;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Record.RecordType;
import eu.branevex.peakfinder.session.DisplayUtils;

public class RecordView extends FrameLayout {

    private RecordRowSimpleBinding binding;

    /**
     * Both are copied from the record by setRecord; before that they stay null and 0.
     */
    public RecordType type = null;
    public int index = 0;

    public RecordView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        binding = RecordRowSimpleBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());
    }

    /**
     * mutate() gives this drawable its own state, so tinting it white does not change other users
     * of the same resource.
     */
    private Drawable getSelectedDrawable() {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.selected_ico_inverted, null).mutate();
        drawable.setTint(Color.WHITE);
        return drawable;
    }

    /**
     * setRecord also writes the description, so text set here is overwritten by a later setRecord
     * call.
     */
    public void setDescription(String text) {
        binding.description.setText(text);
    }

    public void setRecord(Record record) {
        type = record.getType();
        index = record.id;
        binding.title.setText(record.getPeakNamesText(getContext()));

        if (MainActivity.isDarkMode(getContext())) {
            binding.icon.setColorFilter(getResources().getColor(R.color.blackLt));
        } else {
            binding.icon.setColorFilter(getResources().getColor(R.color.white));
        }

        if (record.getType() == RecordType.ASCENT) {
            // An ascent without peaks always gets accent height 0. Otherwise the highest summited
            // peak gives the color, summited when any summit date is set.
            binding.iconCont.setBackgroundColor(
                    record.getPeakIds().size() == 0 ?
                            MainActivity.pickAccentColor(getContext(), false, 0) :
                            MainActivity.pickAccentColor(getContext(), !record.hasNoSummitDates(), record.getMaxElevation()));
            // Selection is read only here, so a change of selection shows up only after setRecord
            // runs again.
            if (!this.isSelected()) {
                // No peaks gives the plain peak icon; one peak gives the summited icon when any
                // summit date is set; two or more peaks always give the multi-ascent icon.
                if (record.getPeakIds().size() == 0)
                    binding.icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.peak_ico, null));
                else if (record.getPeakIds().size() == 1) {
                    if (!record.hasNoSummitDates())
                        binding.icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.peak_ico_summited, null));
                    else
                        binding.icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.peak_ico, null));
                } else
                    binding.icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.multi_ascent_ico, null));
            } else
                binding.icon.setImageDrawable(getSelectedDrawable());
        } else if (record.getType() == RecordType.TREK) {
            binding.iconCont.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            if (!this.isSelected())
                binding.icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.trek_shoe_ico, null));
            else
                binding.icon.setImageDrawable(getSelectedDrawable());
        } else if (record.getType() == RecordType.ASCENT_PLAN || record.getType() == RecordType.TREK_PLAN) {
            // Both plan types share one icon; a type that matches none of the branches leaves the
            // icon and background from any earlier setRecord call.
            binding.iconCont.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            if (!this.isSelected())
                binding.icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.plan_ico, null));
            else
                binding.icon.setImageDrawable(getSelectedDrawable());
        }
        // The begin and end dates are formatted with the two shared formats from MainActivity.
        String duration = DisplayUtils.DurationFormatter
                .formatRange(record.getDateBegin(), record.getDateEnd(), MainActivity.dateFormat, MainActivity.dayMonthFormat);
        binding.description.setText(duration);
    }
}

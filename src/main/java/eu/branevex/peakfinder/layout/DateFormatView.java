/*
 * Edits a date format through three controls: a spinner for the date order, a spinner for the
 * separator and a two-digit checkbox. getDateFormat reads all three into a new DateFormatSettings,
 * and setDateFormat pushes a settings object back into them. The order spinner is filled from
 * DateOrder.values(), so its positions double as enum ordinals in both directions.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.DateFormatPickerBinding;
import eu.branevex.peakfinder.model.DateFormatSettings;

import java.util.Objects;

public class DateFormatView extends FrameLayout {
    private DateFormatPickerBinding binding;

    public DateFormatView(Context context) {
        super(context);
        initViews();
    }


    private void initViews() {
        binding = DateFormatPickerBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());

        // The adapter's positions equal the enum ordinals, which getType and setType(DateOrder)
        // rely on; reordering this array would break both.
        DateFormatSettings.DateOrder[] types = DateFormatSettings.DateOrder.values();
        String[] typeValues = new String[types.length];
        for (int i = 0; i < types.length; i++)
            typeValues[i] = types[i].getDisplayName(getContext());
        binding.type.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item, typeValues));

        // The only separators offered; setSeparator can select only one of these.
        String[] separatorValues = {".", "-", "/"};
        binding.separator.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item, separatorValues));
    }


    public boolean isTwoDigits() {
        return binding.twoDigits.isChecked();
    }

    public DateFormatSettings getDateFormat() {
        DateFormatSettings dateFormat = new DateFormatSettings();
        dateFormat.setDateOrder(getType());
        dateFormat.setSeparator(getSeparator());
        dateFormat.setPadded(isTwoDigits());
        return dateFormat;
    }

    public String getSeparator() {
        return (String) binding.separator.getSelectedItem();
    }

    public DateFormatSettings.DateOrder getType() {
        // Converts the selected position back to an enum through its ordinal.
        return DateFormatSettings.DateOrder.fromOrdinal(binding.type.getSelectedItemPosition());
    }

    public void setDateFormat(DateFormatSettings dateFormat) {
        setType(dateFormat.getDateOrder());
        setSeparator(dateFormat.getSeparator());
        setTwoDigits(dateFormat.isPadded());
    }

    public void setSeparator(String separator) {
        // Matching trims and lower-cases both sides; with no match the current selection stays,
        // and a null argument throws on trim.
        for (int i = 0; i < binding.separator.getAdapter().getCount(); i++) {
            Object value = binding.separator.getAdapter().getItem(i);
            if (value instanceof String && Objects.equals(((String) value).trim().toLowerCase(), separator.trim().toLowerCase())) {
                binding.separator.setSelection(i);
                break;
            }
        }
    }

    public void setTwoDigits(boolean twoDigits) {
        binding.twoDigits.setChecked(twoDigits);
    }

    public void setType(DateFormatSettings.DateOrder type) {
        binding.type.setSelection(type.ordinal());
    }

    /**
     * Matches against the localized display names shown in the spinner, not the enum constant
     * names.
     */
    public void setType(String type) {
        for (int i = 0; i < binding.type.getAdapter().getCount(); i++) {
            Object value = binding.type.getAdapter().getItem(i);
            if (value instanceof String && Objects.equals(((String) value).trim().toLowerCase(), type.trim().toLowerCase())) {
                binding.type.setSelection(i);
                break;
            }
        }
    }
}

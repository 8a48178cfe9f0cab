/*
 * Lets the user pick a year, a month and an optional day with three NumberPickers and reports the
 * choice as plain numbers. The year and month pickers hold zero-based indexes into their label
 * arrays, and getYear and getMonth turn those back into a calendar year and a 1-based month. The
 * day picker holds the day itself, and its range is rebuilt by onValueChange whenever the year or
 * month changes. A checkbox hides the day picker, and while it is checked getDay returns 0;
 * setDate reads a day of 0 the same way and sets the checkbox.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import eu.branevex.peakfinder.binding.UserBirthDatePickerBinding;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class DatePickerView extends FrameLayout implements NumberPicker.OnValueChangeListener {

    private UserBirthDatePickerBinding binding;

    /**
     * First offered year and the value of year index 0, set to 120 years before the current year;
     * the 120 labels run from minYear to the year before the current one.
     */
    private int minYear;

    public DatePickerView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        binding = UserBirthDatePickerBinding.inflate(LayoutInflater.from(getContext()));
        super.addView((binding.getRoot()));

        // The same calendar is reused for the month names and the first day range, and its MONTH
        // field is changed by the loop below.
        Calendar calendar = Calendar.getInstance();
        this.minYear = calendar.get(Calendar.YEAR) - 120;

        String[] years = new String[120];
        for (int i = 0; i < 120; i++) {
            years[i] = String.valueOf(minYear + i);
        }

        binding.year.setMinValue(0);
        binding.year.setMaxValue(years.length - 1);
        binding.year.setDisplayedValues(years);

        // "MMM" gives the short month name in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        String[] monthNames = new String[12];
        for (int i = 0; i < monthNames.length; i++) {
            calendar.set(Calendar.MONTH, i);
            monthNames[i] = sdf.format(calendar.getTime());
        }
        binding.month.setMinValue(0);
        binding.month.setMaxValue(monthNames.length - 1);
        binding.month.setDisplayedValues(monthNames);

        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String[] dayNames = new String[maxDay];
        for (int i = 0; i < maxDay; i++) {
            dayNames[i] = String.valueOf(i + 1);
        }
        // Unlike year and month, the day picker's value is the day number itself (1..maxDay), so
        // no offset is applied when reading it.
        binding.day.setMinValue(1);
        binding.day.setMaxValue(dayNames.length);
        binding.day.setDisplayedValues(dayNames);

        // Only year and month are listened to, because only they change how many days the day
        // picker must offer.
        binding.year.setOnValueChangedListener(this);
        binding.month.setOnValueChangedListener(this);

        // The default year is the 25th label below the last one: with maxValue 119 that is index
        // 94, minYear + 94.
        binding.year.setValue(binding.year.getMaxValue() - 25);
        binding.month.setValue(calendar.get(Calendar.MONTH));
        binding.day.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        // Hiding the day picker is all the checkbox does here; getDay checks the box itself to
        // report 0.
        binding.dontProvideFullDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                binding.day.setVisibility(checked ? GONE : VISIBLE);
            }
        });
    }

    /**
     * Takes a 1-based month and a day where 0 means no full date. A year outside
     * minYear..minYear+119 falls back to the default year (minYear + 94), and a month outside
     * 1..12 falls back to the current month.
     */
    public void setDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        if (year < minYear)
            year = binding.year.getMaxValue() + minYear - 25;
        if (year > (binding.year.getMaxValue() + minYear))
            year = binding.year.getMaxValue() + minYear - 25;
        if (month < 1)
            month = calendar.get(Calendar.MONTH) + 1;
        if (month > 12)
            month = calendar.get(Calendar.MONTH) + 1;

        // Converts back to picker indexes: year minYear + 30 becomes index 30, month 3 becomes
        // index 2.
        binding.year.setValue(year - minYear);
        binding.month.setValue(month - 1);
        // NumberPicker.setValue does not notify its listener, so the day range is rebuilt by hand
        // here before the day is set against it.
        onValueChange(binding.month, month - 1, month - 1);

        // A negative day is treated as "no full date"; a day above the rebuilt maximum is replaced
        // with today's day of month.
        if (day < 0)
            day = 0;
        if (day > binding.day.getMaxValue())
            day = calendar.get(Calendar.DAY_OF_MONTH);

        // The isChecked guards call setChecked only when the state actually changes, and the day
        // value is left alone when no full date is given.
        if (day == 0) {
            if (!binding.dontProvideFullDate.isChecked())
                binding.dontProvideFullDate.setChecked(true);
        } else {
            if (binding.dontProvideFullDate.isChecked())
                binding.dontProvideFullDate.setChecked(false);
            binding.day.setValue(day);
        }
    }

    public UserBirthDatePickerBinding getBinding() {
        return binding;
    }

    /**
     * Returns 0 while the checkbox is checked, whatever the hidden day picker still holds.
     */
    public int getDay() {
        return binding.dontProvideFullDate.isChecked() ? 0 : binding.day.getValue();
    }

    public int getMonth() {
        return binding.month.getValue() + 1;
    }

    public int getYear() {
        return minYear + binding.year.getValue();
    }

    /**
     * Rebuilds the day labels for the selected year and month, for example February in a leap year
     * gives maxDay 29 and labels "1".."29". The day's current value is kept unless it is above the
     * new maximum.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i2) {
        if (Objects.equals(numberPicker, binding.year) || Objects.equals(numberPicker, binding.month)) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, this.getYear());
            calendar.set(Calendar.MONTH, this.getMonth() - 1);
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            String[] dayNames = new String[maxDay];
            for (int j = 0; j < maxDay; j++) {
                dayNames[j] = String.valueOf(j + 1);
            }
            // The old labels are cleared first so the range change never reads past them;
            // setMaxValue pulls a current day above the new maximum down to it before the new
            // labels are applied.
            this.binding.day.setDisplayedValues(null);
            this.binding.day.setMaxValue(dayNames.length);
            this.binding.day.setDisplayedValues(dayNames);
        }
    }
}

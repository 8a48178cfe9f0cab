/*
 * Binds the birth date picker layout under a LinearLayout root: day, month and year NumberPickers
 * plus a dontProvideFullDate CheckBox. Inflation goes through bind, which fetches the four
 * children by id. It either returns a holder with all four or throws, naming the first id not
 * found.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import eu.branevex.peakfinder.R;

public final class UserBirthDatePickerBinding {
    private final LinearLayout root;

    /**
     * This class sets no minimum, maximum or value on the pickers; they keep whatever the layout
     * gives them.
     */
    public final NumberPicker day;

    public final CheckBox dontProvideFullDate;

    public final NumberPicker month;

    public final NumberPicker year;

    private UserBirthDatePickerBinding(LinearLayout root, NumberPicker day,
            CheckBox dontProvideFullDate, NumberPicker month, NumberPicker year) {
        this.root = root;
        this.day = day;
        this.dontProvideFullDate = dontProvideFullDate;
        this.month = month;
        this.year = year;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static UserBirthDatePickerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static UserBirthDatePickerBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The view is inflated detached and joined to the parent only through addView. That call
        // needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.user_birth_date_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static UserBirthDatePickerBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // The lookup order is day, dontProvideFullDate, month, year. With month and year both
        // missing, the message names month.
        missingId: {
            id = R.id.day;
            NumberPicker day = (NumberPicker) rootView.findViewById(id);
            if (day == null) {
                break missingId;
            }

            id = R.id.dontProvideFullDate;
            CheckBox dontProvideFullDate = (CheckBox) rootView.findViewById(id);
            if (dontProvideFullDate == null) {
                break missingId;
            }

            id = R.id.month;
            NumberPicker month = (NumberPicker) rootView.findViewById(id);
            if (month == null) {
                break missingId;
            }

            id = R.id.year;
            NumberPicker year = (NumberPicker) rootView.findViewById(id);
            if (year == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so a view with another root type throws
            // ClassCastException here.
            return new UserBirthDatePickerBinding((LinearLayout) rootView, day, dontProvideFullDate,
                    month, year);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

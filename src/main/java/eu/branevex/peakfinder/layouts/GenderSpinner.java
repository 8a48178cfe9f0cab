/*
 * Spinner whose entries are fixed at construction to three UserProfile.Gender values, not
 * specified, male and female in that order, shown through an inner adapter that labels each with
 * its displayName. Replacing the adapter from outside is refused, so getAdapter can cast to
 * GenderAdapter. Callers read the choice with getSelectedGender and preselect one by enum or by
 * string, and both setters match on the code field.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GenderSpinner extends androidx.appcompat.widget.AppCompatSpinner {

    public GenderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateGenders();
    }

    private void populateGenders() {
        List<UserProfile.Gender> genders = new ArrayList<>();
        genders.add(UserProfile.Gender.NOT_SPECIFIED);
        genders.add(UserProfile.Gender.MALE);
        genders.add(UserProfile.Gender.FEMALE);
        // Goes through super.setAdapter because this class's own override only logs and discards
        // the adapter.
        super.setAdapter(new GenderAdapter(getContext(), 0, genders));
    }

    @Override
    public GenderAdapter getAdapter() {
        // The cast holds because GenderAdapter is the only adapter this class installs.
        return (GenderAdapter) super.getAdapter();
    }

    public UserProfile.Gender getSelectedGender() {
        // Maps the selected position back to the enum using the adapter's list order.
        return getAdapter().getItem(getSelectedItemPosition());
    }

    /**
     * Setting a custom adapter not allowed
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Logs and drops the adapter, leaving the gender list in place.
        Log.w(getClass().getSimpleName(), "Not supported");
    }

    private class GenderAdapter extends ArrayAdapter<UserProfile.Gender> {
        public GenderAdapter(Context context, int resource, List<UserProfile.Gender> items) {
            // Resource 0 is passed because both view methods inflate spinner_item themselves; that
            // layout's root must be a TextView for their casts.
            super(context, resource, items);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            UserProfile.Gender item = getItem(position);
            if (convertView == null) {
                // A recycled view is reused as is and only its text is replaced.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView;
            if (item != null) {
                textView.setText(item.displayName(getContext()));
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserProfile.Gender item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView;
            if (item != null) {
                textView.setText(item.displayName(getContext()));
            }
            return convertView;
        }
    }

    public void setGender(UserProfile.Gender gender) {
        // Selects the first entry whose code equals the given gender's code; with no match the
        // selection stays unchanged. gender must not be null, since its code is read.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            UserProfile.Gender current = getAdapter().getItem(i);
            if (current == null) {
                continue;
            }
            if (Objects.equals(gender.code, current.code)) {
                setSelection(i);
                break;
            }
        }
    }

    public void setGender(String gender) {
        for (int i = 0; i < getAdapter().getCount(); i++) {
            UserProfile.Gender current = getAdapter().getItem(i);
            if (current == null) {
                continue;
            }
            // The input is upper-cased and trimmed before comparison, so " male " is compared as
            // "MALE"; as in the enum overload, only the first match is selected.
            if (Objects.equals(gender.toUpperCase().trim(), current.code)) {
                setSelection(i);
                break;
            }
        }
    }
}

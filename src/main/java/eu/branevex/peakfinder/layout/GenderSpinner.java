package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Gender;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A spinner offering an empty choice followed by MALE and FEMALE. Its adapter cannot be replaced
 * from outside.
 */
public class GenderSpinner extends AppCompatSpinner {

    private GenderAdapter genderAdapter;

    public GenderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    // Initialise the adapter of the spinner for later use
    private void initAdapter() {
        List<Gender> genders = new ArrayList<>();
        // The null entry is the empty item. It shows blank text, and getSelectedGender returns
        // null for it.
        genders.add(null);
        genders.add(Gender.MALE);
        genders.add(Gender.FEMALE);
        // Resource 0 is passed because getView and getDropDownView inflate R.layout.spinner_item
        // themselves.
        genderAdapter = new GenderAdapter(getContext(), 0, genders);
        // Uses super because this class's setAdapter ignores every call.
        super.setAdapter(genderAdapter);
    }

    // Make sure the method is not used
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Ignored; the adapter is set internally
    }

    @Override
    public GenderAdapter getAdapter() {
        // The cast holds because the only adapter ever set is the one from initAdapter.
        return (GenderAdapter) super.getAdapter();
    }

    /**
     * Retrieve the gender currently selected in the spinner
     *
     * @return The selected gender, or null if the empty item is selected
     */
    public Gender getSelectedGender() {
        int position = getSelectedItemPosition();
        return genderAdapter.getItem(position);
    }

    // Interact with the spinner by setting options in it

    /**
     * Set selection in spinner a specific gender
     *
     * @param gender The gender to set selection to
     */
    public void setGender(Gender gender) {
        // Objects.equals lets null select the empty first item. A value not in the list leaves the
        // selection unchanged.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (Objects.equals(gender, getAdapter().getItem(i))) {
                setSelection(i);
                break;
            }
        }
    }

    /**
     * Set selection in spinner to the first item whose code equals the given value
     *
     * @param gender The gender code to select, e.g. "M"
     */
    public void setGender(String gender) {
        for (int i = 0; i < getAdapter().getCount(); i++) {
            Gender item = getAdapter().getItem(i);
            if (Objects.equals(gender, item == null ? null : item.code)) {
                setSelection(i);
                break;
            }
        }
    }

    // Custom inner adapter to handle the translation from enum to string

    private class GenderAdapter extends ArrayAdapter<Gender> {
        public GenderAdapter(@NonNull Context context,
                             int resource,
                             @NonNull List<Gender> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Gender gender = getItem(position);
            View view = convertView;
            // Recycled views are reused as they are. The root of spinner_item must be a TextView
            // for the cast below.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_item, parent, false);
            }
            TextView textView = (TextView) view;
            textView.setText(gender != null ? gender.getLabel(getContext()) : "");
            return view;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Gender gender = getItem(position);
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_item, parent, false);
            }
            TextView textView = (TextView) view;
            textView.setText(gender != null ? gender.getLabel(getContext()) : "");
            return view;
        }
    }
}

/*
 * Lets the user pick a record type from a list whose order and content come from a comma-separated
 * layout attribute, defaulting to ASCENT then TREK. The list is handed to a RecordTypeAdapter that
 * shows each type's label in both the closed view and the drop-down. The general setAdapter only
 * logs a warning, so lists reach the spinner through the list-based overload or internal setup,
 * and selection is read and written by RecordType value.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Record.RecordType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordTypeSpinner extends AppCompatSpinner {

    private static class RecordTypeAdapter extends ArrayAdapter<RecordType> {

        public RecordTypeAdapter(Context context, int resource, List<RecordType> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            RecordType item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_item, parent, false);
            }

            // The spinner_item layout's root must be a TextView for this cast.
            final TextView textView = (TextView) convertView;

            if (item != null) {
                textView.setText(item.getLabel(getContext()));
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordType item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_item, parent, false);
            }

            final TextView textView = (TextView) convertView;

            if (item != null) {
                textView.setText(item.getLabel(getContext()));
            }
            return convertView;
        }
    }

    private ArrayList<RecordType> recordTypes = new ArrayList<>(Arrays.asList(
            RecordType.ASCENT, RecordType.TREK));

    public RecordTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.RecordTypeSpinner);

        final String order = styledAttributes.getString(0);

        styledAttributes.recycle();

        // Each piece is passed to fromString as split, without trimming, and a type already in the
        // list is skipped, so "TREK,ASCENT,TREK" yields TREK then ASCENT.
        if (order != null) {
            String[] strings = order.split(",");

            recordTypes.clear();
            for (String string : strings) {
                RecordType type = RecordType.fromString(string);
                if (!recordTypes.contains(type)){
                    recordTypes.add(type);
                }
            }
            // An attribute that yields no types falls back to the default pair.
            if (recordTypes.size() == 0) {
                recordTypes.add(Record.RecordType.ASCENT);
                recordTypes.add(Record.RecordType.TREK);
            }

        }

        setupAdapter();
    }

    private void setupAdapter() {
        // Calls the superclass directly because this class's own setAdapter(SpinnerAdapter) only
        // logs.
        super.setAdapter(new RecordTypeAdapter(getContext(), 0, recordTypes));
    }

    @Override
    public RecordTypeAdapter getAdapter() {
        return (RecordTypeAdapter)super.getAdapter();
    }

    /**
     * Returns null when nothing is selected or the item is not a RecordType.
     */
    public RecordType getSelectedRecordType() {

        if (getSelectedItem() instanceof RecordType) {
            return (RecordType) getSelectedItem();
        }
        return null;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        Log.w(this.getClass().getSimpleName(), "Not supported");
    }

    /**
     * Installs the given list directly; the recordTypes field keeps its old contents.
     */
    public void setAdapter(ArrayList<RecordType> items) {
        super.setAdapter(new RecordTypeAdapter(getContext(), 0, items));
    }

    /**
     * Selects the first position holding the given type; an absent type leaves the selection
     * unchanged.
     */
    public void setSelectedRecordType(RecordType type) {
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if ((getItemAtPosition(i) instanceof RecordType) && ((RecordType) getItemAtPosition(i) == type)) {
                setSelection(i);
                break;
            }
        }
    }
}

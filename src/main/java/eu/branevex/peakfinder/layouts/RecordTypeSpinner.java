/*
 * A spinner offering PeakPost.RecordType values, ASCENT and TREK unless a layout attribute lists
 * others. The list is fixed when the view is built and wrapped in a RecordTypeAdapter that shows
 * each type's display name. The generic setAdapter does nothing, so the adapter can be replaced
 * only with another list of record types. getSelectedRecordType and setSelectedRecordType read and
 * set the selection by value.
 */
package eu.branevex.peakfinder.layouts;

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

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.model.PeakPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordTypeSpinner extends androidx.appcompat.widget.AppCompatSpinner {

    private ArrayList<PeakPost.RecordType> recordTypes;

    public RecordTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        recordTypes = new ArrayList<>(Arrays.asList(PeakPost.RecordType.ASCENT,
                PeakPost.RecordType.TREK));

        TypedArray aArr = getContext().obtainStyledAttributes(attrs, StyleAttrs.recordTypeSpinner);
        String types = aArr.getString(0);
        aArr.recycle();

        // comma-separated list of record types to offer
        if (types != null) {
            // Repeated types are kept once, in first-seen order. A value made only of commas, such
            // as ",,", splits into no pieces and leaves the list empty, so the two defaults are
            // restored.
            String[] typeList = types.split(",");
            recordTypes.clear();
            for (String type : typeList) {
                PeakPost.RecordType recordType = PeakPost.RecordType.fromString(type);
                if (!recordTypes.contains(recordType)) {
                    recordTypes.add(recordType);
                }
            }
            if(recordTypes.size() == 0 ){
                recordTypes.add(PeakPost.RecordType.ASCENT);
                recordTypes.add(PeakPost.RecordType.TREK);
            }
        }
        initAdapter();
    }

    private void initAdapter() {
        // Calls super directly because this class's own setAdapter(SpinnerAdapter) ignores its
        // argument.
        super.setAdapter(new RecordTypeAdapter(getContext(), 0, recordTypes));
    }

    @Override
    public RecordTypeAdapter getAdapter() {
        return (RecordTypeAdapter) super.getAdapter();
    }

    /**
     * Returns null when nothing is selected, because getSelectedItem then gives null, which fails
     * the instanceof test.
     */
    public PeakPost.RecordType getSelectedRecordType() {
        if (getSelectedItem() instanceof PeakPost.RecordType) {
            return (PeakPost.RecordType) getSelectedItem();
        } else {
            return null;
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        Log.w(getClass().getSimpleName(), "Not supported");
    }

    /**
     * Replaces the offered types with the given list; if the list is not empty, the spinner then
     * selects its first entry.
     */
    public void setAdapter(ArrayList<PeakPost.RecordType> recordTypes) {
        super.setAdapter(new RecordTypeAdapter(getContext(), 0, recordTypes));
    }

    /**
     * Compares by identity and selects the first matching position; a type that is not offered
     * leaves the selection unchanged.
     */
    public void setSelectedRecordType(PeakPost.RecordType recordType){
        for(int i=0; i<getAdapter().getCount(); i++){
            if(getItemAtPosition(i) instanceof PeakPost.RecordType){
                if((PeakPost.RecordType)getItemAtPosition(i) == recordType){
                    setSelection(i);
                    break;
                }
            }
        }
    }

    private static class RecordTypeAdapter extends ArrayAdapter<PeakPost.RecordType> {
        public RecordTypeAdapter(Context context, int resId, List<PeakPost.RecordType> objects) {
            super(context, resId, objects);
        }

        /**
         * The root of the spinner_item layout is cast to TextView, so that layout must be a bare
         * TextView. The resource id 0 from the constructor goes unused because both view methods
         * inflate the layout themselves.
         */
        @Override
        public View getDropDownView(int position, View tview, ViewGroup parent) {
            PeakPost.RecordType item = getItem(position);
            View view = tview;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_item, parent, false);
            }

            TextView tv = (TextView) view;

            if (item != null) {
                tv.setText(item.getDisplayName(getContext()));
            }

            return view;
        }

        @Override
        public View getView(int position, View tview, ViewGroup parent) {
            PeakPost.RecordType item = getItem(position);
            View view = tview;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_item, parent, false);

            }

            TextView tv = (TextView) view;
            if (item != null) {
                tv.setText(item.getDisplayName(getContext()));
            }
            return view;
        }
    }
}

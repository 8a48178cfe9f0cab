/*
 * A spinner filled at construction with three fixed label choices for how peak names are
 * displayed, through an ArrayAdapter using the app's spinner_item layout.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.R;

import java.util.ArrayList;

public class PeakNameDisplayTypeSpinner extends AppCompatSpinner {

    public PeakNameDisplayTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        populate();
    }

    /**
     * The order of adding sets the item positions 0, 1 and 2 that the selection calls report.
     */
    private void          populate() {
        ArrayList<String> vals = new ArrayList<>();
        vals.add(getResources().getString(R.string.Name_only));
        vals.add(getResources().getString(R.string.Name_with_elevation));
        vals.add(getResources().getString(R.string.Name_with_distance));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, vals);
        setAdapter(adapter);
    }

}

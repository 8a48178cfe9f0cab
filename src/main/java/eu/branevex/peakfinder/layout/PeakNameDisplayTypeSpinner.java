/*
 * Spinner that fills itself at construction with three choices read from string resources (name
 * only, name with elevation, name with distance), each shown with the spinner_item layout.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.R;

import java.util.ArrayList;

public class PeakNameDisplayTypeSpinner extends AppCompatSpinner {
    public PeakNameDisplayTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateItems();
    }

    /**
     * Selected positions 0, 1 and 2 follow this add order, so any code reading the position
     * depends on it.
     */
    private void populateItems() {
        ArrayList<String> items = new ArrayList<>();

        items.add(getResources().getString(R.string.Name_only));
        items.add(getResources().getString(R.string.Name_with_elevation));
        items.add(getResources().getString(R.string.Name_with_distance));

        ArrayAdapter<String> Adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, items);
        setAdapter(Adapter);
    }
}

/*
 * Offers five map display types in a spinner and, once a GoogleMap is attached with setMap,
 * switches the map to the chosen position. It starts on Terrain, and setMap does not apply the
 * current selection, so the map type changes only on later selection events.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.gms.maps.GoogleMap;

import eu.branevex.peakfinder.R;

import java.util.ArrayList;
import java.util.List;

public class MapTypeSpinner extends AppCompatSpinner {

    private GoogleMap map;

    public MapTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateItems();
    }

    private void populateItems() {
        final List<String> spinnerArray = new ArrayList<>();
        // Order matters: GoogleMap defines MAP_TYPE_NONE through MAP_TYPE_HYBRID as 0 to 4, in
        // this same order.
        spinnerArray.add(getResources().getString(R.string.None));
        spinnerArray.add(getResources().getString(R.string.Normal));
        spinnerArray.add(getResources().getString(R.string.Satellite));
        spinnerArray.add(getResources().getString(R.string.Terrain));
        spinnerArray.add(getResources().getString(R.string.Hybrid));


        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, spinnerArray);
        setAdapter(adapter);

        // Terrain
        setSelection(3);

        // Item positions match the map type constants
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made before setMap are ignored, not queued.
                if (map != null){
                    map.setMapType(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }
}

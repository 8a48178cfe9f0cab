/*
 * Fills a spinner with five map-type labels and applies the selected one to an attached GoogleMap.
 * The selected index is passed straight to setMapType.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.gms.maps.GoogleMap;

import eu.branevex.peakfinder.R;

import java.util.ArrayList;

public class MapTypeSpinner extends AppCompatSpinner {

	private GoogleMap map;
	
	public MapTypeSpinner(Context context, AttributeSet attributeset) {
	    super(context, attributeset);
	    setupItems();
	}
	
	private void setupItems() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.None));
		list.add(getResources().getString(R.string.Normal));
		list.add(getResources().getString(R.string.Satellite));
		list.add(getResources().getString(R.string.Terrain));
		list.add(getResources().getString(R.string.Hybrid));
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (getContext(), R.layout.spinner_item, list);
		setAdapter(adapter);
		// Starts on index 3, the fourth label.
		setSelection(3);
		setOnItemSelectedListener(new OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	if (map != null) {
	        		// The list order must match GoogleMap's map type constants, which run from
	        		// none = 0 to hybrid = 4, because the position is used as the type. With no
	        		// map set, selections are ignored.
	        		map.setMapType(pos);
	        	}
	        }
	        
	        public void onNothingSelected(AdapterView<?> parent) {
	      	  
	        }

	    });
	}

	public GoogleMap getMap() {
		return map;
	}

	public void setMap(GoogleMap map) {
		// Only stores the map. The current selection is applied at the next selection event, not
		// here.
		this.map = map;
	}
}

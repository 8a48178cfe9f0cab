/*
 * Spinner whose items are fixed at construction to every value of MainActivity.ActivityFeedType. A
 * private adapter renders each value's localized title in the spinner_item layout. Callers set and
 * read the selection by enum value rather than by position. Outside calls to setAdapter only log a
 * warning, so the adapter installed here stays in place.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

public class ActivityFeedTypeSpinner extends AppCompatSpinner {
	public ActivityFeedTypeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Setup the adapter
		this.setupAdapter();
	}
	
	private void setupAdapter() {
		// Resource id 0 is passed because getView and getDropDownView inflate spinner_item
		// themselves and never use the ArrayAdapter's own layout.
		super.setAdapter(new FeedTypeAdapter(this.getContext(), 0, MainActivity.ActivityFeedType.values()));
	}
	
	
	@Override
	public FeedTypeAdapter getAdapter() {
		// The cast holds because setupAdapter installs the only adapter, and the public setAdapter
		// does not replace it.
		return (FeedTypeAdapter)super.getAdapter();
	}
	
	public MainActivity.ActivityFeedType getSelectedActivityFeedType() {
		if(this.getSelectedItem() instanceof MainActivity.ActivityFeedType) {
			return (MainActivity.ActivityFeedType)this.getSelectedItem();
		}
		
		// The result is null when there is no selection, since instanceof is false for null.
		return null;
	}
	
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		Log.w(this.getClass().getSimpleName(), "Not supported");
	}
	
	public void setSelectedActivityFeedType(MainActivity.ActivityFeedType type) {
		for(int index = 0; index < this.getAdapter().getCount(); index++) {
			if(this.getItemAtPosition(index) instanceof MainActivity.ActivityFeedType) {
				MainActivity.ActivityFeedType feedType = (MainActivity.ActivityFeedType)this.getItemAtPosition(index);
				// Enum constants can be compared by identity. If no item matches, including a null
				// type, the current selection is left unchanged.
				if(feedType == type) {
					this.setSelection(index);
					break;
				}
			}
		}
	}
	
	
	private class FeedTypeAdapter extends ArrayAdapter<MainActivity.ActivityFeedType> {
		public FeedTypeAdapter(Context context, int resourceId, MainActivity.ActivityFeedType[] values) {
			super(context, resourceId, values);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final MainActivity.ActivityFeedType item = this.getItem(position);
	        
	        TextView view;
	        // The recycled row is reused when given. If the item is null, the row keeps whatever
	        // text it already had.
	        if(convertView == null)
	        	view = (TextView)LayoutInflater.from(this.getContext()).inflate(R.layout.spinner_item, parent, false);
	        else
	            view = (TextView)convertView;
	        
	        // Set text
	        if(item != null)
	        	view.setText(item.getTitle(this.getContext()));
	        
	        // Return
	        return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MainActivity.ActivityFeedType item = this.getItem(position);
	        
	        TextView view;
	        if(convertView == null)
	        	view = (TextView)LayoutInflater.from(this.getContext()).inflate(R.layout.spinner_item, parent, false);
	        else
	            view = (TextView)convertView;
	        
	        // Set text
	        if(item != null)
	        	view.setText(item.getTitle(this.getContext()));
	        
	        // Return
	        return view;
		}
	}
}

package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

/**
 * Shows unit_ft or unit_m from MainActivity.imperialUnits, read once at construction.
 * Later flag changes do not update the text.
 */
public class AdaptiveUnitTextM extends AppCompatTextView {
	public AdaptiveUnitTextM(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Update unit text
		this.updateText();
	}
	
	private void updateText() {
		if(MainActivity.imperialUnits) {
			this.setText(this.getResources().getString(R.string.unit_ft));
		} else {
			this.setText(this.getResources().getString(R.string.unit_m));
		}
	}
}

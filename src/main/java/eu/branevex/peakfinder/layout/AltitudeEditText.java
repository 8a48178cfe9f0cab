package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.session.ElevationFormatter;

/**
 * Numeric field that clamps its text once typing pauses or focus is lost. The range is 0..29029
 * with imperialUnits set, else 0..8848.
 */
public class AltitudeEditText extends AppCompatEditText {
	private Handler handler = null;
	
	/**
	 * Empty, unparsable or negative text becomes "0".
	 */
	private Runnable clampRunnable = new Runnable() {
        public void run() {
			if(AltitudeEditText.this.getText() == null)
				return;
        	
        	// Check conditions
        	boolean currentMeasurementUnits = MainActivity.imperialUnits;
        	String currentString = AltitudeEditText.this.getText().toString();
        	// Check if the trimmed length is zero
			if(currentString.trim().length() != 0) {
        		try {
        			// Get current value
        			double currentValue = Double.parseDouble(currentString.trim());
        			// Check if lower than
    				if(currentValue < 0) {
    					AltitudeEditText.this.setText("0");
    					return;
    				}
        				
        			// Each setText here fires afterTextChanged and reschedules this runnable. The
        			// rerun ends because the text then equals String.valueOf. Example: "12"
        			// becomes "12.0", and "12.0" is then left alone.
        			if(currentMeasurementUnits && currentValue > 29029)
        				AltitudeEditText.this.setText(String.valueOf(29029));
        			else if(!currentMeasurementUnits && currentValue > 8848)
        				AltitudeEditText.this.setText(String.valueOf(8848));
        			else {
        				// Check if they are the same
        				if(!String.valueOf(currentValue).equals(currentString.trim()))
	        				AltitudeEditText.this.setText(String.valueOf(currentValue));
        			}
        				
        			// Already returned
        			return;
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
        	}

        	// Empty or invalid value, set to 0
			AltitudeEditText.this.setText("0");
        }
    };
	
	public AltitudeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Initialize
		this.initialize();
	}

	
	private void initialize() {
		// Initialize handler
		this.handler = new Handler();
		// Setup
		this.setInputType(InputType.TYPE_CLASS_NUMBER);
		this.setSelectAllOnFocus(true);

		// Hint (initial value)
		this.setHint("4300");
		
		// Clamp the value once the user has stopped typing
		this.addTextChangedListener(new TextWatcher() {
			// Each edit cancels the pending clamp and schedules a fresh one 2200 ms out, so the
			// clamp runs only after a pause.
			@Override
			public void afterTextChanged(Editable s) {
				// Cancel the pending clamp
		        handler.removeCallbacks(clampRunnable);
		        // Schedule a new clamp after a timeout
	            handler.postDelayed(clampRunnable, 2200);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * Result is metric. The text is converted from imperial first when imperialUnits is
	 * set.
	 */
	public double getValue() {
		// Check if text not null
		if(this.getText() == null)
			return 0;
		
		// Stays 0 when parsing fails, so unparsable text reads as 0.
		double returnValue = 0;
		try {
			// Get current value
			returnValue = Double.parseDouble(this.getText().toString());
			// Check if requires conversion
			if(MainActivity.imperialUnits)
				returnValue = ElevationFormatter.fromFeet(returnValue).getMeters();
			
			// return converted value
			return returnValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Return raw
		return returnValue;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Losing focus clamps at once instead of waiting for the delay.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// Check if focus lost
		if(!focused)
			handler.post(clampRunnable);
	}
	
	public void setValue(double value) {
		this.setText(String.valueOf(new ElevationFormatter(value).getRoundedValue(this.getContext())));
	}
}

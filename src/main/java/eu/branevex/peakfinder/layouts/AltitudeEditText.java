/*
 * Numeric field for an altitude that is displayed in feet or meters, following
 * MainActivity.imperialUnits, and reported in meters. A text watcher debounces edits and runs
 * clampRunnable 2.2 s after the last change; losing focus runs it at once. The runnable rewrites
 * the text into a valid range. getValue parses the text and converts it to meters, while setValue
 * formats a meter value through ElevationFormatter.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.utils.ElevationFormatter;

public class AltitudeEditText extends AppCompatEditText {

    private Handler handler;

    /**
     * Blank, negative or unparseable text becomes 0, values above 29029 ft or 8848 m are capped,
     * and anything else is rewritten in Double's string form. Each setText fires the watcher
     * again. Example: 9000 in meters becomes "8848", and 2.2 s later a second pass turns that into
     * "8848.0", which is then stable.
     */
    private Runnable clampRunnable = new Runnable() {

        @Override
        public void run() {

            if(getText() == null) return;

            boolean fti = MainActivity.imperialUnits;

            String s = getText().toString();

            if(s.trim().length() == 0){
                setText("0");
                return;
            }

            try {

                double val = Double.parseDouble(s.trim());

                if(val < 0){
                    setText("0");
                    return;
                }

                if(fti && val > 29029.0){
                    setText(String.valueOf(29029));
                }
                else if(!fti && val > 8848.0){
                    setText(String.valueOf(8848));
                }
                else if(!String.valueOf(val).equals(s.trim())) {
                    setText(String.valueOf(val));
                }

            }
            catch (Exception ex){
                ex.printStackTrace();
                setText("0");
            }

        }

    };

    public AltitudeEditText(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init();
    }

    private void init(){
        handler = new Handler();

        setInputType(InputType.TYPE_CLASS_NUMBER);
        setSelectAllOnFocus(true);

        setHint("4300");

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // making sure user typed last char
                handler.removeCallbacks(clampRunnable);
                // Removing the pending run first means only the last edit within any 2.2 s window
                // triggers a clamp.
                handler.postDelayed(clampRunnable, 2200);
            }
        });
    }

    /**
     * Unparseable text yields 0. With imperial units the value is converted from feet to meters
     * before it is returned.
     */
    public double getValue(){

        // always in meters

        if(getText() == null) return 0;

        double val = 0;

        try {

            val = Double.parseDouble(getText().toString());

            if(MainActivity.imperialUnits){
                // Example: 1000 ft returns 304.8 m.
                val = val * 0.3048;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return val;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if(!focused){
            // On blur the clamp is posted at once instead of waiting out the 2.2 s delay.
            handler.post(clampRunnable);
        }
    }

    // val is always in meters

    public void setValue(double val){
        // This setText also fires the watcher, so a clamp pass follows 2.2 s later on the
        // formatted text.
        setText(String.valueOf(
                new ElevationFormatter(val).format(getContext())
        ));
    }

}

/*
 * Edit field for a longitude that corrects its text toward a number in -180..180 once typing
 * pauses or focus leaves. Each edit reschedules a single clamp runnable on a Handler, so only the
 * last edit in a burst triggers it. The runnable turns blank or unparsable text into 0, clamps
 * out-of-range values and rewrites other numbers in Double's own text form. getValue reads the
 * number with 0 as fallback, and setValue clamps before writing.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LongitudeEditText extends AppCompatEditText {

    private Handler handler;
    private Runnable clampRunnable;

    public LongitudeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clampRunnable = new Runnable() {
            @Override
            public void run() {
                if(getText() == null) return;
                final String text = getText().toString();
                if(text.trim().length() == 0) {
                    setText("0");
                    return;
                }
                try {
                    double v = Double.parseDouble(text.trim());
                    if(v < -180) setText("-180");
                    else if(v > 180) {
                        setText("180");
                    }
                    else {
                        // Each setText here fires afterTextChanged and schedules another run; e.g.
                        // "12" becomes "12.0", and the next run finds the text already in that
                        // form and returns.
                        if(String.valueOf(v).equals(text.trim())) return;
                        setText(String.valueOf(v));
                    }
                } catch(Exception e) {e.printStackTrace(); setText("0");}
            }
        };

        initView();
    }

    private void initView() {
        handler = new Handler();
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setSelectAllOnFocus(true);
        setHint("107.211");
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(clampRunnable);
                // Waits 2.2 seconds after the last edit before correcting.
                handler.postDelayed(clampRunnable, 2200);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    public double getValue() {
        if(getText() == null) return 0d;
        try {
            return Double.parseDouble(getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0d;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus corrects the text on the next loop pass instead of waiting for the delay.
        if(!focused) handler.post(clampRunnable);
    }

    public void setValue(double value) {
        if(value < -180) value = -180;
        if(value > 180) value = 180;
        setText(String.valueOf(value));
    }
}

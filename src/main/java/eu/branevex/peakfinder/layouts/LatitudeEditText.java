/*
 * Keeps a latitude as editable decimal text. Input is limited to signed decimal numbers, and one
 * shared validation task rewrites the text to a value in [-90, 90]. Every text change cancels that
 * task and posts it again on the view's handler 2.2 seconds later, so it runs only after typing
 * pauses. Losing focus posts it at once. getValue parses whatever text is present and gives 0 on
 * failure, while setValue clamps before writing.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class LatitudeEditText extends androidx.appcompat.widget.k {

    /**
     * Created in init, so it is bound to the looper of the thread that built the view. The
     * validation task and all its delayed re-posts run through it.
     */
    private Handler handler;
    // Clamps the entered latitude to [-90, 90] and normalises its text
    private Runnable validateTask = new Runnable() {
        @Override
        public void run() {
            if (getText() == null)
                return;
            String s = getText().toString();
            if (s.trim().length() != 0) {
                try {
                    double lat = Double.parseDouble(s.trim());
                    // Out-of-range values become the nearest bound. In-range text is rewritten
                    // only when it differs from Double's canonical form, e.g. "5" becomes "5.0".
                    // That rewrite fires the watcher again, and the next run finds a match and
                    // stops.
                    if (lat < -90)
                        setText("-90");
                    else if (lat > 90)
                        setText("90");
                    else if (!String.valueOf(lat).equals(s.trim()))
                        setText(String.valueOf(lat));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached for blank text and for text that does not parse, such as "-" or "."; both
            // end up as "0".
            setText("0");
        }
    };

    public LatitudeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        handler = new Handler();

        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        setSelectAllOnFocus(true);
        setHint("45.1524");

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validate once typing has paused
                handler.removeCallbacks(validateTask);
                handler.postDelayed(validateTask, 2200);
            }
        });
    }

    public double getValue() {
        if (getText() == null)
            return 0;
        try {
            // Does not clamp, so text typed within the last 2.2 seconds comes back as is: "120"
            // returns 120.
            return Double.parseDouble(getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            // On blur the check runs at once. A delayed copy still queued from typing runs later
            // and finds the text already normalised.
            handler.post(validateTask);
        }
    }

    public void setValue(double v) {
        // Clamps like the validator, e.g. 95 is written as "90.0". setText still fires the
        // watcher, whose later validation leaves this text unchanged.
        if (v < -90)
            v = -90;
        if (v > 90)
            v = 90;
        setText(String.valueOf(v));
    }
}

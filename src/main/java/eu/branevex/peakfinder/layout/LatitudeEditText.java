/*
 * Edit field for a latitude that corrects its text once typing pauses for 2.2 seconds, or when
 * focus leaves. Blank or unparseable text becomes 0 and values beyond ±90 are clamped. Other
 * numbers are rewritten in Double's own format, so "45" becomes "45.0". setValue clamps the same
 * way, while getValue returns whatever parses, or 0.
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

public class LatitudeEditText extends AppCompatEditText {
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the view.
     */
    private Handler handler;
    private Runnable validateRunnable = new Runnable() {
        @Override
        public void run() {
            if (getText() == null) {
                return;
            }
            String text = getText().toString();
            if (text.trim().length() == 0){
                setText("0");
                return;
            }
            // ensure that latitude is what expected
            try {
                double latitude = Double.parseDouble(text.trim());
                if (latitude < -90) {
                    setText("-90");
                } else if (latitude > 90){
                    setText("90");
                } else if (!String.valueOf(latitude).equals(text.trim())){
                    setText(String.valueOf(latitude));
                }
            } catch (Exception e) {
                e.printStackTrace();
                setText("0");
            }
        }
    };

    public LatitudeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init(){
        handler = new Handler();

        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        setSelectAllOnFocus(true);
        setHint("45.1524");

        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each change restarts the delay, so validation runs only after typing pauses.
                handler.removeCallbacks(validateRunnable);
                handler.postDelayed(validateRunnable, 2200);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * Not clamped: text typed since the last validation is returned as parsed.
     */
    public double getValue(){
        if (getText() == null){
            return 0;
        }
        try {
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
            // Validates at once on leaving the field, without waiting for the delay.
            handler.post(validateRunnable);
        }
    }

    public void setValue(double value){
        if (value < -90){
            value = -90;
        } else if (value > 90){
            value = 90;
        }
        setText(String.valueOf(value));
    }
}

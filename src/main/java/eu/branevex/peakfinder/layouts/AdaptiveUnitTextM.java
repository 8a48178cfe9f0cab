/*
 * Text view that shows the length unit label, feet when MainActivity.imperialUnits is set and
 * meters otherwise. The unit is read only at construction, so a later change of units appears only
 * in newly created views. The editor preview shows the meter label wrapped in asterisks.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

public class AdaptiveUnitTextM extends AppCompatTextView {

    public AdaptiveUnitTextM(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        updateUnitText();
    }

    private void updateUnitText(){

        if(isInEditMode()){
            setText("*"+getResources().getString(R.string.unit_m)+"*");
            return;
        }

        setText(getResources().getString(MainActivity.imperialUnits?R.string.unit_ft:R.string.unit_m));
    }



}

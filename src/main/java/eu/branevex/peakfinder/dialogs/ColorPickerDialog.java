/*
 * Lets the user pick a color through a ColorPickerCircle and two sets of 0 to 255 sliders, RGB and
 * CMYK, kept in step with one another. One shared seek-bar listener recolors the moved bar and
 * refreshes its labels. It then converts that bar's set into the other set through ColorUtils and
 * pushes the result into the circle. Dragging the circle writes all seven bars directly, and the
 * ignoreUpdates flag, raised on press and during construction, keeps those writes from syncing
 * back into the other set or the circle. The spinner only switches which set is visible, and
 * Select hands the circle's color to ColorListener.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.location.ColorUtils;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ColorPickerCircle;
import eu.branevex.peakfinder.layout.SeekBar;

import java.util.ArrayList;

public class ColorPickerDialog extends AlertDialog {

    /**
     * May be null, in which case Select just closes the dialog.
     */
    private ColorListener listener;
    private ColorPickerCircle colorPicker;
    private Spinner modeSpinner;
    private LinearLayout rgbContainer,cmykContainer;
    private SeekBar redSeekBar, greenSeekBar, blueSeekBar,
            cyanSeekBar, magentaSeekBar, yellowSeekBar, blackSeekBar;
    private TextView redValue, greenValue, blueValue,
            cyanValue, magentaValue, yellowValue, blackValue;
    /**
     * Kept in a field because the listener detaches itself from the opposite set of bars and
     * reattaches itself while syncing them.
     */
    private android.widget.SeekBar.OnSeekBarChangeListener seekBarListener;

    private ArrayList<SeekBar> seekBars = new ArrayList<SeekBar>();

    // set while the circle is pressed or being initialised, stops the RGB and CMYK bars from updating each other
    private boolean ignoreUpdates = false;

    public ColorPickerDialog(Context context, int color, ColorListener listener){
        super(context);
        this.listener = listener;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.color_picker_dialog, new FrameLayout(getContext()),false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        setView(view);

        colorPicker = view.findViewById(R.id.colorPickerCircle);
        modeSpinner = view.findViewById(R.id.spinner);
        String[] items = new String[] {
                context.getString(R.string.colormodel_RGB),
                context.getString(R.string.colormodel_CMYK)
        };
        // Item order matters: in onItemSelected below, position 0 is RGB and position 1 is CMYK.
        modeSpinner.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, items));

        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){ // RGB
                    setColorModel(true);
                } else if(position == 1){ // CMYK
                    setColorModel(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        modeSpinner.setOnItemSelectedListener(spinnerListener);

        rgbContainer = view.findViewById(R.id.rgbCont);
        redSeekBar = view.findViewById(R.id.seekBarR);
        greenSeekBar = view.findViewById(R.id.seekBarG);
        blueSeekBar = view.findViewById(R.id.seekBarB);
        redValue = view.findViewById(R.id.valueR);
        greenValue = view.findViewById(R.id.valueG);
        blueValue = view.findViewById(R.id.valueB);

        cmykContainer = view.findViewById(R.id.cmykCont);
        cyanSeekBar = view.findViewById(R.id.seekBarC);
        magentaSeekBar = view.findViewById(R.id.seekBarM);
        yellowSeekBar = view.findViewById(R.id.seekBarY);
        blackSeekBar = view.findViewById(R.id.seekBarK);
        cyanValue = view.findViewById(R.id.valueC);
        magentaValue = view.findViewById(R.id.valueM);
        yellowValue = view.findViewById(R.id.valueY);
        blackValue = view.findViewById(R.id.valueK);

        seekBars.add(redSeekBar);
        seekBars.add(greenSeekBar);
        seekBars.add(blueSeekBar);
        seekBars.add(cyanSeekBar);
        seekBars.add(magentaSeekBar);
        seekBars.add(yellowSeekBar);
        seekBars.add(blackSeekBar);

        // tags 1-3 mark the RGB bars, 4-7 the CMYK bars
        redSeekBar.setMax(255);
        greenSeekBar.setMax(255);
        blueSeekBar.setMax(255);
        redSeekBar.setTag(1);
        greenSeekBar.setTag(2);
        blueSeekBar.setTag(3);
        // The CMYK bars use the same 0 to 255 range; setProgress clamps any converted value
        // outside it.
        cyanSeekBar.setMax(255);
        magentaSeekBar.setMax(255);
        yellowSeekBar.setMax(255);
        blackSeekBar.setMax(255);
        cyanSeekBar.setTag(4);
        magentaSeekBar.setTag(5);
        yellowSeekBar.setTag(6);
        blackSeekBar.setTag(7);

        ColorPickerCircle.InteractionListener circleInteractionListener = new ColorPickerCircle.InteractionListener() {
            // Writes the dragged color into all seven bars and labels. Each setProgress still runs
            // seekBarListener, but onColorPress has already set ignoreUpdates, so those calls only
            // retint bars and refresh labels and never call colorPicker.set back.
            @Override
            public void onColorDrag(int newColor) {

                int[] rgb = new int[]{android.graphics.Color.red(newColor), android.graphics.Color.green(newColor), android.graphics.Color.blue(newColor)};
                int[] cmyk = ColorUtils.rgbToCmyk(rgb[0], rgb[1], rgb[2]);

                redSeekBar.setProgress(rgb[0]);
                greenSeekBar.setProgress(rgb[1]);
                blueSeekBar.setProgress(rgb[2]);
                redValue.setText(String.valueOf(rgb[0]));
                greenValue.setText(String.valueOf(rgb[1]));
                blueValue.setText(String.valueOf(rgb[2]));

                cyanSeekBar.setProgress(cmyk[0]);
                magentaSeekBar.setProgress(cmyk[1]);
                yellowSeekBar.setProgress(cmyk[2]);
                blackSeekBar.setProgress(cmyk[3]);
                cyanValue.setText(String.valueOf(cmyk[0]));
                magentaValue.setText(String.valueOf(cmyk[1]));
                yellowValue.setText(String.valueOf(cmyk[2]));
                blackValue.setText(String.valueOf(cmyk[3]));
            }

            @Override
            public void onColorRelease(int color) {
                // Lifts the guard so later bar moves sync the other set and the circle again.
                ignoreUpdates = false;
            }

            @Override
            public void onColorPress(int existingColor) {
                ignoreUpdates = true;
            }
        };
        colorPicker.setInteractionListener(circleInteractionListener);

        seekBarListener = new android.widget.SeekBar.OnSeekBarChangeListener() {
            // Runs for user moves and for programmatic setProgress calls alike; the tag set above
            // selects the RGB or CMYK branch.
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                SeekBar colorSeekBar = (SeekBar) seekBar;
                int index = (Integer) colorSeekBar.getTag();
                int red = redSeekBar.getProgress();
                int green = greenSeekBar.getProgress();
                int blue = blueSeekBar.getProgress();

                int[] cmyk = ColorUtils.cmykArrayToRgb( new int[]{cyanSeekBar.getProgress(), magentaSeekBar.getProgress(), yellowSeekBar.getProgress(), blackSeekBar.getProgress()} );

                if(index == 1 || index == 2 || index == 3){ // R, G, B
                    // Tag 1, 2 or 3 maps to channel 0, 1 or 2. The bar is tinted with its pure
                    // channel and an alpha equal to its value; for example, red at 128 gives
                    // argb(128, 255, 0, 0), a half-transparent red.
                    int colorIndex = index == 1 ? 0 : (index == 2 ? 1 : 2);
                    int[] newColor = new int[]{0,0,0};
                    newColor[colorIndex] = 255;
                    colorSeekBar.setProgressDrawable(android.graphics.Color.argb(progress, newColor[0],newColor[1], newColor[2]));

                    int[] rgb = new int[]{redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress() };
                    int[] cmyk2 = ColorUtils.rgbArrayToCmyk( rgb );
                    redValue.setText(String.valueOf(rgb[0]));
                    greenValue.setText(String.valueOf(rgb[1]));
                    blueValue.setText(String.valueOf(rgb[2]));

                    // The CMYK bars are written with the listener removed, so their own
                    // onProgressChanged does not run and cannot loop back into the RGB bars. As a
                    // result their tints are not recomputed in this pass. The listener is restored
                    // right after.
                    if(!ignoreUpdates) {
                        cyanSeekBar.setOnSeekBarChangeListener(null);
                        magentaSeekBar.setOnSeekBarChangeListener(null);
                        yellowSeekBar.setOnSeekBarChangeListener(null);
                        blackSeekBar.setOnSeekBarChangeListener(null);
                        cyanSeekBar.setProgress(cmyk2[0]);
                        magentaSeekBar.setProgress(cmyk2[1]);
                        yellowSeekBar.setProgress(cmyk2[2]);
                        blackSeekBar.setProgress(cmyk2[3]);
                        cyanValue.setText(String.valueOf(cmyk2[0]));
                        magentaValue.setText(String.valueOf(cmyk2[1]));
                        yellowValue.setText(String.valueOf(cmyk2[2]));
                        blackValue.setText(String.valueOf(cmyk2[3]));
                        cyanSeekBar.setOnSeekBarChangeListener(seekBarListener);
                        magentaSeekBar.setOnSeekBarChangeListener(seekBarListener);
                        yellowSeekBar.setOnSeekBarChangeListener(seekBarListener);
                        blackSeekBar.setOnSeekBarChangeListener(seekBarListener);
                    }

                    // While the circle is pressed or the dialog is being set up, the circle is
                    // left alone.
                    if(ignoreUpdates){
                        return;
                    }

                    // Only reached when syncing is on: the circle follows the three RGB bars.
                    colorPicker.set(ColorUtils.rgbArrayToColor(rgb));

                } else if(index == 4 || index == 5 || index == 6 || index == 7){ // C, M, Y, K
                    // Tag 4 to 7 maps to ink 0 to 3. The tint is the RGB of that ink alone at full
                    // strength, with an alpha equal to the bar value. Black (tag 7) uses plain
                    // black instead of a converted color.
                    int colorIndex = index == 4 ? 0 : (index == 5 ? 1 : (index == 6 ? 2 : 3));
                    int[] newColor = new int[]{0,0,0,0};
                    newColor[colorIndex] = 255;
                    int[] rgb2 = ColorUtils.cmykArrayToRgb(newColor);

                    int newProgressColor = android.graphics.Color.argb(progress, rgb2[0],rgb2[1], rgb2[2]);

                    colorSeekBar.setProgressDrawable(index == 7 ? android.graphics.Color.argb(progress, 0, 0, 0) : newProgressColor);

                    int[] cmyk2 = new int[]{cyanSeekBar.getProgress(), magentaSeekBar.getProgress(), yellowSeekBar.getProgress(), blackSeekBar.getProgress() };
                    int[] rgb =  ColorUtils.cmykArrayToRgb(cmyk2);

                    cyanValue.setText(String.valueOf(cmyk2[0]));
                    magentaValue.setText(String.valueOf(cmyk2[1]));
                    yellowValue.setText(String.valueOf(cmyk2[2]));
                    blackValue.setText(String.valueOf(cmyk2[3]));

                    // Mirror of the RGB case: the RGB bars are set with their listener removed, so
                    // no call comes back into the CMYK bars.
                    if(!ignoreUpdates) {
                        redSeekBar.setOnSeekBarChangeListener(null);
                        greenSeekBar.setOnSeekBarChangeListener(null);
                        blueSeekBar.setOnSeekBarChangeListener(null);
                        redSeekBar.setProgress(rgb[0]);
                        greenSeekBar.setProgress(rgb[1]);
                        blueSeekBar.setProgress(rgb[2]);
                        redValue.setText(String.valueOf(rgb[0]));
                        greenValue.setText(String.valueOf(rgb[1]));
                        blueValue.setText(String.valueOf(rgb[2]));
                        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
                        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
                        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);
                    }

                    if(ignoreUpdates){
                        return;
                    }

                    // The circle is set directly from the four CMYK values, not from the RGB bars
                    // just written.
                    colorPicker.set(ColorUtils.cmykArrayToColor(cmyk2));
                }

            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

            }
        };

        // Listeners go on before the initial values so the setProgress calls below tint every bar
        // and fill every label.
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);
        cyanSeekBar.setOnSeekBarChangeListener(seekBarListener);
        magentaSeekBar.setOnSeekBarChangeListener(seekBarListener);
        yellowSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blackSeekBar.setOnSeekBarChangeListener(seekBarListener);

        colorPicker.set(color);

        // Raised before the initial values so the RGB and CMYK bars are each set from the exact
        // starting color instead of being derived from each other. The circle, already set, is not
        // pushed again.
        ignoreUpdates = true;

        int[] rgb = new int[]{android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color)};
        int[] cmyk = ColorUtils.rgbToCmyk(rgb[0], rgb[1], rgb[2]);

        redSeekBar.setProgress(rgb[0]);
        greenSeekBar.setProgress(rgb[1]);
        blueSeekBar.setProgress(rgb[2]);

        cyanSeekBar.setProgress(cmyk[0]);
        magentaSeekBar.setProgress(cmyk[1]);
        yellowSeekBar.setProgress(cmyk[2]);
        blackSeekBar.setProgress(cmyk[3]);

        // The guard is lifted 100 ms later through a Handler on the constructing thread's looper;
        // until then, bar changes only retint and relabel.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreUpdates = false;
            }
        }, 100);

        // Reports the circle's selected color, not the bar values; the default button behaviour
        // then closes the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE,getContext().getString(R.string.Select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onColorSelected(colorPicker.getSelectedColor());
                }
            }
        });

    }

    /**
     * True shows the RGB bars and false the CMYK bars. The hidden set is GONE and takes no space,
     * yet it stays in sync because the listener updates both sets regardless of visibility.
     */
    public void setColorModel(boolean rgb){
        if(rgb){ // RGB
            rgbContainer.setVisibility(View.VISIBLE);
            cmykContainer.setVisibility(View.GONE);
        } else{ // CMYK
            rgbContainer.setVisibility(View.GONE);
            cmykContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the circle's color when Select is pressed; nothing is called on cancel.
     */
    public interface ColorListener{
        void onColorSelected(int color);
    }
}

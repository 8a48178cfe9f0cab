/*
 * Builds AlertDialogs through chained calls and lets each of the three buttons carry its own text
 * color. Colors are stored in fields and written to the buttons by applyButtonColors, which runs
 * after each colored setter and again after show(), since the buttons only exist once the dialog
 * has been shown. A stored color equal to colorSecondary counts as unset and leaves the themed
 * color in place.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.R;

/**
 * Helper to make colored buttons
 */
public class ColoredButtonDialog extends AlertDialog {
    // Colors
    private int positiveColor = getContext().getResources().getColor(R.color.colorSecondary),
                negativeColor = getContext().getResources().getColor(R.color.colorSecondary),
                neutralColor = getContext().getResources().getColor(R.color.colorSecondary);

    /**
     * @param context App context
     */
    public ColoredButtonDialog(Context context) {
        // The color fields are initialized right after this call returns, so their getContext()
        // lookups already have a context.
        super(context);
    }

    /**
     * Each button is skipped while null, which is the case before show(); otherwise its text color
     * changes only if the stored color differs from colorSecondary.
     */
    private void applyButtonColors() {
        Button button = super.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null)
            if (positiveColor != getContext().getResources().getColor(R.color.colorSecondary))
                button.setTextColor(positiveColor);

        // Neutral
        button = super.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
            if (neutralColor != getContext().getResources().getColor(R.color.colorSecondary)) {
                button.setTextColor(neutralColor);
            }
        }

        // Negative
        button = super.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            if (negativeColor != getContext().getResources().getColor(R.color.colorSecondary))
                button.setTextColor(negativeColor);
        }
    }


    public ColoredButtonDialog withTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public ColoredButtonDialog withMessage(String message) {
        super.setMessage(message);
        return this;
    }

    public ColoredButtonDialog withPositiveButton(String text, DialogInterface.OnClickListener listener) {
        super.setButton(BUTTON_POSITIVE, text, listener);
        return this;
    }

    /**
     * Called before show(), applyButtonColors finds no button yet, so the color takes effect when
     * show() applies it again.
     */
    public ColoredButtonDialog withPositiveButtonColored(String text, int color,
                                                         DialogInterface.OnClickListener listener) {
        positiveColor = color;
        super.setButton(BUTTON_POSITIVE, text, listener);
        applyButtonColors();
        return this;
    }

    public ColoredButtonDialog withNegativeButton(String text, DialogInterface.OnClickListener listener) {
        super.setButton(BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public ColoredButtonDialog withNeutralButton(String text, DialogInterface.OnClickListener listener) {
        super.setButton(BUTTON_NEUTRAL, text, listener);
        return this;
    }

    public ColoredButtonDialog setButtonWithColor(int which, String text, int color,
                                                  DialogInterface.OnClickListener listener) {
        // Any other value falls back to positive, e.g. which = 0 sets positiveColor and the
        // positive button.
        if (which != BUTTON_POSITIVE && which != BUTTON_NEGATIVE && which != BUTTON_NEUTRAL)
            which = BUTTON_POSITIVE;

        if (which == BUTTON_POSITIVE)
            positiveColor = color;
        else if (which == BUTTON_NEGATIVE)
            negativeColor = color;
        else if (which == BUTTON_NEUTRAL)
            neutralColor = color;

        super.setButton(which, text, listener);
        applyButtonColors();
        return this;
    }

    @Override
    public void show() {
        // Colors must be applied after super.show(), once the buttons have been created.
        super.show();
        applyButtonColors();
    }
}

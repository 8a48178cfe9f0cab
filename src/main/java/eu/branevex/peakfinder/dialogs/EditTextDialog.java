/*
 * Builds a dialog holding one full-width text field, wrapped in a FrameLayout so the field can
 * keep margins inside the dialog's view.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.session.DisplayUtils;

public class EditTextDialog extends ColoredButtonDialog
{
    private EditText input;

    private FrameLayout layout;

    public EditTextDialog(Context context)
    {
        super(context);

        layout = new FrameLayout(context);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        super.setView(layout);

        input = new EditText(context);
        FrameLayout.LayoutParams editTextParams = new FrameLayout.LayoutParams(-1, -2);
        // Insets the field 20dp on the left and right and 12dp on the top and bottom.
        editTextParams.setMargins(DisplayUtils.dpToPx(getContext(), 20), DisplayUtils.dpToPx(getContext(), 12), DisplayUtils.dpToPx(getContext(), 20), DisplayUtils.dpToPx(getContext(), 12));
        input.setLayoutParams(editTextParams);
        layout.addView(input);
    }

    /**
     * Callers use this to preset or read the text, since the dialog itself never reads it.
     */
    public EditText getInput() { return input; }
}

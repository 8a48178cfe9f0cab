/*
 * AlertDialog that records a text color for each button id and applies the colors when the dialog
 * is shown. Button ids that have no button yield null from getButton, and those ids are skipped.
 */
package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom AlertDialog that allows for the positive and negative buttons to be
 * colored independently
 */

public class TintedAlertDialog
    extends AlertDialog
{
    /**
     * Keys are button ids such as DialogInterface.BUTTON_POSITIVE; setting a color again for the
     * same id replaces the earlier one.
     */
    private final Map<Integer, Integer> buttonColors = new HashMap<>();

    public TintedAlertDialog(Context _context) {
        super(_context);
        init();
    }

    private void init() {
        // nothing to do
    }

    public void addColoredButton(int _which, CharSequence _text, int _color,
                                 DialogInterface.OnClickListener _listener) {
        super.setButton(_which, _text, _listener);
        setButtonColor(_which, _color);
    }

    /**
     * Only records the color; it is applied on the next call to show.
     */
    public void setButtonColor(int _which, int _color) {
        buttonColors.put(_which, _color);
    }

    /**
     * Resolves the string resource through the dialog's context before setting it as the message.
     */
    public void setMessageResource(int _resource) {
        super.setMessage(getContext().getResources().getString(_resource));
    }

    @Override
    public void show() {
        super.show();

        // apply the button colors set by the user

        for (Map.Entry<Integer, Integer> bi: buttonColors.entrySet()) {
            Button d = getButton(bi.getKey());
            if (d != null)
                d.setTextColor(bi.getValue());
        }
    }
}

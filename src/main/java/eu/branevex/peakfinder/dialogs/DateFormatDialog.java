/*
 * Shows a date-format picker in an alert dialog and reports the result to a listener. The
 * constructor builds the content view and then loads the given settings into it. OK passes the
 * view's current settings to onDateFormatSelected. The Cancel button and cancelling the dialog
 * both call onCancelled. Title and button lookups from outside are blocked, so only the title set
 * during construction is shown.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.location.DisplayUnits;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.DateFormatView;
import eu.branevex.peakfinder.model.DateFormatSettings;

public class DateFormatDialog extends AlertDialog
{
    private DateFormatListener listener;
    private DateFormatView dateView;

    public DateFormatDialog(Context context, DateFormatSettings dateFormat, DateFormatListener listener)
    {
        super(context);
        this.listener = listener;

        buildContent();
        // Must come after buildContent(), which is where dateView is created.
        dateView.setDateFormat(dateFormat);
    }

    /**
     * Left empty so callers cannot change the title; buildContent() sets it through super.setTitle
     * instead.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitle(int title) {
    }

    private void buildContent()
    {
        super.setTitle(getContext().getString(R.string.Date_format));

        dateView = new DateFormatView(getContext());
        dateView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Gives 20 dp of padding left and right and 5 dp top and bottom, converted to pixels for
        // the current screen.
        int paddingH = DisplayUnits.dpToPx(getContext(), 20);
        int paddingV = DisplayUnits.dpToPx(getContext(), 5);
        super.setView(dateView, paddingH, paddingV, paddingH, paddingV);

        super.setButton(BUTTON_POSITIVE, getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With no listener the dialog just closes and the chosen format is dropped.
                if (DateFormatDialog.this.listener != null)
                    DateFormatDialog.this.listener.onDateFormatSelected(dateView.getDateFormat());
            }
        });

        super.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.to_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (listener != null)
                    listener.onCancelled();
            }
        });

        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null)
                    listener.onCancelled();
            }
        });
    }

    /**
     * Returns null for every button, so outside code cannot reach or restyle them.
     */
    @Override
    public Button getButton(int whichButton) {
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /// Date format listener

    public interface DateFormatListener
    {
        void onDateFormatSelected(DateFormatSettings dateFormat);
        void onCancelled();
    }
}

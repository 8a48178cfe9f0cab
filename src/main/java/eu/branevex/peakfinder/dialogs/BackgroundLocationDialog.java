/*
 * Presents a notice about background location access that cannot be cancelled, with a single
 * Continue button that hands the owning Activity to the listener. Cancelability, title and message
 * are set in the constructor through super calls. After that, the overridden setters ignore
 * callers, and getButton returns null so the button cannot be reached from outside.
 */
package eu.branevex.peakfinder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.annotation.NonNull;

import eu.branevex.peakfinder.R;

public class BackgroundLocationDialog extends androidx.appcompat.app.AlertDialog {

    public interface BackgroundLocationListener {
        void onContinue(Activity activity);
    }

    private Activity activity;
    private BackgroundLocationListener listener;

    public BackgroundLocationDialog(@NonNull Activity activity, BackgroundLocationListener listener) {
        super(activity);

        this.activity = activity;
        this.listener = listener;

        super.setTitle(getContext().getString(R.string.Background_location_access));
        super.setMessage(getContext().getString(R.string.background_location_tracking_info));

        // super is required here because this class's own setCancelable does nothing; this call
        // stops back press and outside taps from closing the dialog.
        super.setCancelable(false);

        super.setButton(Dialog.BUTTON_POSITIVE, getContext().getString(R.string.to_Continue), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Passes the Activity kept from the constructor rather than getContext(),
                    // which for a dialog is a themed wrapper and not the Activity itself.
                    listener.onContinue(BackgroundLocationDialog.this.activity);
                }
            }
        });
    }

    @Override
    public void setCancelable(boolean cancelable) {

    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {

    }

    @Override
    public Button getButton(int whichButton) {
        return null;
    }

    @Override
    public void setTitle(CharSequence title) {

    }

    @Override
    public void setTitle(int titleId) {

    }
}

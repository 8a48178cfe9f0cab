/*
 * Builds a titled dialog whose body is an AdminScopeLayout inside a FrameLayout, and reports the
 * chosen scope as a string. Tapping Select passes the selector's current scope, converted with
 * toString, to the optional listener. Cancel does nothing beyond the dialog closing itself. The
 * view tree is built once in the constructor, so the selector field is set before any button can
 * be tapped.
 */
package eu.branevex.peakfinder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.AdminScopeLayout;
import eu.branevex.peakfinder.session.DisplayUtils;

public class AdminScopeDialog extends androidx.appcompat.app.AlertDialog {

    /**
     * Called only from the positive button, with the text form of the scope value.
     */
    public interface AdminScopeListener {
        void onScopeSelected(String scope);
    }

    private AdminScopeListener listener;

    private FrameLayout container;
    private AdminScopeLayout scopeSelector;

    public AdminScopeDialog(@NonNull Context context, AdminScopeListener listener) {
        super(context);

        this.listener = listener;

        buildDialog();
    }

    private void buildDialog() {
        setTitle(getContext().getString(R.string.Select_admin_scope));

        container = new FrameLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setView(container);

        scopeSelector = new AdminScopeLayout(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and converted to pixels for the device, 20 dp on each side with
        // a smaller top and bottom.
        lp.leftMargin = lp.rightMargin = DisplayUtils.dpToPx(getContext(), 20);
        lp.topMargin = DisplayUtils.dpToPx(getContext(), 15);
        lp.bottomMargin = DisplayUtils.dpToPx(getContext(), 5);

        scopeSelector.setLayoutParams(lp);

        container.addView(scopeSelector);

        setButton(Dialog.BUTTON_POSITIVE, getContext().getString(R.string.Select), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The selection is read at tap time, so it reflects the selector's state when
                    // Select is pressed, not when the dialog opened.
                    listener.onScopeSelected(scopeSelector.getSelectedAdminScope().toString());
                }
            }
        });

        // The empty handler relies on AlertDialog's default dismissal after a button tap.
        setButton(Dialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }
}

/*
 * Shows a three-button dialog from a login binding and tells a listener which was tapped: the fb
 * button reports FACEBOOK, the email button EMAIL, and the register button calls onOtherSelected.
 * Every tap closes the dialog, whether or not a listener was given.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.binding.LoginDialogBinding;
import eu.branevex.peakfinder.model.LoginType;

public class ShareDialog extends AlertDialog {
    /**
     * Called before the dialog dismisses itself, so a listener may open another screen at once.
     */
    public interface ShareListener {
        void onPlatformSelected(LoginType type);
        void onOtherSelected();
    }

    private ShareListener listener;

    private LoginDialogBinding binding;

    public ShareDialog(Context context, ShareListener listener) {
        super(context);

        this.listener = listener;

        binding = LoginDialogBinding.inflate(getLayoutInflater());
        setView(binding.getRoot());

        binding.fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onPlatformSelected(LoginType.FACEBOOK);

                // Dismissed even with a null listener, so a tap never leaves the dialog open.
                dismiss();
            }
        });

        binding.emailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onPlatformSelected(LoginType.EMAIL);

                dismiss();
            }
        });

        binding.register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onOtherSelected();

                dismiss();
            }
        });
    }
}

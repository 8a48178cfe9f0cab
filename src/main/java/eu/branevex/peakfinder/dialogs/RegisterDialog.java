/*
 * Offers two ways to register, Facebook or email, and passes the chosen LoginType to the listener
 * given in the constructor before closing. Either button also works with a null listener; the
 * dialog then just closes.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.LoginType;

public class RegisterDialog extends AlertDialog {

    public interface RegisterListener
    {
        public void onMethodChosen(LoginType type);
    }

    public RegisterDialog(Context context, RegisterListener registerListener)
    {
        super(context);
        this.listener = registerListener;
        // Inflated against a throwaway FrameLayout so the XML root's layout parameters apply
        // without attaching to it.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.register_dialog, new FrameLayout(getContext()), false);

        setView(root);

        facebookButton = (Button)root.findViewById(R.id.fb_reg);
        emailButton = (Button)root.findViewById(R.id.email_reg);

        facebookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onMethodChosen(LoginType.FACEBOOK);
                }

                // Dismissed after the callback, so the listener runs while the dialog is still
                // showing.
                dismiss();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onMethodChosen(LoginType.EMAIL);
                }
                dismiss();
            }
        });
    }

    private RegisterListener listener;
    private Button facebookButton, emailButton;
}

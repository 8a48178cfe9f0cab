/*
 * Builds the email field in the constructor and wires validation in show(), replacing the positive
 * button's click handler so that a tap no longer closes the dialog by default. Valid input cancels
 * any earlier request, shows a cancelable LoadingDialog and submits the request on a single-thread
 * executor. Cancelling the loading dialog, or detaching this one, cancels the request. Title
 * changes and outside button access are blocked after construction.
 */
package eu.branevex.peakfinder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.SendPasswordResetEmailRequest;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.concurrent.Future;

/**
 * Asks for an email address and submits it through SendPasswordResetEmailRequest. The dialog stays open until
 * the request succeeds or the user cancels.
 */
public class ResetPasswordDialog extends androidx.appcompat.app.AlertDialog {

    /**
     * One worker thread, so requests run in the order they were submitted.
     */
    private final ExecutorWrapper taskRunner = ExecutorWrapper.newSingleThreadPool();

    private Future<?> pendingRequest;
    private EditText emailInput;
    /**
     * Created once and reused for each submission.
     */
    private LoadingDialog progressDialog;

    private FrameLayout container;

    public ResetPasswordDialog(@NonNull Context context) {
        super(context);
        buildLayout();
    }

    private void buildLayout() {
        progressDialog = new LoadingDialog(getContext());

        // super is needed because this class's own setTitle ignores calls.
        super.setTitle(getContext().getString(R.string.Reset_password));

        container = new FrameLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setView(container);

        FrameLayout.LayoutParams inputLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp.topMargin = DisplayUtils.dpToPx(getContext(), 10);
        inputLp.bottomMargin = DisplayUtils.dpToPx(getContext(), 5);
        inputLp.leftMargin = inputLp.rightMargin = DisplayUtils.dpToPx(getContext(), 20);

        emailInput = new EditText(getContext());
        emailInput.setLayoutParams(inputLp);
        emailInput.setHint(getContext().getString(R.string.email_hint));
        // The email variation only changes the keyboard; format checking happens when the button
        // is tapped.
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setLines(1);

        container.addView(emailInput);

        // A placeholder so that the button exists; the real handler is attached in show().
        super.setButton(Dialog.BUTTON_POSITIVE, getContext().getString(R.string.Reset_password), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        super.setButton(Dialog.BUTTON_NEGATIVE, getContext().getString(R.string.Cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    public void show() {
        // The dialog's buttons exist only after super.show(), so the handler has to be attached
        // afterwards.
        super.show();

        // super.getButton is used because this class's own getButton returns null.
        Button okBtn = super.getButton(Dialog.BUTTON_POSITIVE);

        if (okBtn != null) {
            // Setting a View.OnClickListener directly on the button replaces the dialog's handler,
            // which would otherwise close the dialog before validation.
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Check fields

                    String email = emailInput.getText().toString();

                    if (email.trim().length() == 0) {
                        Toast.makeText(getContext(), getContext().getString(R.string.Missing_email), Toast.LENGTH_SHORT).show();
                    }
                    else if (!email.contains("@") || !email.contains(".")) {
                        Toast.makeText(getContext(), getContext().getString(R.string.Incorrect_email_format), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        //Recover password request
                        if (pendingRequest != null) {
                            // A second valid tap while waiting replaces the earlier request.
                            pendingRequest.cancel(true);
                        }

                        progressDialog.showMessage(getContext().getString(R.string.Processing_request));
                        progressDialog.setCancelable(true);
                        // Back press on the loading dialog cancels the request, and the reset
                        // dialog stays open.
                        progressDialog.setOnCancelListener(new OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (pendingRequest != null) {
                                    pendingRequest.cancel(true);
                                }
                            }
                        });

                        pendingRequest = taskRunner.submitWithResult(new SendPasswordResetEmailRequest(getContext(), email, new BaseRequest.Callback<Void>() {
                            @Override
                            public android.content.Context getErrorContext(Response serverResponse) {
                                // On error only the loading dialog closes; this dialog stays open
                                // for another attempt.
                                progressDialog.dismiss();

                                return getContext();
                            }

                            @Override
                            public void onResult(Void result, Response serverResponse) {
                                progressDialog.dismiss();

                                Toast.makeText(getContext(), getContext().getString(R.string.Password_reset_email_successfully_sent), Toast.LENGTH_SHORT).show();

                                // Only the success path closes this dialog.
                                dismiss();
                            }
                        }));
                    }
                }
            });
        }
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

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops any in-flight request once the dialog is gone.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
    }
}

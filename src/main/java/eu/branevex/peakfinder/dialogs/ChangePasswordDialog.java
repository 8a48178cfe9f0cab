/*
 * Shows a dialog with current and new password fields, each with an eye icon that toggles between
 * masked and plain text. The positive button checks both fields, then submits a
 * ChangePasswordRequest through the shared ExecutorWrapper while a LoadingDialog covers the wait.
 * pendingTask holds the latest request and is cancelled in three cases: before a new submit, when
 * the loading dialog is cancelled, and when this dialog leaves the window. The real
 * positive-button handler is installed in show(), once the button exists, so the dialog stays open
 * after failed validation or an error and closes itself only on success.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.ChangePasswordRequest;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.concurrent.Future;

public class ChangePasswordDialog extends AlertDialog {

    private LoadingDialog progressDialog;
    private final ExecutorWrapper taskExecutor = ExecutorWrapper.getInstance();
    /**
     * Future of the latest request, null before the first submit; it is not cleared afterwards,
     * and cancelling a finished Future just returns false.
     */
    private Future<?> pendingTask;
    private FrameLayout container;
    private EditText passwordField;
    private ImageView showPasswordIcon;
    private EditText newPasswordField;
    private ImageView showNewPasswordIcon;

    public ChangePasswordDialog(Context context){
        super(context);
        init();
    }

    private void init(){

        progressDialog = new LoadingDialog(getContext());

        super.setTitle(getContext().getString(R.string.Change_password));

        container = new FrameLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        super.setView(container);
        FrameLayout.LayoutParams contLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        contLayoutParams.topMargin = DisplayUtils.dpToPx(getContext(), 10);
        contLayoutParams.bottomMargin = DisplayUtils.dpToPx(getContext(), 5);

        // The inflated view's params are replaced by contLayoutParams, a 10 dp top and 5 dp bottom
        // margin, before it joins container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.change_password_dialog, new FrameLayout(getContext()),false);
        view.setLayoutParams(contLayoutParams);
        container.addView(view);

        passwordField = view.findViewById(R.id.password);
        showPasswordIcon = view.findViewById(R.id.showPassword);

        newPasswordField = view.findViewById(R.id.newPassord);
        showNewPasswordIcon = view.findViewById(R.id.showNewPassword);

        // the tag holds whether the password is currently shown in plain text
        showPasswordIcon.setTag(false);
        showNewPasswordIcon.setTag(false);


        // Only the label matters here; show() replaces the button's own click handler, which skips
        // AlertDialog's automatic dismiss.
        super.setButton(DialogInterface.BUTTON_POSITIVE,getContext().getString(R.string.Change_password), new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        super.setButton(DialogInterface.BUTTON_NEGATIVE,getContext().getString(R.string.Cancel), new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Flips the tag and swaps icon and input type together. On the first tap the tag is false,
        // so visible is true: the text shows plainly and the icon becomes hidden_ico. The next tap
        // masks it again with visible_ico.
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean visible = !(Boolean)v.getTag();
                if(visible){
                    showPasswordIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(),R.drawable.hidden_ico,null));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else{
                    showPasswordIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(),R.drawable.visible_ico,null));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                v.setTag(visible);
            }
        });


        // Same toggle for the new-password field, tracked on its own icon's tag.
        showNewPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean visible = !(Boolean)v.getTag();
                if(visible){
                    showNewPasswordIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(),R.drawable.hidden_ico,null));
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else{
                    showNewPasswordIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(),R.drawable.visible_ico,null));
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                v.setTag(visible);
            }
        });
    }

    /**
     * Title changes from outside are ignored; the title comes from init through super.setTitle.
     */
    @Override
    public void setTitle(CharSequence text){

    }

    @Override
    public void setTitle(int titleId){

    }

    /**
     * Returns null to every caller, so outside code cannot reach the buttons; this class goes
     * through super.getButton.
     */
    @Override
    public Button getButton(int whichButton){
        return null;
    }

    @Override
    public void show(){
        // Must come first: AlertDialog creates its buttons when shown, and super.getButton returns
        // null before that.
        super.show();

        Button ok = super.getButton(DialogInterface.BUTTON_POSITIVE);

        if(ok != null){
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = passwordField.getText().toString();
                    String newPassword = newPasswordField.getText().toString();

                    // Only the check trims: a whitespace-only value is rejected, but accepted
                    // passwords are sent exactly as typed. The current password is checked first,
                    // so at most one toast appears per press.
                    if(password.trim().length() == 0){
                        Toast.makeText(getContext(),getContext().getString(R.string.Missing_password),Toast.LENGTH_SHORT).show();
                        return;

                    } else if(newPassword.trim().length() == 0){
                        Toast.makeText(getContext(),getContext().getString(R.string.Missing_new_password),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(pendingTask != null){
                        pendingTask.cancel(true);
                    }

                    progressDialog.showMessage(getContext().getString(R.string.Processing_request));
                    // Cancelling the loading dialog, for example with back, cancels the request
                    // with interruption.
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(pendingTask != null){
                                pendingTask.cancel(true);
                            }
                        }
                    });

                    pendingTask = taskExecutor.submitWithResult(new ChangePasswordRequest(getContext(),password,newPassword,new BaseRequest.Callback<Void>() {
                        // Error path: hides the loading dialog and returns this dialog's context
                        // without dismissing this dialog, so the typed passwords stay for another
                        // attempt.
                        @Override
                        public Context getErrorContext(Response errorResponse) {

                            progressDialog.dismiss();
                            return getContext();
                        }

                        // Success hides the loading dialog, confirms with a toast and then closes
                        // this dialog.
                        @Override
                        public void onResult(Void result, Response response) {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(),getContext().getString(R.string.Password_successfully_changed),Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }));

                }
            });
        }

    }

    /**
     * Cancels an unfinished request whenever the dialog is torn down, including after Cancel or
     * back.
     */
    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();

        if(pendingTask != null){
            pendingTask.cancel(true);
        }
    }

}

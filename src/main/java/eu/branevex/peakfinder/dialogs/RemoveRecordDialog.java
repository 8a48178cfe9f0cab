/*
 * Shows a dialog that loads one record, displays its privacy, peak names, description and
 * pictures, and lets an administrator remove it. show() checks the viewing scopes, then either
 * loads the record or reuses one already loaded. Clicking the Remove button checks the
 * record.remove scope and sends the removal request. Its callback turns the result into status
 * rows for the database, comments and pictures, and then notifies the RecordRemoveListener. Load
 * and removal run on the dialog's own executor, and pending futures are cancelled on detach or
 * when a request of the same kind is restarted.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.location.StringListCodec;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetRecordRequest;
import eu.branevex.peakfinder.request.RemoveRecordRequest;
import eu.branevex.peakfinder.binding.RemoveRecordLayoutBinding;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Privacy;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class RemoveRecordDialog extends  AlertDialog {

    /**
     * Replaced by the loaded record's id in showRecord(), so removal targets the id the server
     * returned.
     */
    private int recordId = 0;
    private LoggedUser scopeChecker;
    /**
     * Stays null until the first load succeeds. It is kept across shows, so a dialog shown again
     * skips the request.
     */
    private Record loadedRecord = null;
    private Future<?> loadFuture;
    private Future<?> removeFuture;
    /**
     * One set of request parameters shared by the load and removal requests.
     */
    private PeakStats requestParams = new PeakStats(false, 0, 0, 10, 10000, new UserOptions(4900), new PictureSettings(true));
    /**
     * One executor per dialog, shared by both requests.
     */
    private final ExecutorWrapper taskRunner = ExecutorWrapper.newSingleThreadPool();
    private RemoveRecordLayoutBinding binding;
    private RecordRemoveListener listener;

    public RemoveRecordDialog(Context context, int recordId, RecordRemoveListener listener){
        super(context);
        this.recordId = recordId;
        this.listener = listener;
        setupViews();
    }

    /**
     * Only a successful removal is reported; closing the dialog produces no callback.
     */
    public interface RecordRemoveListener {
        void onRemoved(Record record);
    }

    /**
     * Cancels any load still pending before submitting a new one, so a stale response cannot
     * overwrite a newer one. The spinner is shown after submission, and both callbacks hide it.
     */
    private void loadRecord(){
        if (loadFuture != null) loadFuture.cancel(true);
        loadFuture = taskRunner.submitWithResult(new GetRecordRequest(getContext(), this.recordId, requestParams, new BaseRequest.Callback<Record>() {
            @Override
            public void onResult(Record record, Response response) {
                binding.progress.setVisibility(View.GONE);
                showRecord(record);
            }

            // A failed load leaves nothing to show, so the message is shown as a toast, the dialog
            // closes and null is returned.
            @Override
            public Context getErrorContext(Response response) {
                binding.progress.setVisibility(View.GONE);
                Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
                dismiss();
                return null;
            }
        }));
        binding.progress.setVisibility(View.VISIBLE);
    }

    /**
     * Both buttons get empty listeners only so that AlertDialog creates them. The positive button
     * is rewired in show(); the negative one keeps the default behaviour.
     */
    private void setupViews(){
        binding = RemoveRecordLayoutBinding.inflate(getLayoutInflater());
        super.setView(binding.getRoot());
        // setup buttons, click handling of the positive button is set in show()
        super.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.to_Remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        super.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * The positive button is revealed only here, once there is a record to remove.
     */
    public void showRecord(Record record){
        recordId = record.id;
        loadedRecord = record;
        // pos. button
        Button button = super.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) button.setVisibility(View.VISIBLE);
        // privacy icon and color
        if (record.getPrivacy() == Privacy.PUBLIC){
            binding.privacyIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.privacy_public_ico, null));
            binding.privacyIco.setColorFilter(getContext().getResources().getColor(R.color.green));
        }else if (record.getPrivacy() == Privacy.LOCAL || record.getPrivacy() == Privacy.FRIENDS){
            binding.privacyIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.privacy_public_ico, null));
            binding.privacyIco.setColorFilter(getContext().getResources().getColor(R.color.blue));
        }else if (record.getPrivacy() == Privacy.PRIVATE) {
            binding.privacyIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.privacy_private_ico, null));
            binding.privacyIco.setColorFilter(getContext().getResources().getColor(R.color.redDark));
        }else {
            binding.privacyIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.privacy_private_ico, null));
            binding.privacyIco.setColorFilter(getContext().getResources().getColor(R.color.grayDk));
        }
        // name
        binding.name.setText(record.getPeakNamesText(getContext()));
        // description
        binding.description.setText(record.description);
        // pictures
        binding.pictures.removeAllViews();
        for (Photo photo : record.getPictures()){
            ImageView imageView = new ImageView(getContext());
            // -1 is MATCH_PARENT for both dimensions; each picture is centre-cropped.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(photo.bitmap);
            binding.pictures.addView(imageView);
        }
    }

    /**
     * Outside callers always get null; code in this class uses super.getButton to reach the real
     * buttons.
     */
    @Nullable
    @Override
    public Button getButton(int whichButton) {
        return null;
    }

    /**
     * Cancels both pending requests, so their callbacks do not touch a detached dialog.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loadFuture != null) loadFuture.cancel(true);
        if (removeFuture != null) removeFuture.cancel(true);
    }

    /**
     * Titles set on this dialog are ignored; the layout has no title area of its own.
     */
    @Override
    public void setTitle(CharSequence title) {}

    @Override
    public void setTitle(int titleId) {}

    /**
     * The buttons exist only after super.show(), so button setup follows it. The logged user is
     * read again on each show, so scope changes apply.
     */
    @Override
    public void show() {
        super.show();
        // logged user
        scopeChecker = new LoggedUser(getContext());
        // setup buttons
        Button button = super.getButton(AlertDialog.BUTTON_POSITIVE);
        // The Remove button is styled dark red and hidden until showRecord() reveals it.
        if (button != null) {
            button.setTextColor(getContext().getResources().getColor(R.color.redDark));
            button.setVisibility(View.GONE);
            // Replacing the button's click listener after show() keeps AlertDialog from closing
            // the dialog on click, so the removal results can be shown in it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check scope
                    if (!scopeChecker.hasAdminScope("record.remove")){
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.Access_denied_missing_scope) + " record.remove", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // run request
                    if (removeFuture != null) removeFuture.cancel(true);
                    removeFuture = taskRunner.submitWithResult(new RemoveRecordRequest(getContext(), recordId, requestParams, new BaseRequest.Callback<Record.PlanRecord>() {
                        @Override
                        public void onResult(Record.PlanRecord updated, Response response) {

                            // On success the database row always shows the OK icon, with its
                            // description cleared and hidden.
                            binding.progress.setVisibility(View.GONE);
                            binding.resultsCont.setVisibility(View.VISIBLE);
                            // display results
                            binding.dbIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
                            binding.dbDescription.setText("");
                            binding.dbDescription.setTextColor(getContext().getResources().getColor(R.color.grayDk));
                            binding.dbDescription.setVisibility(View.GONE);
                            // removed comments
                            if (updated.commentsRemovedCount == updated.commentsCount) {
                                binding.commentsIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
                                binding.commentsDescription.setText(updated.commentsCount + " " + getContext().getResources().getString(R.string.cnt_comments));
                                binding.commentsDescription.setTextColor(getContext().getResources().getColor(R.color.grayDk));
                            } else {
                                binding.commentsIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_error, null));
                                binding.commentsDescription.setText(updated.commentsRemoveError);
                                binding.commentsDescription.setTextColor(getContext().getResources().getColor(R.color.redDark));
                            }
                            binding.commentsDescription.setVisibility(View.VISIBLE);
                            // removed pictures
                            if (updated.pictureUrlsNotRemoved.size() == 0) {
                                binding.picturesIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
                                binding.picturesDescription.setText(updated.getPictureCount() + " " + getContext().getResources().getString(R.string.cnt_pictures));
                                binding.picturesDescription.setTextColor(getContext().getResources().getColor(R.color.grayDk));
                            } else {
                                binding.picturesIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_error, null));
                                binding.picturesDescription.setText("");
                                binding.picturesDescription.setTextColor(getContext().getResources().getColor(R.color.redDark));
                            }
                            binding.picturesDescription.setVisibility(View.VISIBLE);
                            // Toast
                            Toast.makeText(getContext(), getContext().getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
                            // hide pos. button, Remove
                            Button button = RemoveRecordDialog.super.getButton(AlertDialog.BUTTON_POSITIVE);
                            // Hiding Remove after success stops the same record from being
                            // submitted again.
                            if (button != null) button.setVisibility(View.GONE);
                            // Cancel button, neg.
                            RemoveRecordDialog.super.getButton(AlertDialog.BUTTON_NEGATIVE);
                            // The listener receives the record as it was loaded, not the removal
                            // result.
                            if (listener != null) listener.onRemoved(loadedRecord);
                        }

                        @Override
                        public Context getErrorContext(Response response) {
                            // On failure only the spinner is hidden, and the dialog context is
                            // returned.
                            binding.progress.setVisibility(View.GONE);
                            return getContext();
                        }
                    }));
                    binding.progress.setVisibility(View.VISIBLE);
                }
            });
        }
        // check required scopes
        ArrayList<String> requiredScopes = new ArrayList<>();
        requiredScopes.add("user.view");
        requiredScopes.add("record.view");
        ArrayList<String> missingScopes = scopeChecker.withoutAdminScopes(requiredScopes);
        if (missingScopes.size() > 0){
            Toast.makeText(getContext(), getContext().getString(R.string.Access_denied_missing_scopes) + ": " + StringListCodec.join(missingScopes, ", "), Toast.LENGTH_SHORT).show();
            dismiss();
        }else {
            // load record
            if (loadedRecord == null) loadRecord();
            else showRecord(loadedRecord);
        }
    }
}

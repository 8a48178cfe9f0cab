/*
 * Shows a confirmation dialog that loads one peak, lets an administrator remove it, and then
 * replaces the peak details with a per-step report of the removal. show() checks the viewing
 * scopes and starts loadPeak(). The load callback fills the details through showPeak() and reveals
 * the Remove button. A click on that button checks the removal scope and runs removePeak(), whose
 * callback fills the report through showRemoveResult() and notifies the RemoveListener. Both
 * requests run on the dialog's own executor, and their futures are cancelled when a new request of
 * the same kind starts or when the window detaches.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.location.StringListCodec;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.RemovePeakRequest;
import eu.branevex.peakfinder.request.GetPeakRequest;
import eu.branevex.peakfinder.binding.RemovePeakBinding;
import eu.branevex.peakfinder.layout.GalleryLayout;
import eu.branevex.peakfinder.layout.RemoveResultView;
import eu.branevex.peakfinder.layout.UpdateView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class RemovePeakDialog extends ColoredButtonDialog {

    private int peakId = 0;
    private LoggedUser scopeChecker;
    private ScrollView scrollView;
    private GalleryLayout galleryView;
    private Peak loadedPeak = null;
    private Future<?> loadFuture;
    private Future<?> removeFuture;
    /**
     * Fixed picture settings sent with every load request; the removal request builds its own
     * default PictureSettings instead.
     */
    private PictureSettings requestParams = new PictureSettings(22500, 150, 4900, true, null);
    /**
     * One executor per dialog, shared by the load and removal requests.
     */
    private final ExecutorWrapper taskRunner = ExecutorWrapper.newSingleThreadPool();
    private RemovePeakBinding binding;
    private RemoveListener listener;

    /**
     * Views are built here, but nothing is requested until show() runs the scope check.
     */
    public RemovePeakDialog(Context context, int peakId, RemoveListener listener){
        super(context);
        this.peakId = peakId;
        this.listener = listener;
        setupViews();
    }

    /**
     * onCancelled is called from both the Cancel button and the cancel listener, so one close can
     * reach the listener once from each path.
     */
    public interface RemoveListener {
        void onRemoved(Peak removed);
        void onCancelled();
    }

    /**
     * Cancels any load still pending before starting a new one, so an older response cannot
     * overwrite a newer one in showPeak(). The spinner is shown after submitting, and each
     * callback hides it again.
     */
    private void loadPeak(){
        if (loadFuture != null) loadFuture.cancel(true);
        // run request
        loadFuture = taskRunner.submitWithResult(new GetPeakRequest(getContext(), peakId, requestParams, new BaseRequest.Callback<Peak>() {
            @Override
            public void onResult(Peak peak, Response response) {

                hideProgress();
                showPeak(peak);
            }

            // A failed load has nothing to show, so the callback shows the response message,
            // closes the dialog and returns null. The removal callback returns the context
            // instead.
            @Override
            public Context getErrorContext(Response response) {
                hideProgress();
                Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
                dismiss();
                return null;
            }
        }));
        showProgress();
    }

    /**
     * Wraps the inflated layout in a ScrollView so a long result report can scroll. The positive
     * button gets an empty listener here only so that the button exists; its real click handling
     * is attached in show().
     */
    private void setupViews(){
        // logged user
        scopeChecker = new LoggedUser(getContext());
        scrollView = new ScrollView(getContext());
        // -1 is MATCH_PARENT for both width and height.
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        super.setView(scrollView);
        // inflate layout
        binding = RemovePeakBinding.inflate(getLayoutInflater());
        scrollView.addView(binding.getRoot());

        galleryView = new GalleryLayout(getContext());
        // Full width (-1) and wrap-content height (-2); the gallery holds the peak's suggested
        // pictures.
        galleryView.setLayoutParams(new  ViewGroup.LayoutParams(-1, -2));
        binding.suggestionPictures.setContentView(galleryView);

        // click handling of the positive button is set in show()
        super.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.to_Remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The negative button is drawn in the dark red colour and reports a cancellation to the
        // listener.
        super.setButtonWithColor(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.to_Cancel), getContext().getResources().getColor(R.color.redDark), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onCancelled();
            }
        });
        // Calls the superclass directly because this class's own setOnCancelListener override
        // ignores its argument.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCancelled();
            }
        });
    }

    /**
     * Reads the reason from the text field, trimmed of surrounding whitespace, and sends it with
     * the current peakId. That id is the one taken from the loaded peak in showPeak(). Any earlier
     * removal request still pending is cancelled first.
     */
    private void removePeak(){
        String removeReason = binding.removeReason.getText().toString().trim();
        // cancel previous remove task
        if (removeFuture != null) removeFuture.cancel(true);
        // run request
        removeFuture = taskRunner.submitWithResult(new RemovePeakRequest(getContext(), peakId, removeReason, new PictureSettings(), new BaseRequest.Callback<Peak.RemoveResult>() {
            @Override
            public Context getErrorContext(Response response) {
                hideProgress();
                return getContext();
            }

            // On success the report replaces the details. The positive button is hidden so the
            // same peak cannot be submitted twice. The listener receives the peak as it was
            // loaded, not the removal result.
            @Override
            public void onResult(Peak.RemoveResult removeResult, Response response) {
                hideProgress();
                showRemoveResult(removeResult);
                Toast.makeText(getContext(), getContext().getString(R.string.Peak_successfully_removed), Toast.LENGTH_SHORT).show();
                // hide pos. button
                Button button = RemovePeakDialog.super.getButton(AlertDialog.BUTTON_POSITIVE);
                // The superclass getter is needed here because this class's getButton always
                // returns null.
                if (button != null) button.setVisibility(View.GONE);
                // call listener
                if (listener != null) listener.onRemoved(loadedPeak);
            }
        }));
        showProgress();
    }

    /**
     * Swaps the details container for the results container and sets one status icon per step:
     * picture, suggestions, records removed, records updated and the mail to the owner. A step
     * shows the OK icon when nothing was left over and the error icon otherwise.
     */
    private void showRemoveResult(Peak.RemoveResult removeResult){
        binding.detailsCont.setVisibility(View.GONE);
        binding.resultsCont.setVisibility(View.VISIBLE);
        // The picture icon is shown only when the server reports that the picture was removed.
        if (removeResult.pictureRemoved) binding.pictureRemovedIco.setVisibility(View.VISIBLE);
        else binding.pictureRemovedIco.setVisibility(View.GONE);
        // suggested pictures
        if (removeResult.pictureSuggestionUrlsNotRemoved.size() == 0) binding.suggestionPicturesIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
        else binding.suggestionPicturesIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_error, null));
        // records removed
        if (removeResult.countRemovedPictures() == 0) binding.recordsRemovedIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
        else {
            // With a count of 3, for example, the description becomes "3 " followed by the
            // localised errors label.
            binding.recordsRemovedIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_error, null));
            binding.recordsRemoved.getTitleValueRow().setDescription(removeResult.countRemovedPictures() == 0? removeResult.removeError : removeResult.countRemovedPictures() + " " + getContext().getResources().getString(R.string.cnt_errors));
        }
        // Adds one row per plan record to the records-removed section; rows are appended to
        // whatever the section already holds.
        for (Record.PlanRecord planRecord: removeResult.recordRemoveResults){
            RemoveResultView resultView = new RemoveResultView(getContext());
            resultView.setLayoutParams(new  ViewGroup.LayoutParams(-1, -2));
            resultView.setRemoveResult(planRecord);
            binding.recordsRemoved.addEntry(resultView);
        }
        // records updated
        if (removeResult.countUpdatedRecords() == 0) binding.recordsUpdatedIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
        else {
            // The same pattern applies to updated records: a count of 2 gives "2 " plus the errors
            // label.
            binding.recordsUpdatedIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_error, null));
            binding.recordsUpdated.getTitleValueRow().setDescription(removeResult.countUpdatedRecords() == 0? removeResult.removeError : removeResult.countUpdatedRecords() + " " + getContext().getResources().getString(R.string.cnt_errors));
        }
        // Adds one UpdateView row per record update result.
        for (Record.UpdateResult updateResult : removeResult.recordUpdateResults){
            UpdateView updateView = new UpdateView(getContext());
            updateView.setLayoutParams(new  ViewGroup.LayoutParams(-1, -2));
            updateView.setUpdateResult(updateResult);
            binding.recordsUpdated.addEntry(updateView);
        }
        // mail to owner
        if (!removeResult.hasMailToOwnerError()) {
            binding.mailToOwnerIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_ok, null));
        }else {
            // On a mail error, the error text is shown under the mail row.
            binding.mailToOwnerIco.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_status_circle_status_error, null));
            binding.mailToOwner.setDescription(removeResult.mailToOwnerError);
        }
    }

    public void hideProgress(){
        binding.progress.setVisibility(View.GONE);
    }

    /**
     * Keeps the loaded peak so that the Remove click and onRemoved can use it. It also resets the
     * view to details mode, in case results were shown before.
     */
    public void showPeak(Peak peak){
        loadedPeak = peak;
        // Later removal requests use the id returned by the server.
        peakId = peak.id;
        // show peak details
        binding.detailsCont.setVisibility(View.VISIBLE);
        binding.resultsCont.setVisibility(View.GONE);
        binding.pictureRemovedIco.setVisibility(View.GONE);
        // Falls back to a placeholder drawable when the peak has no bitmap.
        if (peak.picture != null) binding.picture.setImageBitmap(peak.picture);
        else binding.picture.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.no_image_200, null));
        binding.name.setText(peak.name);
        binding.description.setText(peak.getCategoryName(getContext()));
        // suggestions
        galleryView.removeAllViews();
        for (Photo photo : peak.getPictureSuggestions()){
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(photo.bitmap);
            galleryView.addView(imageView);
        }
        // summary
        binding.ascents.setValue(String.valueOf(peak.getSummary().ascents));
        binding.treks.setValue(String.valueOf(peak.getSummary().trekRecords));
        binding.plans.setValue(String.valueOf(peak.getSummary().plans));
        // pos. button - Remove
        Button button = super.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button was hidden in show(); it appears only once a peak has loaded. It can be null
        // if the dialog has not been shown.
        if (button != null) button.setVisibility(View.VISIBLE);
    }

    public void showProgress(){
        binding.progress.setVisibility(View.VISIBLE);
    }

    /**
     * Outside callers always get null. Code in this class reaches the real buttons through
     * super.getButton.
     */
    @Nullable
    @Override
    public Button getButton(int whichButton) {
        return null;
    }

    /**
     * Cancels both pending requests so that their callbacks do not update a dialog that is no
     * longer attached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loadFuture != null) loadFuture.cancel(true);
        if (removeFuture != null) removeFuture.cancel(true);
    }

    /**
     * Listeners set from outside are ignored; the cancel listener installed in setupViews stays in
     * place.
     */
    @Override
    public void setOnCancelListener(@Nullable OnCancelListener listener) {}

    /**
     * The buttons exist only after super.show(), so button setup has to follow it. The logged user
     * is read again on each show.
     */
    @Override
    public void show() {
        super.show();
        // logged user
        scopeChecker = new LoggedUser(getContext());
        // setup buttons
        Button button = super.getButton(AlertDialog.BUTTON_POSITIVE);
        // The Remove button starts hidden until showPeak() reveals it.
        if (button != null) {
            button.setVisibility(View.GONE);
            // Replacing the button's own click listener after show() stops AlertDialog from
            // closing the dialog on click, so the removal report can be shown inside it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores clicks until a peak has loaded.
                    if (loadedPeak == null) return;
                    // Removal also needs the peak.remove admin scope. Without it, a toast names
                    // that scope and nothing is sent.
                    if (!scopeChecker.hasAdminScope("peak.remove")){
                        Toast.makeText(getContext(), getContext().getString(R.string.Access_denied_missing_scope) + " peak.remove", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    removePeak();
                }
            });
        }
        // check required scopes
        ArrayList<String> requiredScopes = new ArrayList<>();
        requiredScopes.add("user.view");
        requiredScopes.add("record.view");
        ArrayList<String> missingScopes = scopeChecker.withoutAdminScopes(requiredScopes);
        // A non-empty result is treated as missing scopes; those scopes are joined with ", " in
        // the toast.
        if (missingScopes.size() > 0){
            Toast.makeText(getContext(), getContext().getString(R.string.Access_denied_missing_scopes) + ": " + StringListCodec.join(missingScopes, ", "), Toast.LENGTH_SHORT).show();
            dismiss();
        }else loadPeak();
    }
}

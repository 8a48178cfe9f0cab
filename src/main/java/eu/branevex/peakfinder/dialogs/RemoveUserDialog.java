/*
 * Runs a two-stage dialog: show() checks the logged user's "user.view" scope, then a single
 * executor fetches the account and showUser fills the profile and counts, and the Remove button
 * submits the removal and showReport fills one line per removed item. super.show() has to run
 * before the buttons are touched, because AlertDialog creates them only then. loadFuture and
 * removeFuture hold the running tasks, so submitting again cancels the previous one and detaching
 * from the window cancels both. The listener hears onCancelled from the Cancel button or a
 * back-press cancel, and onRemoved only when the report says the account was removed.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.sollanex.layout.TitleValueRow;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.binding.RemoveUserDialogBinding;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.request.RemoveUserRequest;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.concurrent.Future;

/**
 * Confirmation dialog that loads a user account, shows what it holds, and on confirmation deletes
 * the account (user.deleteAccount), then shows what was removed. Modelled on RemoveRecordDialog.
 */
public class RemoveUserDialog extends AlertDialog {

    /**
     * The account id passed to both the load and the removal request.
     */
    private int userId = 0;
    /**
     * Created anew in each show() call and read only there for the scope check.
     */
    private LoggedUser scopeChecker;
    /**
     * Cached after the first load, so showing the dialog again redraws this user instead of
     * fetching it again.
     */
    private UserProfile loadedUser = null;
    private Future<?> loadFuture;
    private Future<?> removeFuture;
    /**
     * One executor per dialog runs both the load and the removal request.
     */
    private final ExecutorWrapper taskRunner = ExecutorWrapper.newSingleThreadPool();
    private RemoveUserDialogBinding binding;
    private RemoveDialogListener listener;

    /**
     * Views are built at once, but nothing is fetched until show() passes the scope check.
     */
    public RemoveUserDialog(Context context, int userId, RemoveDialogListener listener) {
        super(context);
        this.userId = userId;
        this.listener = listener;
        setupViews();
    }

    public interface RemoveDialogListener {
        void onRemoved(UserProfile user);

        void onCancelled();
    }

    /**
     * Cancels a load still in flight before submitting a new one; the progress bar is hidden again
     * in both callbacks.
     */
    private void loadUser() {
        if (loadFuture != null) loadFuture.cancel(true);
        // Asks for the summary, which holds the counts shown before removal.
        loadFuture = taskRunner.submitWithResult(new GetUserRequest(getContext(), this.userId, new UserOptions(4900, 90000, true), new BaseRequest.Callback<UserProfile>() {
            @Override
            public void onResult(UserProfile user, Response response) {
                binding.progress.setVisibility(View.GONE);
                showUser(user);
            }

            // On failure the dialog shows the response message itself and closes.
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
     * The results container stays hidden until showReport makes it visible after a removal.
     */
    private void setupViews() {
        binding = RemoveUserDialogBinding.inflate(getLayoutInflater());
        super.setView(binding.getRoot());
        binding.resultsCont.setVisibility(View.GONE);

        binding.ascents.setTitle(getContext().getString(R.string.Ascents));
        binding.treks.setTitle(getContext().getString(R.string.Treks));
        binding.plans.setTitle(getContext().getString(R.string.Plans));
        binding.friends.setTitle(getContext().getString(R.string.Friends));
        binding.friendRequests.setTitle(getContext().getString(R.string.Friend_requests));
        binding.peaksAdded.setTitle(getContext().getString(R.string.Peaks_added));
        binding.trailsAdded.setTitle(getContext().getString(R.string.Trails_added));
        binding.peaksReset.setTitle(getContext().getString(R.string.Peaks_reset));
        binding.trailsReset.setTitle(getContext().getString(R.string.Trails_reset));
        binding.records.getTitleValueRow().setTitle(getContext().getString(R.string.Records_cleaned_up));
        binding.comments.setTitle(getContext().getString(R.string.Comments_removed));
        binding.friendsResult.setTitle(getContext().getString(R.string.Friends_removed));

        // click handling of the positive button is set in show()
        super.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.to_Remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        super.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Cancel button dismisses rather than cancels, so the cancel listener below
                // does not also fire; a back press reaches onCancelled through that listener
                // instead.
                if (listener != null) listener.onCancelled();
            }
        });
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCancelled();
            }
        });
    }

    /**
     * Fills every user field and count as text, for example a friends list of 3 entries shows "3".
     */
    public void showUser(UserProfile user) {
        loadedUser = user;
        Button button = super.getButton(AlertDialog.BUTTON_POSITIVE);
        // The Remove button becomes visible only once a user is shown.
        if (button != null) button.setVisibility(View.VISIBLE);

        binding.name.setText(user.getFullName());
        binding.description.setText(user.email);
        binding.flag.setCountryFlag(user.countryIsoId);
        binding.profilePic.setProfilePicture(user);
        binding.backgroundPic.setImageBitmap(user.backgroundPicture);

        binding.friends.setValue(String.valueOf(user.getFriends().size()));
        binding.friendRequests.setValue(String.valueOf(user.getFriendRequests().size()));
        UserProfile.UserSummary summary = user.getSummary();
        binding.ascents.setValue(String.valueOf(summary.ascents));
        binding.treks.setValue(String.valueOf(summary.treks));
        // Plans shows the summary's total from getTotalPlans rather than a single field.
        binding.plans.setValue(String.valueOf(summary.getTotalPlans()));
        binding.peaksAdded.setValue(String.valueOf(summary.peaksAdded));
        binding.trailsAdded.setValue(String.valueOf(summary.trailsAdded));
    }

    /**
     * Shows one result line: a status icon, the value and, on failure, the error text.
     */
    private void showResult(ImageView icon, TitleValueRow row, boolean ok, String value, String error) {
        // The icon is the ok or the error circle depending on the flag.
        icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), ok ? R.drawable.ic_status_circle_status_ok : R.drawable.ic_status_circle_status_error, null));
        // The two picture lines pass a null row, since they have only an icon; the error text is
        // set only when the item failed.
        if (row != null) {
            row.setValue(value);
            if (!ok) row.setDescription(error);
        }
    }

    /**
     * Each line reads done over total, for example 2 reset peaks out of 3 added gives "2/3",
     * beside the icon chosen by that item's own check.
     */
    private void showReport(UserProfile.UserRemovalReport report) {
        binding.resultsCont.setVisibility(View.VISIBLE);
        showResult(binding.profilePictureRemovedIco, null, report.profilePictureRemoved, null, null);
        showResult(binding.backgroundPicRemovedIco, null, report.backgroundPictureRemoved, null, null);
        showResult(binding.peaksResetIco, binding.peaksReset, report.allPeaksReset(),
                report.peaksResetCount + "/" + report.peaksAddedCount, report.peaksResetError);
        showResult(binding.trailsResetIco, binding.trailsReset, report.allTrailsReset(),
                report.trailsResetCount + "/" + report.trailsAddedCount, report.trailsResetError);
        // Successes are counted as size minus failures, so 5 records with 1 failure read "4/5";
        // friends use the same arithmetic.
        showResult(binding.recordsIco, binding.records.getTitleValueRow(), report.allRecordsCleanedUp(),
                (report.records.size() - report.countRecordFailures()) + "/" + report.records.size(), report.recordsError);
        showResult(binding.commentsIco, binding.comments, report.allCommentsRemoved(),
                report.commentsRemovedCount + "/" + report.commentsCount, report.commentsRemoveError);
        showResult(binding.friendsResultIco, binding.friendsResult, report.friendsCleanedUp(),
                (report.friends.size() - report.countFriendFailures()) + "/" + report.friends.size(), report.friendsError);
    }

    /**
     * Cancels load and removal with interruption when the dialog leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loadFuture != null) loadFuture.cancel(true);
        if (removeFuture != null) removeFuture.cancel(true);
    }

    /**
     * Sets up the Remove button, then either closes on a missing scope or loads or redraws the
     * user.
     */
    @Override
    public void show() {
        // Must run first: AlertDialog creates its buttons only when shown.
        super.show();
        // The logged user is read on every show, so a scope change between shows is seen.
        scopeChecker = new LoggedUser(getContext());
        Button button = super.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(getContext().getResources().getColor(R.color.redDark));
            // Hidden until showUser makes it visible.
            button.setVisibility(View.GONE);
            // Setting the button's own View listener bypasses AlertDialog's default click
            // handling, so pressing Remove does not dismiss the dialog and the report can be shown
            // in it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A removal still in flight is cancelled before a new one is submitted.
                    if (removeFuture != null) removeFuture.cancel(true);
                    removeFuture = taskRunner.submitWithResult(new RemoveUserRequest(getContext(), userId, new BaseRequest.Callback<UserProfile.UserRemovalReport>() {
                        @Override
                        public void onResult(UserProfile.UserRemovalReport report, Response response) {
                            binding.progress.setVisibility(View.GONE);
                            showReport(report);
                            // The removed flag alone decides between the success toast and the
                            // report's error text.
                            if (report.removed) {
                                Toast.makeText(getContext(), getContext().getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), report.removeError, Toast.LENGTH_SHORT).show();
                            }
                            // Hiding Remove stops the same account from being submitted twice.
                            Button button = RemoveUserDialog.super.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (button != null) button.setVisibility(View.GONE);
                            // Passes the user loaded for display, not the report.
                            if (report.removed && listener != null) listener.onRemoved(loadedUser);
                        }

                        @Override
                        public Context getErrorContext(Response response) {
                            binding.progress.setVisibility(View.GONE);
                            return getContext();
                        }
                    }));
                    // The progress bar stays up until one of the two callbacks hides it.
                    binding.progress.setVisibility(View.VISIBLE);
                }
            });
        }
        // Without the user view scope the dialog closes and nothing is loaded.
        if (!scopeChecker.hasAdminScope("user.view")) {
            // The toast text ends with the missing scope name, " user.view".
            Toast.makeText(getContext(), getContext().getString(R.string.Access_denied_missing_scope) + " user.view", Toast.LENGTH_SHORT).show();
            dismiss();
        } else {
            // A user kept from an earlier show is redrawn without a new request.
            if (loadedUser == null) loadUser();
            else showUser(loadedUser);
        }
    }
}

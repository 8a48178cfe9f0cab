/*
 * Shows the outcome of one record update as a row: the peak names, a description and two status
 * icons. The database icon turns green when there is no error, or red, and then tapping it shows
 * the error in a toast. The email icon turns blue and shows the owner mail text on tap, or red and
 * shows the mail error. Each message is stored as the icon's tag and read back by its click
 * listener.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.RecordUpdateResultRowBinding;
import eu.branevex.peakfinder.model.Record;

public class UpdateView extends FrameLayout {

    private RecordUpdateResultRowBinding binding;

    /**
     * Kept only so getUpdateResult can return the result last shown.
     */
    private Record.UpdateResult updateResult;

    public UpdateView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        binding = RecordUpdateResultRowBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());
    }

    public Record.UpdateResult getUpdateResult() {
        return updateResult;
    }

    public void setUpdateResult(Record.UpdateResult updateResult) {
        this.updateResult = updateResult;

        binding.name.setText(updateResult.getPeakNamesText(getContext()));
        binding.description.setText(updateResult.description);

        // Clearing the tag and listener on success means a row given a new result does not keep
        // showing an earlier error.
        if (!updateResult.hasError()) {
            binding.databaseIco.setColorFilter(getResources().getColor(R.color.green));
            binding.databaseIco.setTag(null);
            binding.databaseIco.setOnClickListener(null);
        } else {
            binding.databaseIco.setColorFilter(getResources().getColor(R.color.redDark));
            binding.databaseIco.setTag(updateResult.error);
            binding.databaseIco.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds updateResult.error from the branch above and is read back as a
                    // String.
                    Toast.makeText(
                            getContext(), (String) view.getTag(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Unlike the database icon, the email icon has a click listener in both cases; the mail
        // text is shown for the long duration, the mail error for the short one.
        if (!updateResult.hasMailToOwnerError()) {
            binding.emailIco.setColorFilter(getResources().getColor(R.color.blue));
            binding.emailIco.setTag(updateResult.mailToOwner);
            binding.emailIco.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(
                            getContext(), (String) view.getTag(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            binding.emailIco.setColorFilter(getResources().getColor(R.color.redDark));
            binding.emailIco.setTag(updateResult.mailToOwnerError);
            binding.emailIco.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(
                            getContext(), (String) view.getTag(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

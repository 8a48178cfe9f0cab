package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.RecordUpdateResultRowBinding;
import eu.branevex.peakfinder.model.Record;

/**
 * Row showing one update result, with database and email status icons whose click shows the stored
 * tag as a toast.
 */
public class UpdateView extends FrameLayout {

    private RecordUpdateResultRowBinding binding;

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

        binding.name.setText(updateResult.getTitle(getContext()));
        binding.description.setText(updateResult.getDescription());

        // Rows can be rebound, so the no-issue branch clears the tag and listener left by an
        // earlier result.
        if (!updateResult.hasDatabaseIssue()) {
            binding.databaseIcon.setColorFilter(getResources().getColor(R.color.green));
            binding.databaseIcon.setTag(null);
            binding.databaseIcon.setOnClickListener(null);
        } else {
            binding.databaseIcon.setColorFilter(getResources().getColor(R.color.redDark));
            binding.databaseIcon.setTag(updateResult.databaseTag);
            // The listener reads the message from the view tag at click time, so the tag must be a
            // String.
            binding.databaseIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(
                            getContext(), (String) view.getTag(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The email icon is clickable in both states. It shows emailTag in blue when there is no
        // issue, and emailErrorTag in red when there is one.
        if (!updateResult.hasEmailIssue()) {
            binding.emailIcon.setColorFilter(getResources().getColor(R.color.blue));
            binding.emailIcon.setTag(updateResult.emailTag);
            binding.emailIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The long duration is used only for the non-error email message.
                    Toast.makeText(
                            getContext(), (String) view.getTag(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            binding.emailIcon.setColorFilter(getResources().getColor(R.color.redDark));
            binding.emailIcon.setTag(updateResult.emailErrorTag);
            binding.emailIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(
                            getContext(), (String) view.getTag(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

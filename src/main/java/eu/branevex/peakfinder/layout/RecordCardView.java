/*
 * Fills a feed card from a Record: the author row with its date range, the like button, the peak
 * title, the verified badge, the description, the likes and comments row, the track summary and
 * the first picture. bindRecord resets and sets each part on every call, so the same card can be
 * rebound to another record. The like button feeds its state back into the likes row. In the
 * layout editor, a random track fills the summary row as a preview.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.binding.RecordRowMainBinding;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Record.RecordType;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;

public class RecordCardView extends FrameLayout {
    private RecordRowMainBinding binding;

    public int recordId = 0;
    /**
     * Shared click handler that expects the clicked view's tag to be an Intent set beforehand and
     * starts it from that view's context; any other tag fails the cast.
     */
    public static View.OnClickListener openIntentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = (Intent) view.getTag();
            view.getContext().startActivity(intent);
        }
    };

    public RecordCardView(Context context) {
        super(context);
        this.initViews();
    }

    private void initViews() {
        binding = RecordRowMainBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());

        binding.userRow.getNameView().setText("");
        binding.userRow.getDescriptionView().setText("");
        binding.recordDescription.setText("");
 
        // When the like state flips, the likes row is given the viewer's new state and recounts,
        // keeping the count and button in step without a reload.
        binding.likeButton.setInteractionListener(new LikeButton.InteractionListener() {
            @Override
            public void onLikeChanged(boolean liked) {
                binding.likesCommentsRow.setLikedByMe(liked);
                binding.likesCommentsRow.refreshLikes();
            }
        });

        if (this.isInEditMode()) {
            Track2 track = Track2.createRandomTrack();
            binding.summaryRow.setValues(track);
        }
    }


    public void bindRecord(Record record, LoggedUser loggedUser) {
        // Clearing the tag and listener first stops a rebound card from keeping the peak link of a
        // previously bound ascent.
        binding.title.setTag(null);
        binding.title.setOnClickListener(null);
        this.recordId = record.id;
        binding.userRow.setUser(record.getUser());
        binding.userRow.getDescriptionView().setVisibility(VISIBLE);
        binding.userRow.getDescriptionView().setText(DisplayUtils.DurationFormatter.formatRange(record.getDateBegin(), record.getDateEnd(), MainActivity.dateFormat, MainActivity.dayMonthFormat));
        binding.likeButton.bindLikeState(record, loggedUser);
        // Only a viewer with a user id may like, so the button is hidden for everyone else.
        if (loggedUser.hasUserId()) {
            binding.likeButton.setVisibility(VISIBLE);
        } else {
            binding.likeButton.setVisibility(GONE);
        }
        binding.title.setText(record.getPeakNamesText(this.getContext()));
        if (record.getType() == RecordType.ASCENT) {
            // The title links to the peak page only for an ascent with exactly one peak; the peak
            // id travels in the tag and is read back at click time. Example: peak ids [42] opens
            // peak 42, while two ids leave the title without a click handler.
            if ((record.getPeakIds().size() == 1)) {
                binding.title.setTag(record.getPeakIds().get(0));
                binding.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A failed cast or start is printed rather than crashing the list.
                        try {
                            int peakId = (Integer) view.getTag();
                            RecordCardView.this.getContext().startActivity(PeakActivity.newIntent(RecordCardView.this.getContext(), peakId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            record.getType();
            RecordType trekType = RecordType.TREK;
        }

        if ((record.verified)) {
            binding.verified.setVisibility(VISIBLE);
        } else {
            binding.verified.setVisibility(GONE);
        }

        if ((record.description.length() == 0)) {
            binding.recordDescription.setVisibility(GONE);
        } else {
            binding.recordDescription.setVisibility(VISIBLE);
            binding.recordDescription.setText(record.description);
        }

        binding.likesCommentsRow.populate(record.getLikes(), record.getLikesPreview(), record.commentsCount, record.getComments());
        binding.summaryRow.setRawValues(record.trackDuration, record.trackLength, record.trackElevGain, record.trackElevLoss);
        // Only the first picture is shown; with none, the placeholder view takes its place.
        if ((record.getPictures().size() > 0)) {
            binding.picture.setVisibility(VISIBLE);
            binding.picture.setImageBitmap(record.getPictures().get(0).bitmap);
            binding.noPictures.setVisibility(GONE);
        } else {
            binding.picture.setVisibility(GONE);
            binding.noPictures.setVisibility(VISIBLE);
        }
    }

    public ImageView getPictureView() {
        return binding.picture;
    }

}

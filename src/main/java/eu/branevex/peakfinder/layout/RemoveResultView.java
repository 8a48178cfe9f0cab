/*
 * Shows the outcome of removing one plan record: its names and description, status icons for the
 * database entry, comments, pictures and mail to the owner, and a gallery of the record's
 * pictures. Each status icon is green or blue on success and red on failure. Its tag holds the
 * message that a tap shows as a toast, so each click handler only reads the tag. setRemoveResult
 * stores the record for getRemoveResult and rebinds every part.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.model.Record.PlanRecord;

public class RemoveResultView extends FrameLayout {
    private PlanRecord result;

    private View topSeparator;
    private TextView nameView;
    private TextView descriptionView;
    private ImageView databaseIcon;
    private ImageView commentsIcon;
    private ImageView picturesIcon;
    private ImageView emailIcon;
    private LinearLayout picturesContainer;
    private GalleryLayoutSimple pictureGallery;
    private View bottomSeparator;

    public RemoveResultView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated against this frame without attaching, so the row's layout parameters are
        // resolved for this parent and addView attaches it once.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.record_remove_result_row, this, false);
        addView(view);

        topSeparator = view.findViewById(R.id.separatorTop);
        nameView = view.findViewById(R.id.name);
        descriptionView = view.findViewById(R.id.description);
        databaseIcon = view.findViewById(R.id.databaseIco);
        commentsIcon = view.findViewById(R.id.commentsIco);
        picturesIcon = view.findViewById(R.id.picturesIco);
        emailIcon = view.findViewById(R.id.email);
        picturesContainer = view.findViewById(R.id.picturesCont);
        pictureGallery = view.findViewById(R.id.pictures);
        bottomSeparator = view.findViewById(R.id.separatorBot);
    }

    public PlanRecord getRemoveResult() {
        return this.result;
    }

    public void setRemoveResult(PlanRecord r) {
        this.result = r;
        this.nameView.setText(r.getPeakNamesText(getContext()));
        this.descriptionView.setText(r.description);

        // The database entry is always shown as removed; its earlier tag and listener are cleared
        // so no toast from a previous binding remains.
        databaseIcon.setColorFilter(getResources().getColor(R.color.green));
        databaseIcon.setTag(null);
        databaseIcon.setOnClickListener(null);

        // Comments count as removed only when the removed count equals the total. Example: 3 of 3
        // gives green with the text "3 " plus the cnt_removed string, while 2 of 3 shows red with
        // the stored comment removal error.
        if(r.commentsRemovedCount == r.commentsCount) {
            commentsIcon.setColorFilter(getResources().getColor(R.color.green));
            commentsIcon.setTag(r.commentsCount + " " + getContext().getResources().getString(R.string.cnt_removed));
            commentsIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String)v.getTag();
                    Toast.makeText(getContext(), tag, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            commentsIcon.setColorFilter(getResources().getColor(R.color.redDark));
            commentsIcon.setTag(r.commentsRemoveError);
            commentsIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String)v.getTag();
                    Toast.makeText(getContext(), tag, Toast.LENGTH_SHORT).show();
                }
            });
        }


        // Success means no picture URL failed to be removed. The green message then reports the
        // record's total picture count, while the red one reports only how many failed, followed
        // by the cnt_pictures string.
        if(r.pictureUrlsNotRemoved.size() == 0) {
            picturesIcon.setColorFilter(getResources().getColor(R.color.green));
            picturesIcon.setTag(r.getPictureCount() + " " + getContext().getResources().getString(R.string.cnt_removed));
            picturesIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String)v.getTag();
                    Toast.makeText(getContext(), tag, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            picturesIcon.setColorFilter(getResources().getColor(R.color.redDark));
            picturesIcon.setTag(r.pictureUrlsNotRemoved.size() + " " + getContext().getResources().getString(R.string.cnt_pictures));
            picturesIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String)v.getTag();
                    Toast.makeText(getContext(), tag, Toast.LENGTH_SHORT).show();
                }
            });
        }


        // Without a mail error the icon is blue and a tap shows the mail text as a long toast;
        // with an error it turns red and shows the error as a short one.
        if(r.hasMailToOwnerError() == false) {
            emailIcon.setColorFilter(getResources().getColor(R.color.blue));
            emailIcon.setTag(r.mailToOwner);
            emailIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String)v.getTag();
                    Toast.makeText(getContext(), tag, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            emailIcon.setColorFilter(getResources().getColor(R.color.redDark));
            emailIcon.setTag(r.mailToOwnerError);
            emailIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String)v.getTag();
                    Toast.makeText(getContext(), tag, Toast.LENGTH_SHORT).show();
                }
            });
        }


        // Old thumbnails are removed first so rebinding does not stack pictures; each picture gets
        // a new ImageView that requests its parent's full size and is center-cropped.
        pictureGallery.removeAllViews();
        // The container is made visible even when the record has no pictures.
        picturesContainer.setVisibility(VISIBLE);
        for(Photo picture : r.getPictures()) {
            ImageView pictureView = new ImageView(getContext());

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            pictureView.setLayoutParams(layoutParams);

            pictureView.setImageBitmap(picture.bitmap);
            pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pictureGallery.addView(pictureView);
        }


    }

}

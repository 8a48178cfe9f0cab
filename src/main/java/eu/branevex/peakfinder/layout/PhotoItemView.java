/*
 * Wraps one picture thumbnail for a record list. setForPeak or setForUser read a JSON object into
 * the public picture and recordId fields and show the bitmap. Taps and long presses on the image
 * go to an optional InteractionListener, which receives this view so it can read those fields. The
 * two setters differ only in the key that holds the record id.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.binding.RecordImageViewBinding;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItemView extends FrameLayout {

    private RecordImageViewBinding binding;
    private InteractionListener interactionListener;
    /**
     * Starts as an empty Photo so the setters have a bitmap source even if the first parse fails;
     * a failed parse keeps the previous picture.
     */
    public Photo picture = new Photo();
    public int recordId = 0;

    public PhotoItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
       binding = RecordImageViewBinding.inflate(LayoutInflater.from(getContext()));
       addView(binding.getRoot());

       binding.picture.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if (interactionListener != null) {
                   interactionListener.onPictureClick(PhotoItemView.this);
               }
           }
       });
        binding.picture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (interactionListener != null) {
                    interactionListener.onPictureLongClick(PhotoItemView.this);
                }
                // Returning false leaves the long press unconsumed, so the platform may still
                // deliver the ordinary click on release.
                return false;
            }
        });
    }

    public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    public void setForPeak(JSONObject object) {
        try {
            picture = new Photo(object.getJSONArray("picture"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parsed in its own try so a missing id does not discard the picture already read; on
        // failure recordId keeps its earlier value.
        try {
            recordId = object.getInt("record_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        binding.picture.setImageBitmap(picture.bitmap);
    }

    public void setForUser(JSONObject object) {
        try {
            picture = new Photo(object.getJSONArray("picture"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            recordId = object.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        binding.picture.setImageBitmap(picture.bitmap);
    }

    public void setInteractionListener(PhotoItemView.InteractionListener listener) {
        this.interactionListener = listener;
    }


    public interface InteractionListener {
        void onPictureLongClick(PhotoItemView photoItemView);
        void onPictureClick(PhotoItemView photoItemView);
    }
}

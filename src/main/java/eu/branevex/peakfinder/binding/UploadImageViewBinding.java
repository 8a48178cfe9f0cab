/*
 * Binds the image upload widget layout: a RelativeLayout root holding an UploadImageViewPassive
 * and two FrameLayouts with the ids clear and rotateCW. inflate creates the tree and bind finds
 * each child. A holder is only built when all three views are present.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.UploadImageViewPassive;

public final class UploadImageViewBinding {
    private final RelativeLayout root;

    public final FrameLayout clear;

    public final FrameLayout rotateCW;

    public final UploadImageViewPassive uploadImageView;

    private UploadImageViewBinding(RelativeLayout root, FrameLayout clear, FrameLayout rotateCW,
            UploadImageViewPassive uploadImageView) {
        this.root = root;
        this.clear = clear;
        this.rotateCW = rotateCW;
        this.uploadImageView = uploadImageView;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * Without a parent, the returned root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static UploadImageViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is used for layout params during inflation. Attaching happens separately through
     * addView, so attachToParent true with a null parent throws NullPointerException.
     */
    public static UploadImageViewBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.upload_image_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static UploadImageViewBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // The order is clear, then rotateCW, then uploadImageView. With clear and uploadImageView
        // both missing, the message names clear.
        missingId: {
            id = R.id.clear;
            FrameLayout clear = (FrameLayout) rootView.findViewById(id);
            if (clear == null) {
                break missingId;
            }

            id = R.id.rotateCW;
            FrameLayout rotateCW = (FrameLayout) rootView.findViewById(id);
            if (rotateCW == null) {
                break missingId;
            }

            id = R.id.uploadImageView;
            UploadImageViewPassive uploadImageView = (UploadImageViewPassive) rootView.findViewById(id);
            if (uploadImageView == null) {
                break missingId;
            }

            // rootView must be a RelativeLayout, or this cast throws ClassCastException after all
            // three lookups succeed.
            return new UploadImageViewBinding((RelativeLayout) rootView, clear, rotateCW,
                    uploadImageView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Wraps a preview image with clear and rotate buttons and tracks whether the picture differs from
 * an original one, so a caller can ask what to send. setOriginalBitmap loads a starting image and
 * marks it unedited, while setImageBitmap and both buttons mark it edited. getPictureDataUrl turns
 * these two flags and the shown bitmap into "keep", "remove" or an encoded image.
 * UploadImageViewPassive holds the bitmap that every path reads.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import shared.ui.utils.BitmapUtils;
import eu.branevex.peakfinder.R;

/* Full view for choosing an image */

public class UploadImageView extends FrameLayout {

    public FrameLayout rotateButton, clearButton;
    public UploadImageViewPassive passiveImage;

    /**
     * Passed as the limit to BitmapUtils.scaleToMax for each incoming bitmap; zero or a negative
     * value skips scaling.
     */
    public int maxDimension = 1500 * 1500;

    /**
     * Set only by a non-null setOriginalBitmap and never cleared in this class.
     */
    private boolean hasOriginal = false;
    private boolean imageEdited = false;

    public UploadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.upload_image_view, this, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(v);

        passiveImage = v.findViewById(R.id.uploadImageView);
        clearButton = v.findViewById(R.id.clear);
        rotateButton = v.findViewById(R.id.rotateCW);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The passive view falls back to its placeholder; if an original was loaded,
                // getPictureDataUrl now returns "remove".
                passiveImage.setImageBitmap(null);
                imageEdited = true;
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passiveImage.bitmap == null) {
                    return;
                }

                // Bitmap.createBitmap rejects a zero width or height, so an empty bitmap is left
                // as it is.
                if (passiveImage.bitmap.getWidth() == 0 || passiveImage.bitmap.getHeight() == 0) return;

                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // A 90 degree clockwise rotation swaps the sides, e.g. 800x600 becomes 600x800;
                // the filter flag smooths the resampled pixels.
                Bitmap bmRotated = Bitmap.createBitmap(passiveImage.bitmap, 0, 0, passiveImage.bitmap.getWidth(), passiveImage.bitmap.getHeight(), matrix, true);
                passiveImage.setImageBitmap(bmRotated);

                imageEdited = true;
            }
        });
    }

    /**
     * Example: original loaded then rotated gives the new JPEG data URL; original loaded then
     * cleared gives "remove"; no original and no image gives the passive view's empty string.
     */
    public String getPictureDataUrl() {
        if (hasOriginal && !imageEdited) {
            return "keep";
        } else if (hasOriginal && imageEdited && passiveImage.bitmap == null) {
            return "remove";
        } else return passiveImage.getDataUrl();
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (maxDimension > 0) {
            bitmap = BitmapUtils.scaleToMax(bitmap, maxDimension);
        }

        passiveImage.setImageBitmap(bitmap);
        imageEdited = true;
    }

    /**
     * A null bitmap is ignored and leaves both flags as they were.
     */
    public void setOriginalBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (maxDimension > 0) {
                bitmap = BitmapUtils.scaleToMax(bitmap, maxDimension);
            }

            passiveImage.setImageBitmap(bitmap);
            hasOriginal = true;
            imageEdited = false;
        }

    }
}

/*
 * Image view that keeps the last bitmap set on it in the public bitmap field, which
 * UploadImageView reads to rotate and checks for null. It encodes that bitmap as a JPEG data URL
 * on request and shows a placeholder drawable when it has none.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import shared.ui.utils.BitmapUtils;
import eu.branevex.peakfinder.R;

/* A passive view for displaying any image. */

public class UploadImageViewPassive extends AppCompatImageView {

    public Bitmap bitmap = null;

    public UploadImageViewPassive(Context context) {
        super(context);
        initView();
    }

    public UploadImageViewPassive(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setImageDrawable(getResources().getDrawable(R.drawable.no_image_200));
        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public String getDataUrl() {
        // No bitmap yields an empty string rather than null.
        if (bitmap == null) return "";

        return BitmapUtils.toDataUrl(bitmap, Bitmap.CompressFormat.JPEG);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        // Clearing the image shows the placeholder as the background.
        if (bitmap == null) {
            super.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_image_200));
        }

        super.setImageBitmap(bitmap);
    }
}

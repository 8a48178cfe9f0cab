/*
 * Wraps an image preview with clear and rotate buttons and tracks whether the picture differs from
 * an optional original, so getPictureDataUrl can answer "keep", "remove" or the image data.
 * setOriginalBitmap marks the starting point, and loading, clearing or rotating sets the modified
 * flag.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.location.BitmapUtils;
import eu.branevex.peakfinder.binding.UploadImageViewBinding;

public class UploadImageView extends FrameLayout{

	private UploadImageViewBinding binding;

	/**
	 * Area limit in pixels, passed to BitmapUtils.scaleToArea whenever an image is set; zero or
	 * less skips scaling.
	 */
	public int maxPixels = 1500 * 1500;

	private boolean hasOriginal = false;
	private boolean modified = false; // from loaded


	public UploadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	private void initViews() {
		binding = UploadImageViewBinding.inflate(LayoutInflater.from(getContext()));
		addView(binding.getRoot());

		binding.clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				binding.uploadImageView.setImageBitmap(null);
				modified = true; // modified by clearing
			}
		});
		binding.rotateCW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bitmap.createBitmap rejects zero sizes, so a missing or empty image is left as
				// it is.
				if (binding.uploadImageView.bitmap == null) { return; }
				if (binding.uploadImageView.bitmap.getWidth() == 0) { return; }
				if (binding.uploadImageView.bitmap.getHeight() == 0) { return; }

				Matrix matrix = new Matrix();
				// Rotates 90 degrees with filtering, so width and height swap in the result.
				matrix.postRotate(90);
				Bitmap rotatedBitmap = Bitmap.createBitmap(binding.uploadImageView.bitmap, 0, 0, binding.uploadImageView.bitmap.getWidth(), binding.uploadImageView.bitmap.getHeight(), matrix, true);
				binding.uploadImageView.setImageBitmap(rotatedBitmap);
				modified = true; // modified by rotating
			}
		});
	}

	/**
	 * Returns "keep" for an untouched original and "remove" for an original that was cleared.
	 * Otherwise it returns the JPEG data URL, or an empty string when nothing is shown, as when no
	 * original was set and the image was cleared.
	 */
	public String getPictureDataUrl() {

		if ((hasOriginal == true) && (modified == false)) {
			return "keep";
		}
		if ((hasOriginal == true) && (modified == true) && binding.uploadImageView.bitmap == null) {
			return "remove";
		}
		return binding.uploadImageView.getDataUrl();
	}

	public UploadImageViewPassive getUploadImageViewPassive() {
		return binding.uploadImageView;
	}
	public void setImageBitmap(Bitmap bitmapToSet) {
		Bitmap scaledBitmap = bitmapToSet;
		if (maxPixels > 0) {
			scaledBitmap = BitmapUtils.scaleToArea(bitmapToSet, maxPixels);
		}

		binding.uploadImageView.setImageBitmap(scaledBitmap);
		// Marks the image as changed even without an original, so its data is returned rather than
		// "keep".
		modified = true; // modified by loading in image
	}
	/**
	 * A null bitmap is ignored and the flags stay as they were.
	 */
	public void setOriginalBitmap(Bitmap bitmapToSet) {
		// set the original image, which is kept unless it gets modified
		if (bitmapToSet != null) {

			Bitmap scaledBitmap = bitmapToSet;
			if (maxPixels > 0) {
				scaledBitmap = BitmapUtils.scaleToArea(bitmapToSet, maxPixels);
			}

			this.binding.uploadImageView.setImageBitmap(scaledBitmap);
			hasOriginal = true;
			modified = false;
		}
	}

	

}

/*
 * An image view that keeps the last bitmap handed to it in a public field, so the wrapping upload
 * view can rotate it and this class can encode it as a JPEG data URL. While that field is null it
 * paints a card with the app logo over its placeholder drawable.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import app.location.BitmapUtils;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.CardRenderer;

public class UploadImageViewPassive extends AppCompatImageView {

	/**
	 * Mirrors the shown image; null means there is no picture and switches on the card.
	 */
	public Bitmap bitmap = null;
	private Drawable logo = null;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public UploadImageViewPassive(Context context) {
        super(context);
		init();
    }
    public UploadImageViewPassive(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();
	}
    private void init() {
		setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.no_image_200, null));
		setAdjustViewBounds(true);
		setScaleType(ScaleType.CENTER_CROP);
		logo = MainActivity.loadDrawableWithMutate(getContext(), R.drawable.app_logo_mountains_lines, true);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// dispatchDraw runs after onDraw, so the card lies on top of the placeholder set in init.
		if (bitmap == null) {
			CardRenderer.drawCard(getContext(), canvas, (int)w, (int)h, logo, 0, paint, null, null);
		}
		super.dispatchDraw(canvas);
	}

	public String getDataUrl() {
		// get the data url of the image

		if (bitmap == null) {
			// An empty string stands for no image; UploadImageView passes it through when no
			// original exists.
			return "";
		}
		return BitmapUtils.toBase64WithFormat(bitmap, Bitmap.CompressFormat.JPEG);
	}


	@Override
	public void setImageBitmap(Bitmap bitmapToSet) {
		// Recorded before the super call so getDataUrl and dispatchDraw see the same bitmap, null
		// included.
		bitmap = (bitmapToSet == null) ? null : bitmapToSet; // set local bitmap

		super.setImageBitmap((bitmapToSet == null)?null:bitmapToSet);
	}

}

/*
 * Draws a bitmap clipped to a rounded rectangle and scaled by the scale type, with an optional
 * border along the rounded edge. When there is no drawable, the placeholder and the clamped radius
 * are passed to CardRenderer.drawCard instead. onDraw replaces the superclass drawing entirely, so
 * only BitmapDrawable content appears and other drawable types draw nothing. Each setter redraws
 * the view.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.CardRenderer;

public class RoundedImageView extends AppCompatImageView {

	private float radius = 0;
	private float borderWidth = 0;
	private int borderColor = Color.WHITE;
	private Drawable placeholder = null;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path clipPath = new Path();
	private RectF bounds = new RectF();
	private Rect destRect = new Rect();

	public RoundedImageView(Context context) {
		super(context);
		init();
	}
	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		radius = a.getDimension(3, radius);
		borderWidth = a.getDimension(1, borderWidth);
		borderColor = a.getColor(0, borderColor);
		placeholder = a.getDrawable(2);
		a.recycle();
		
		init();
	}
	
	private void init() {

	}

	public int getBorderColor() {
		return borderColor;
	}
	public float getBorderWidth() {
		return borderWidth;
	}
	
	public float getRadius() {
		return radius;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();

		if (w == 0 || h == 0) {
			return;
		}

		final float minSide = Math.min(w, h);
		final float maxSide = Math.max(w, h);

		ScaleType scaleType = getScaleType();

		// The radius is capped at half the shorter side: a 100×60 view with radius 40 draws with
		// 30.
		final float radius = this.radius > minSide / 2 ? minSide / 2 : this.radius;

		if (getDrawable() == null && placeholder != null) {
			CardRenderer.drawCard(getContext(), canvas, w, h, placeholder, radius, null, null, null);
		}

		final Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}

		final ColorFilter colorFilter = getColorFilter();
		
		if (!(drawable instanceof BitmapDrawable)) {
			return;
		}
		
		final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null)
		{
			return;
		}
		
		final int saveCount = canvas.save();
		// Drawing is centred on the view, so the clip and the destination rectangle are built
		// around the origin. restoreToCount at the end undoes both the translation and the clip.
		canvas.translate(w / 2f, h / 2f);
		
		clipPath.rewind();
		bounds.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
		clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		
		canvas.clipPath(clipPath);
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		double bitmapRatio = bitmapWidth / (double)bitmapHeight;

		double imageRatio = w / (double)h;

		// CENTER, and any scale type not handled below, draws the bitmap at its pixel size.
		if (scaleType == ScaleType.CENTER) {
			// the bitmap keeps its own size
		}
		else if (scaleType == ScaleType.CENTER_CROP) {
			// CENTER_CROP covers the view. For a 200×100 view and a 300×300 bitmap, ratio 1 is not
			// above 2, so the bitmap is drawn at 200×200 and the clip trims 50 from the top and
			// the bottom.
			if (bitmapRatio > imageRatio) {
				bitmapHeight = getHeight();
				bitmapWidth = (int)(bitmapHeight * bitmapRatio);
			}
			else {
				bitmapWidth = getWidth();
				bitmapHeight = (int)(bitmapWidth / bitmapRatio);
			}
		}
		else if (scaleType == ScaleType.CENTER_INSIDE) {
			// CENTER_INSIDE fits the bitmap inside the view instead, so the same case gives
			// 100×100.
			if (bitmapRatio > imageRatio) {
				bitmapWidth = getWidth();
				bitmapHeight = (int)(bitmapWidth / bitmapRatio);
			}
			else {
				bitmapHeight = getHeight();
				bitmapWidth = (int)(bitmapHeight * bitmapRatio);
			}
		}

		// Integer halving drops a pixel on odd sizes: a width of 201 spans -100 to 100.
		destRect.set(-bitmapWidth / 2, -bitmapHeight / 2, bitmapWidth / 2, bitmapHeight / 2);

		if (colorFilter == null) {
			canvas.drawBitmap(bitmap, null, destRect , null);
		}
		else {
			paint.setColorFilter(colorFilter);
			canvas.drawBitmap(bitmap, null, destRect , paint);
			paint.setColorFilter(null);
		}

		if (borderWidth > 0 && Color.alpha(borderColor) > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			paint.setStrokeWidth(borderWidth);
			paint.setColorFilter(null);
			
			clipPath.rewind();
			// The stroke is centred on its path, so insetting by half the width keeps the whole
			// stroke inside the clip. The corner radius shrinks by the same amount: width 4 and
			// radius 20 give an inset of 2 and a radius of 18.
			bounds.set(-w / 2f + borderWidth / 2, -h / 2f + borderWidth / 2, w / 2f - borderWidth / 2, h / 2f - borderWidth / 2);
			clipPath.addRoundRect(bounds, radius - borderWidth / 2, radius - borderWidth / 2, Path.Direction.CW);
			
			canvas.drawPath(clipPath, paint);
		}

		canvas.restoreToCount(saveCount);
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
		invalidate();
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
		invalidate();
	}

	public void setRadius(double radius) {
		this.radius = (float)radius;
		invalidate();
	}
	
}

/*
 * Image view that draws a compass itself, on a canvas whose origin is moved to the view's center.
 * It paints a light gray background clipped to rounded corners, then an optional background
 * drawable, an optional inset stroke, and a pointer bitmap rotated by the current bearing. Corner
 * radius, stroke width and stroke color are read once from XML attributes in the constructor.
 * setRotation and setColor change the bearing and the pointer tint, then invalidate so onDraw
 * repaints.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.location.BitmapUtils;
import eu.branevex.peakfinder.R;

public class CompassView extends AppCompatImageView {
	// Rotation value
	private double bearing = 33.0;
	
	private Bitmap pointerBitmap = null;
	/**
	 * Kept here instead of being passed to the superclass, so onDraw can draw it inside the
	 * rounded clip.
	 */
	private Drawable backgroundDrawable;

	// View rounded corners
	private int cornerRadius = 0;
	private int strokeWidth = 0;
	private int strokeColor = 0;
	
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path clipPath = new Path();
    private RectF rectF = new RectF(); 
    
    // Reusable rects
    private Rect srcRect = new Rect();
    private Rect destRect = new Rect();
	
	
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Get attribs
    	TypedArray ats = this.getContext().obtainStyledAttributes(attrs, R.styleable.CompassView);
    	// Indices follow the attribute order in R.styleable.CompassView: 0 is stroke color, 1 is
    	// stroke width and 2 is corner radius. Dimensions are truncated to whole pixels.
    	int defValue = this.cornerRadius;
    	this.cornerRadius = (int)ats.getDimension(2, defValue); // Radius
    	defValue = this.strokeWidth;
    	this.strokeWidth = (int)ats.getDimension(1, defValue); // StrokeWidth
    	int defStrokeColor = this.strokeColor;
    	this.strokeColor = ats.getColor(0, defStrokeColor); // strokeColor
    	ats.recycle();
    	
		this.loadPointer();
	}

	
	private void loadPointer() {
		// Set pointer
		Bitmap sample = BitmapFactory.decodeResource(this.getResources(), R.drawable.compass_pointer_400);
		// Outside edit mode the pointer is tinted dark gray; the editor shows the untinted
		// resource.
		if(!this.isInEditMode())
			this.pointerBitmap = BitmapUtils.applyColor(sample, this.getResources().getColor(R.color.grayDk), true);
		else
			this.pointerBitmap = sample;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Define sizes
		int w = this.getWidth();
		int h = this.getHeight();
		
		// The corner radius is capped at half the shorter side. For example, a 100x60 view with
		// radius 40 uses 30, which gives fully round ends.
		int minSize = Math.min(w, h);
		
		// Get real corner
		int realCorner = this.cornerRadius > minSize / 2 ? minSize / 2 : this.cornerRadius;
		// Clear view
		canvas.drawColor(Color.TRANSPARENT);
		// Save
		canvas.save();
		// Move origin to center
		canvas.translate((w / (float)2), (h / (float)2));
		
		// Set up a rounded rect and clip to it
		this.clipPath.rewind();
		// The clip rectangle spans the whole view in centered coordinates. The clip is applied
		// only when the capped radius is above zero.
		this.rectF.set(-(w / (float)2), -(h / (float)2), (w / (float)2), (h / (float)2));
		// Clip
		this.clipPath.addRoundRect(this.rectF, realCorner, realCorner, Path.Direction.CW);
		// Apply path
		if(realCorner > 0)
			canvas.clipPath(this.clipPath);

		// Background
		canvas.drawColor(this.getResources().getColor(R.color.grayLt));
		
		// Check img
		if(this.backgroundDrawable != null) {
			// Using w - w/2 instead of w/2 keeps odd sizes fully covered; for w = 101 the bounds
			// run from -50 to 51.
			this.backgroundDrawable.setBounds(-(w / 2), -(h / 2), w - (w / 2), h - (h / 2));
			this.backgroundDrawable.draw(canvas);
		}
		
		// Draw stroke
		if(this.strokeWidth > 0 && Color.alpha(this.strokeColor) > 0) {
			// Consider stroke width
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setColor(this.strokeColor);
			// The stroke path is inset by half the width and its corners shrink by the same
			// amount, so the whole stroke stays inside the clip. For example, width 4 with radius
			// 12 traces a path with radius 10.
			this.strokePaint.setStrokeWidth(this.strokeWidth);
			
			// Clip again
			this.clipPath.rewind();
			// Set up a rounded rect inset by half the stroke
			this.rectF.set(-(w / (float)2) + (this.strokeWidth / (float)2), -(h / (float)2) + (this.strokeWidth / (float)2), (w / (float)2) - (this.strokeWidth / (float)2), (h / (float)2) - (this.strokeWidth / (float)2));
			// Clip
			this.clipPath.addRoundRect(this.rectF, realCorner - (this.strokeWidth / (float)2), realCorner - (this.strokeWidth / (float)2), Path.Direction.CW);
			// Draw stroke
			canvas.drawPath(this.clipPath, this.strokePaint);
		}
		
		// Draw compass pointer
		if(this.pointerBitmap != null) {
			// Rotate canvas
			canvas.rotate((float)this.bearing);
			// Get dimensions and adjust
			int pointX = (int)(minSize * 0.7);
			// Adjust source rect
			this.srcRect.set(0, 0, pointerBitmap.getWidth(), this.pointerBitmap.getHeight());
			// Adjust dest rectangle
			this.destRect.set(-(pointX / 2), -(pointX / 2), +(pointX / 2), (pointX / 2));
			// Paint
			canvas.drawBitmap(this.pointerBitmap, null, this.destRect, null);
		}
		
		// Close
		canvas.restore();
	}
	
	/**
	 * The size is taken from each spec as given, ignoring its mode and the image drawable, so the
	 * view fills whatever size the parent offers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set size
		this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
	
	@Override
	public void setBackground(Drawable bgd) {
		this.backgroundDrawable = bgd;
	}
	
	/**
	 * The tint is applied to the current pointerBitmap, which may already carry an earlier tint.
	 */
	public void setColor(int color) {
		// Consider pointer color
		if(!this.isInEditMode())
			this.pointerBitmap = BitmapUtils.applyColor(this.pointerBitmap, color, true);
		// Redraw
		this.invalidate();
	}
	
	/**
	 * This overloads View.setRotation(float) with a double. It does not rotate the view itself;
	 * onDraw turns only the pointer, by this many degrees clockwise.
	 */
	public void setRotation(double bearing) {
		this.bearing = bearing;
		// Call onDraw 
		this.invalidate();
	}
}

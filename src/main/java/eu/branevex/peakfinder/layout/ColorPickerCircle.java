package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eu.branevex.peakfinder.session.DisplayUtils;

/**
 * Square hue wheel. Hue runs clockwise from red at the top. The centre shows the selected color
 * inside a white ring, and a stroked thumb marks the touch point.
 */
public class ColorPickerCircle extends View {
	public interface InteractionListener {
		public void onColorRelease(int color);
		public void onColorPress(int color);
		public void onColorDrag(int color);
	}
	
	private Bitmap wheelBitmap = null;
	
	private InteractionListener interactionListener = null;
	
	private Paint fillPaint = null;
	private Paint strokePaint = null;
	
	private int selectedColor = Color.WHITE;
	private int thumbX = 0;
	private int thumbY = 0;
	
	// Bitmap form [x][y]
	private int[][] colorGrid = new int[][]{};
	
	
	public ColorPickerCircle(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.initPaints();
	}
	
	/**
	 * Angle of (x, y) measured clockwise from the positive y axis, in [0, 2π). Example: (1, -1)
	 * gives acos(0.707) + π/2 = 3π/4. At (0, 0) the division is 0/0, so the result is NaN.
	 */
	public static double polarAngle(int x, int y, boolean asDegrees) {
	    double cosCoef = x / Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	    double sinCoef = Math.asin(cosCoef);
	    
	    if(y < 0) {
	        sinCoef = Math.acos(cosCoef) + (Math.PI/2);
	    }
	    if(sinCoef < 0) {
	        sinCoef = 2*Math.PI + sinCoef;
	        sinCoef = Math.toRadians(Math.toDegrees(sinCoef));
	    }
	    
	    if(asDegrees)
	    	return Math.toDegrees(sinCoef);
	    
	    return sinCoef;
	}
	
	private void initPaints() {
		// Fill
		this.fillPaint = new Paint();
		this.fillPaint.setColor(Color.WHITE);
		// Stroke
		this.strokePaint = new Paint();
		this.strokePaint.setColor(Color.BLACK);
		this.strokePaint.setStrokeWidth(DisplayUtils.dpToPx(this.getContext(), 2.0));
		this.strokePaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Runs once; later calls with another size return early and keep the first bitmap and grid.
	 * Pixels farther than size/2 from the centre stay transparent in the bitmap and white in the
	 * grid.
	 */
	public void buildWheel(int size) {
		// Check if already created
		if(this.wheelBitmap != null)
			return;
		
		// Create our new bitmap.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888 );
		
		// Create grid
		this.colorGrid = new int[size][size];

		// Loop of all pixels in the bitmap.
		for(int x = 0; x < size; x++) {
			for(int y = 0; y < size; y++) {
				 // Calculate the distance from the current pixel to the center of the circle, using sqrt((x1-x2)^2 + (y1-y2)^2)
				int distance = (int)Math.sqrt(Math.pow(x - (size/2), 2) + Math.pow((size/2) - y, 2) );
				
				// Calculate which color we need to use for this pixel.
				int color = this.colorAt(x, y);
				
				// Initialize grid element
				this.colorGrid[x][y] = Color.WHITE;
				
				// Check if outside bounds
				if(distance > size/2)
					continue;
				
				// Set the pixel in the bitmap to the color of our color wheel at that pixel.
				bitmap.setPixel(x, y, color);
				// Set grid element
				this.colorGrid[x][y] = color;
			}
		}
		
		// Set bitmap
		this.wheelBitmap = bitmap;
	}
	
	/**
	 * Hue depends on the angle alone, in six 60° sectors: red, yellow, green, cyan, blue, magenta.
	 * Distance is ignored, so points outside the wheel get the hue of its edge. getWidth() is
	 * taken as the diameter, so the view must be laid out. Example: angle π/6 gives r=255, g=127,
	 * b=0. The NaN angle at the exact centre matches no sector and yields opaque black.
	 */
	public int colorAt(int x, int y) {
		// Initialize
		int w = this.getWidth();
		
	    int a, r, g, b;
	    a = 0xFF;
	    g = 0;
	    b = 0;
	    r = 0;
	    
	    int dX = x - (w / 2);
	    // Screen y grows downward; flipping it makes dY positive above the centre.
	    int dY = (w / 2) - y;
	    
	    // Distance from the center to the pixel (in px)
	    double dist = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
	    // Get angle
	    double angle = polarAngle(dX, dY, false);
	    
	    // The angle is always between 0 and 2*PI
	    if(angle >= 0*(Math.PI/3) && angle < 1*(Math.PI/3)) {
	        // Red full, green increasing
	        r = 0xFF;
	        g = (int)(0xFF * (angle/(Math.PI/3)));
	        // Blue 0
	        b = 0;
	    } else if(angle >= 1*(Math.PI/3) && angle < 2*(Math.PI/3)) {
	        // Red decreasing, green full
	        r = (int)(0xFF * (1.0 - (angle - 1*(Math.PI/3))/(Math.PI/3)));
	        g = 0xFF;
	        // Blue 0
	        b = 0;
	    } else if(angle >= 2*(Math.PI/3) && angle < 3*(Math.PI/3)) {
	        // Blue increasing, red 0
	        b = (int)(0xFF * ((angle - 2*(Math.PI/3))/(Math.PI/3)));
	        r = 0;
	        // Green full
	        g = 0xFF;
	    } else if(angle >= 3*(Math.PI/3) && angle < 4*(Math.PI/3)) {
	        // Green decreasing, red 0
	        g = (int)(0xFF * (1.0 - (angle - 3*(Math.PI/3))/(Math.PI/3)));
	        r = 0;
	        // Blue full
	        b = 0xFF;
	    } else if(angle >= 4*(Math.PI/3) && angle < 5*(Math.PI/3)) {
	        // Red increasing, green 0
	        r = (int)(0xFF * ((angle - 4*(Math.PI/3))/(Math.PI/3)));
	        g = 0;
	        // Blue full
	        b = 0xFF;
	    } else if(angle >= 5*(Math.PI/3) && angle < 6*(Math.PI/3)) {
	        // Red full, green 0
	        r = 0xFF;
	        g = 0;
	        // Blue decreasing
	        b = (int)(0xFF * (1.0 - (angle - 5*(Math.PI/3))/(Math.PI/3)));
	    }
	    
	    return Color.argb(a, r, g, b);
	}
	
	/**
	 * Uses 40% of the width as the diameter: width 500 gives radius 100.
	 */
	public int getInnerCircleRadius() {
		final double weight = 0.4;
		
		return (int)((this.getWidth() * weight) / 2);
	}
	

	public InteractionListener getInteractionListener() {
		return interactionListener;
	}

	public int getSelectedColor() {
		return this.selectedColor;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Drawing requires a square view; onMeasure normally ensures one.
		if(this.getWidth() !=  this.getHeight()) {
			Paint errorPaint = new Paint();
			errorPaint.setAntiAlias(true);
			errorPaint.setColor(Color.DKGRAY);
			// Set text size
			errorPaint.setTextSize(DisplayUtils.dpToPx(this.getContext(), 14.0));

			String text = "Layout not square";
			float textWidth = errorPaint.measureText(text);
			// Draw text in the center
			canvas.drawText(text, (this.getWidth() / (float)2) - (textWidth / (float)2), (this.getHeight() / (float)2) + (errorPaint.getTextSize() / (float)2), errorPaint);
			return;
		}
		
		// Get canvas size
		final int canvasSize = this.getWidth();
		
		if(this.wheelBitmap == null) {
			// Show error message
			Paint errorPaint = new Paint();
			errorPaint.setAntiAlias(true);
			errorPaint.setColor(Color.DKGRAY);
			// Set text size
			errorPaint.setTextSize(DisplayUtils.dpToPx(this.getContext(), 14.0));

			String text = "Background pallete not created";
			float textWidth = errorPaint.measureText(text);
			// Draw text in the center
			canvas.drawText(text, (this.getWidth() / (float)2) - (textWidth / (float)2), (this.getHeight() / (float)2) + (errorPaint.getTextSize() / (float)2), errorPaint);
			return;
		}
		
		// Draw the bitmap.
		canvas.drawBitmap(this.wheelBitmap, 0, 0, null);
		
		// Open
		canvas.save();
		// Move
		canvas.translate(canvasSize / (float)2, canvasSize / (float)2);
		
		// Get circle radius
		final int circleRadius = this.getInnerCircleRadius();
		this.fillPaint.setColor(Color.WHITE);
		// Center
		canvas.drawCircle(0, 0, circleRadius, this.fillPaint);
		// Selected color
		this.fillPaint.setColor(this.selectedColor);
		// Center
		canvas.drawCircle(0, 0, circleRadius - DisplayUtils.dpToPx(this.getContext(), 4.0), this.fillPaint);
		
		// Close
		canvas.restore();

		// Draw the thumb
		canvas.drawCircle(this.thumbX, this.thumbY, DisplayUtils.dpToPx(this.getContext(), 6.0), this.strokePaint);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Check if changed
		if(changed) {
			// Build Hue circle
			this.buildWheel(this.getWidth());
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get measured values
		int parsedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parsedHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Shrinks to a square of the smaller side, so 300x500 becomes 300x300. A zero smaller side
		// falls back to 50 px.
		if(parsedWidth != parsedHeight) {
			// Check cases
			if(parsedWidth < parsedHeight) {
				// Square equal to width
				int newValue = (parsedWidth != 0) ? parsedWidth : 50; // Last value or default
				parsedWidth = newValue;
				parsedHeight = newValue;
			}
			else {
				// Square equal to height
				int newValue = (parsedHeight != 0) ? parsedHeight : 50; // Last value or default
				parsedWidth = newValue;
				parsedHeight = newValue;
			}
		}
		
		// Set sizes
		this.setMeasuredDimension(parsedWidth, parsedHeight);
		// Exact specs make the superclass measurement keep the square size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(parsedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parsedHeight, MeasureSpec.EXACTLY));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Get XY
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		// dY is flipped the same way as in colorAt.
		int dX = x - (this.getWidth() / 2);
	    int dY = (this.getHeight() / 2) - y;
	    // Distance from the center to the pixel (in px)
	    final int distance = (int)Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
		
		// Get position color
		this.selectedColor = this.colorAt(x, y);
		
		final int circleRadius = this.getInnerCircleRadius();
		// Adjust
		this.thumbX = x;
		this.thumbY = y;
		
		// Check if outside radius
		if(distance > this.getWidth() / 2) {
			// Move the thumb onto the edge of the wheel
			double angleInRadians = polarAngle(dX, dY, false);
			// Projects onto the wheel edge with the same clockwise-from-up angle: x = r·sin θ + r,
			// y = r − r·cos θ. The selected color still comes from the raw touch point.
			int targetX = (int)((this.getWidth() / 2) * Math.sin(angleInRadians) + (this.getWidth() / 2));
			int targetY = (int)(-(this.getWidth() / 2) * Math.cos(angleInRadians) + (this.getWidth() / 2));
			
			this.thumbX = targetX;
			this.thumbY = targetY;
		}
		
		// ACTION_DOWN notifies without redrawing, so the thumb moves on screen only with the next
		// move or up. Always returning true keeps the rest of the gesture's events coming here.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(this.interactionListener != null)
				this.interactionListener.onColorPress(this.selectedColor);
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// Redraw
			this.invalidate();
			
			if(this.interactionListener != null)
				this.interactionListener.onColorDrag(this.selectedColor);
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			// Redraw
			this.invalidate();

			if(this.interactionListener != null)
				this.interactionListener.onColorRelease(this.selectedColor);
		}
		
		// Consume event
		return true;
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	/**
	 * Only the centre fill changes; the thumb stays where the last touch put it.
	 */
	public void set(int color) {
    	this.selectedColor = color; 
    	
    	// Get RGB components
        int r = Color.red(this.selectedColor);
        int g = Color.green(this.selectedColor);
        int b = Color.blue(this.selectedColor);
    	
    	this.invalidate();
    }

	public void setInteractionListener(InteractionListener interactionListener) {
		this.interactionListener = interactionListener;
	}
}

/*
 * Draws a small elevation profile of a GeoPath, with distance along the path running left to right
 * and altitude bottom to top, scaled between the lowest and highest points. Every onDraw
 * recomputes from the path: one loop finds the altitude range and total length, and a second
 * builds the line. The line is stroked, then closed along the bottom edge and filled
 * translucently.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.GeoPoint;
import eu.branevex.peakfinder.session.DisplayUtils;

/**
 * TrailElevationProfileMini - TrailElevationProfileMini
 *
 * Draws a small graph of the elevation changes along a path.
 */
public class TrailElevationProfileMini extends View {

	private long lastUpdate = 0;

	private GeoPath path = new GeoPath();

	// gets the scale from the view's attributes.
	private float xScale = 0.006666667f;

	private Path linePath = new Path();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


	public TrailElevationProfileMini(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.TrailElevationProfileMini);

		// Styleable index 0 sets the column width as a fraction of the view width, so the x axis
		// has about 1/xScale steps.
		xScale = a.getFloat(0, xScale);

		a.recycle();

		loadPreviewData();
	}
	
	private void loadPreviewData() {
		// Only the layout editor gets generated data; at run time the path stays empty until
		// setPath is called.
		if (isInEditMode()) {
			path = GeoPath.createRandomPath(10000);
		}
	}

	public GeoPath getPath() {
		return path;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		// The range is kept as truncated ints, starting from sentinels that real altitudes
		// replace.
		int minElevation = 999999;
		int maxElevation = -999999;
		double meters = 0;
		for (int i=0; i<path.size(); i++) {
			GeoPoint point = path.get(i);
			double ele = point.alt;
			if (ele < minElevation) {
				minElevation = (int)ele;
			}
			if (ele > maxElevation) {
				maxElevation = (int)ele;
			}
			if (i > 0) {
				double dif = DisplayUtils.GeoUtils.distance(path.get(i-1), point);
				meters += dif;
			}
		}

		linePath.reset();
		double accumulativeMeters = 0d;
		int lastTranslatedX = 0;
		for (int i=0; i<path.size(); i++) {
			GeoPoint point = path.get(i);
			if (i > 0) {
				accumulativeMeters += DisplayUtils.GeoUtils.distance(path.get(i-1), point);
			}

			// Snaps the distance fraction to a column: with xScale 0.01 and halfway along,
			// ratioThru is 50 and x is 50 × w × 0.01 = w/2. y is scaled into 0..h, then flipped
			// because canvas y grows downward.
			int ratioThru = (int)Math.round(accumulativeMeters/meters/xScale);
			int translatedY = (int)(h * (point.alt-minElevation) / (maxElevation - minElevation));
			int translatedX = (int)(ratioThru * (w*xScale));
			translatedY = h - translatedY;

			if (i == 0) {
				linePath.moveTo(translatedX, translatedY);
			}
			else {
				// Only the first point to reach a new column adds a vertex, so the line has at
				// most one vertex per column.
				if (translatedX != lastTranslatedX) {
					linePath.lineTo(translatedX, translatedY);
					lastTranslatedX = translatedX;
				}
			}

		}


		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.colorPrimary));
		paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2));
		canvas.drawPath(linePath, paint);
		// An empty path strokes nothing and returns before the fill.
		if (path.size() == 0) {
			return;
		}

		// Running the line down to both bottom corners turns it into an area that can be filled.
		linePath.lineTo(w, h);
		linePath.lineTo(0, h);
		linePath.close();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ColorUtils.setAlphaComponent(getResources().getColor(R.color.colorPrimary), 75));
		canvas.drawPath(linePath, paint);
		
	}

	public void setPath(GeoPath path) {
		this.path = path;
	}

}

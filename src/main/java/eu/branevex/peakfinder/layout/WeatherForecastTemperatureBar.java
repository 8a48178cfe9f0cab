package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.Temperature;

/**
 * Vertical bar whose length maps temperature into the range minTemperature..maxTemperature, with
 * rounded caps at both ends and the formatted value drawn above the upper end.
 */
public class WeatherForecastTemperatureBar extends View {
	/**
	 * Kelvin, the same unit that setTemperatures and Temperature.fromKelvin expect; these defaults
	 * are drawn until setTemperatures is called.
	 */
	private double temperature = 303.15;
	private double minTemperature = 273.15;
	private double maxTemperature = 315.15;

	private Paint paint;

	private int padding;
	private int barWidth;

	public WeatherForecastTemperatureBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		padding = DisplayUtils.dpToPx(getContext(), 5);
		barWidth = DisplayUtils.dpToPx(getContext(), 3);

		paint = new Paint();

		initPaint();
	}

	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(android.R.color.tab_indicator_text));
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(DisplayUtils.dpToPx(getContext(), 14));
	}

	/**
	 * All three values are in Kelvin. Example: min 273.15, max 315.15, temperature 294.15 and
	 * displayHeight 100 give a bar (21 * 100 / 42) = 50 px long.
	 */
	public void setTemperatures(double minTemperature, double maxTemperature, double temperature) {
		this.minTemperature = minTemperature;
		this.maxTemperature = maxTemperature;
		this.temperature = temperature;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// The available height to which the temperature bar will be mapped
		int displayHeight = (int) (height - 3 * padding - paint.getTextSize());

		// Scale temperature to the display height
		int scaledTemperature = (int) ((temperature - minTemperature) * displayHeight / (maxTemperature - minTemperature));

		// Move the origin of the canvas to the horizontal center
		canvas.save();
		canvas.translate(width / 2.0f, 0);

		// The lower cap's centre sits padding plus half the bar width above the bottom edge, so
		// the rounded end stays inside the view.
		float circleLowCenterY = height - padding - barWidth / 2.0f;
		// The upper cap is placed scaledTemperature above the lower one, plus half a bar width.
		float circleHighCenterY = circleLowCenterY - scaledTemperature + barWidth / 2.0f;

		// Draw the upper circle with the same radius as the half of the rectangle
		canvas.drawCircle(0, circleHighCenterY, barWidth / 2.0f, paint);
		// Draw the lower circle with the same radius as the half of the rectangle
		canvas.drawCircle(0, circleLowCenterY, barWidth / 2.0f, paint);
		// Draw the vertical line with the same width as the diameters of the circles.
		canvas.drawRect(-barWidth / 2.0f, circleHighCenterY, barWidth / 2.0f, circleLowCenterY, paint);
		// Draw the temperature as text

		Temperature temp = Temperature.fromKelvin(temperature);
		String degrees = temp.formatDegrees(getContext());

		// To horizontally center the text use the width of the string without its last character
		float textWidth = paint.measureText(degrees.substring(0, degrees.length() - 1));
		// The baseline sits padding above the top of the upper cap, so the label moves with the
		// end of the bar.
		canvas.drawText(degrees, -textWidth / 2.0f, circleHighCenterY - barWidth / 2.0f - padding, paint);

		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The width ignores widthMeasureSpec: it always fits the label "999°" plus padding on both
		// sides.
		widthSize = (int) paint.measureText("999°") + 2 * padding;
		heightSize = heightSize + 2 * padding;

		setMeasuredDimension(widthSize, heightSize);

		// The chosen size is passed on as EXACTLY specs so that super.onMeasure records the same
		// dimensions.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setTextSize(int textSize) {
		paint.setTextSize(textSize);
		invalidate();
	}

}

/*
 * Draws a vertical bar, centred horizontally, whose length up from the bottom is the temperature's
 * linear position between a minimum and maximum, with round caps and the formatted temperature
 * drawn just above its top. setTemperatureRange stores the values and schedules onDraw, and
 * onMeasure sizes the width for a three-digit label.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.TemperatureValue;

/**
 * Vertical bar showing a temperature within a range, labelled above its tip.
 */
public class WeatherForecastTemperatureBar extends View {

    private Paint paint;
    /**
     * Values are in Kelvin, since onDraw passes temperature to TemperatureValue.fromKelvin; these
     * defaults are drawn until setTemperatureRange is called.
     */
    private double temperature = 303.15;
    private double minTemperature = 273.15;
    private double maxTemperature = 315.15;
    /**
     * Field initializers run after the View constructor, so getContext() is already available
     * here.
     */
    private int padding = DensityUtils.dpToPx(getContext(), 5);
    private int barWidth = DensityUtils.dpToPx(getContext(), 3);

    public WeatherForecastTemperatureBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(android.R.color.tab_indicator_text));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(DensityUtils.dpToPx(getContext(), 14));
    }

    /**
     * The third argument becomes the drawn temperature; invalidate only schedules a redraw and the
     * measured size stays the same.
     */
    public void setTemperatureRange(double minTemperature, double maxTemperature, double progress) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.temperature = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Pixels left for the bar once bottom padding, label padding and text height are reserved;
        // e.g. height 200, padding 10 and text size 30 leave 200 - 30 - 30 = 140.
        int invalidRange = (int) (height - padding * 3 - paint.getTextSize());
        // Scales the temperature's fraction of the range to that span, so a temperature halfway
        // between min and max gives 70 of 140; values outside the range give a negative length or
        // one past the span.
        int drawnRange = (int) (invalidRange * (temperature - minTemperature) / (maxTemperature - minTemperature));

        canvas.save();
        canvas.translate(width / 2f, 0);

        // then draw the thing itself
        float thingAlignHeight = height - padding - barWidth / 2f;
        // The bottom cap's centre lies one padding plus half a bar width above the view's bottom,
        // and it is saved here before thingAlignHeight is moved up by the bar length.
        float bottomOfFlag;

        bottomOfFlag = thingAlignHeight;
        thingAlignHeight -= drawnRange; // subtract drawn range

        // The top cap's centre sits half a bar width below the raised point.
        float topOfFlag = thingAlignHeight + barWidth / 2f;
        // A circle of the bar's width at each end rounds off the rectangle drawn between the two
        // centres.
        canvas.drawCircle(
                0,
                topOfFlag,
                barWidth / 2f,
                paint
        );
        canvas.drawCircle(
                0,
                bottomOfFlag,
                barWidth / 2f,
                paint
        );
        canvas.drawRect(
                -barWidth / 2f,
                topOfFlag,
                barWidth / 2f,
                bottomOfFlag,
                paint
        );

        // draw temperature
        String temperatureString = TemperatureValue.fromKelvin(temperature).format(getContext());
        // The x offset centres the string without its last character, so that character hangs to
        // the right of the bar; the baseline sits one padding above the top cap's edge.
        canvas.drawText(
                temperatureString,
                -paint.measureText(temperatureString.substring(0, temperatureString.length() - 1)) / 2,
                topOfFlag - barWidth / 2f - padding,
                paint
        );

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The width ignores the offered size and fits the text "999°" plus padding on both sides,
        // while the height is the offered size plus two paddings.
        width = (int) paint.measureText("999°") + padding * 2;
        height += padding * 2;

        setMeasuredDimension(width, height);
        // super.onMeasure gets EXACTLY specs of the same sizes, so it keeps these dimensions.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * The text size also enters the bar length in onDraw; only a redraw is scheduled, so the width
     * that depends on it changes at the next measure pass.
     */
    public void setTextSize(int textSize) {
        paint.setTextSize(textSize);
        invalidate();
    }

}

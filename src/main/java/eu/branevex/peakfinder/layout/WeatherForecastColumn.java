/*
 * Shows one forecast column made of a weather icon, a temperature bar and a time label, inflated
 * from a layout resource. setIcon loads a locally stored icon at once, or otherwise starts a
 * download task whose listener sets the image when it arrives. At most one download task is
 * referenced at a time. It is cancelled when a new icon is requested or when the view leaves the
 * window.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.location.ViewHelper;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.FileStorage.WeatherIcons;
import eu.branevex.peakfinder.session.FileStorage.WeatherIcons.IconDownloadTask;

import java.util.Calendar;

public class WeatherForecastColumn extends FrameLayout {

    private ImageView icon;
    private WeatherForecastTemperatureBar temperatureBar;
    private TextView timeView;
    private IconDownloadTask iconTask;


    public WeatherForecastColumn(Context context) {
        super(context);
        initViews();
    }

    public WeatherForecastColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // The layout is inflated without attaching, so it can be given wrap-content params before
        // being added as the only child.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.weather_forecast_column, this, false);
        root.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(root);

        icon = (ImageView)root.findViewById(R.id.icon);
        temperatureBar = (WeatherForecastTemperatureBar)root.findViewById(R.id.weatherForecastTemperatureBar);
        timeView = (TextView)root.findViewById(R.id.time);

        ViewHelper.applyClickEffect(root);
    }

    public WeatherForecastTemperatureBar getWeatherForecastTemperatureBar() {
        return temperatureBar;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(iconTask != null) {
            // Cancelling on detach stops a pending download from updating a view that is no longer
            // shown.
            iconTask.cancel(true);
        }
    }

    public void setIcon(String id) {
        if(WeatherIcons.hasIcon(getContext(), id)) {
            // Cancels any earlier download so a late result cannot replace the stored icon shown
            // here.
            if(iconTask != null) {
                iconTask.cancel(true);
            }
            Bitmap bitmap = WeatherIcons.loadIcon(getContext(), id);
            icon.setImageBitmap(bitmap);

        } else {
            if(iconTask != null) {
                iconTask.cancel(true);
            }

            // The new task replaces the reference, so only this latest request can be cancelled
            // later.
            iconTask = new IconDownloadTask(getContext(), id, new IconDownloadTask.IconListener() {
                @Override
                public void onIconLoaded(Bitmap bitmap, boolean downloaded) {
                    icon.setImageBitmap(bitmap);
                }

                @Override
                public void onIconFailed(String id) {
                    Log.d("", "");
                }
            });

            iconTask.execute();
        }
    }

    public void setTime(Calendar date) {
        // Formats with the shared MainActivity.timeFormat, and date must not be null.
        timeView.setText(MainActivity.timeFormat.format(date.getTime()));
    }

}

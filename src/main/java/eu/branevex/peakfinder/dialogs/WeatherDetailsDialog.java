/*
 * Builds a read-only weather popup for one place from a CurrentWeather object, entirely in the
 * constructor. It inflates the layout, keeps public references to its views, and fills in place,
 * time, condition, temperature, pressure, humidity and wind. The condition icon is loaded from
 * local storage when present; otherwise it is downloaded in the background and set when it
 * arrives. That download is cancelled when the dialog leaves the window.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CompassView;
import eu.branevex.peakfinder.model.CurrentWeather;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage.WeatherIcons;

public class WeatherDetailsDialog extends androidx.appcompat.app.AlertDialog {
    /**
     * These are public so other code can read or change the views after construction.
     */
    public TextView place;
    public TextView date;
    public ImageView weatherIcon;
    public TextView weatherDescription;
    public TextView temperature;
    public TextView pressure;
    public TextView humidity;
    public CompassView windCompass;
    public TextView windDirection;
    public TextView windSpeed;
    private String placeName = "";
    private CurrentWeather weather = new CurrentWeather();
    private WeatherIcons.IconDownloadTask iconTask;

    public WeatherDetailsDialog(Context context, String place, CurrentWeather weather) {
        super(context);
        this.placeName = place;
        this.weather = weather;

        ViewGroup emptyRoot = new FrameLayout(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.weather_details_popup, emptyRoot, false);
        // Full width, with the height taken from the content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(view);

        this.place = view.findViewById(R.id.place);
        this.date = view.findViewById(R.id.date);
        this.weatherIcon = view.findViewById(R.id.weatherIcon);
        this.weatherDescription = view.findViewById(R.id.weatherDescription);
        this.temperature = view.findViewById(R.id.temp);
        this.pressure = view.findViewById(R.id.pressure);
        this.humidity = view.findViewById(R.id.humidity);
        this.windCompass = view.findViewById(R.id.windCompass);
        this.windDirection = view.findViewById(R.id.windCD);
        this.windSpeed = view.findViewById(R.id.windSpeed);

        // hasIcon decides between a synchronous load from storage and a background download.
        if (WeatherIcons.hasIcon(getContext(), weather.condition.icon)) {
            Bitmap res = WeatherIcons.loadIcon(getContext(), weather.condition.icon);
            this.weatherIcon.setImageBitmap(res);
        } else {
            // load icon in background
            if (iconTask != null) {
                iconTask.cancel(true);
            }

            iconTask = new WeatherIcons.IconDownloadTask(getContext(), weather.condition.icon, new WeatherIcons.IconDownloadTask.IconListener() {
                @Override
                public void onIconLoaded(Bitmap icon, boolean freshData) {
                    weatherIcon.setImageBitmap(icon);
                }

                @Override
                public void onIconFailed(String error) {
                }
            });
            iconTask.execute();
        }

        this.place.setText(placeName);
        // The time is formatted with the shared MainActivity.dateTimeFormat from the weather's
        // calendar.
        this.date.setText(MainActivity.dateTimeFormat.format(weather.getCalendar().getTime()));
        this.weatherDescription.setText(weather.condition.text);

        this.temperature.setText(weather.tempC.formatWithUnit(getContext()));
        this.pressure.setText(String.valueOf(weather.pressureMb));
        // Example: humidity 65 gives "65" followed by the unit_perc string.
        this.humidity.setText(String.valueOf(weather.humidity) + getContext().getString(R.string.unit_perc));

        // The compass view is rotated by the wind angle in degrees, clockwise, as View.setRotation
        // does.
        this.windCompass.setRotation(weather.windDegree);
        // Example: windDegree 225 gives the compassDirection text followed by " (225°)".
        this.windDirection.setText(DisplayUtils.compassDirection(weather.windDegree, getContext()) + " (" + weather.windDegree + "°)");
        this.windSpeed.setText(weather.windKph.format(getContext()));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending icon download once the dialog is closed.
        if (iconTask != null) {
            iconTask.cancel(true);
        }
    }
}

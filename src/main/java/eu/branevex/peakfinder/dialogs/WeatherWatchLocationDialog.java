/*
 * Asks for a name for a weather watch location at fixed coordinates and saves it. The input and
 * base behavior come from EditTextDialog; this class adds a Save button that stays disabled until
 * the trimmed text is non-empty. In show() the Save button's click handling is replaced so a tap
 * saves first and dismisses only when the save succeeds; a failed save shows a toast and keeps the
 * dialog open.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.FileStorage.LoggedUserStore.WeatherWatchData;

public class WeatherWatchLocationDialog extends EditTextDialog {

    /**
     * When location is saved
     */
    public interface LocationSavedListener {
        void onLocationSaved();
    }

    /**
     * The zero defaults are overwritten in the constructor before initViews runs.
     */
    private double latitude = 0, longitude = 0;
    private LocationSavedListener savedListener;

    public WeatherWatchLocationDialog(Context context, double latitude, double longitude, LocationSavedListener listener) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
        this.savedListener = listener;
        initViews();
    }

    private void initViews() {
        getInput().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        super.withTitle(getContext().getString(R.string.Location_name));
        // A button must be registered here for the dialog to create it; this DialogInterface
        // listener never runs, because show() replaces the button's View click listener.
        super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.word_do_Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing, see show()
            }
        });

        getInput().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reaches the real button through super because this class's getButton returns
                // null; it is null before show(), hence the guard.
                Button btn = WeatherWatchLocationDialog.super.getButton(DialogInterface.BUTTON_POSITIVE);
                if(btn != null) {
                    // E.g. three spaces trim to empty and disable Save, while a name padded with
                    // spaces enables it.
                    btn.setEnabled(s.toString().trim().length() > 0);
                }
            }
        });
    }

    /**
     * Callers get null for every button; the class itself uses super.getButton.
     */
    @Override
    public Button getButton(int which) {
        return null;
    }

    @Override
    public void setTitle(CharSequence title) {

    }

    @Override
    public void setTitle(int id) {

    }

    @Override
    public void show() {
        super.show();

        Button btn = WeatherWatchLocationDialog.super.getButton(DialogInterface.BUTTON_POSITIVE);
        if(btn != null) {
            // Disabled until a name is entered; the click handler dismisses the dialog itself
            btn.setEnabled(false);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The input is read and trimmed again on each tap rather than relying on the
                    // watcher's last state.
                    if(getInput().getText().toString().trim().length() == 0)
                        return;

                    String name = getInput().getText().toString().trim();

                    if(name.length() < 1) {
                        Toast.makeText(getContext(), getContext().getString(R.string.Name_too_short), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Save
                    WeatherWatchData watch = new WeatherWatchData(getContext());
                    // A new WeatherWatchData is filled with the trimmed name, these coordinates
                    // and no weather data before being saved.
                    watch.setLocationName(name);
                    watch.setLocation(new LatLng(latitude, longitude));
                    watch.setWeatherData(null);

                    // Save and close
                    if(watch.save(getContext())) {
                        // Only on a successful save: toast, then the listener, then dismiss; the
                        // else branch keeps the dialog open for another try.
                        Toast.makeText(getContext(), getContext().getString(R.string.Weather_watch_location_saved), Toast.LENGTH_SHORT).show();

                        // On saved event
                        if (savedListener != null)
                            savedListener.onLocationSaved();

                        WeatherWatchLocationDialog.this.dismiss();
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.Failed_to_save_weather_watch_location), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}

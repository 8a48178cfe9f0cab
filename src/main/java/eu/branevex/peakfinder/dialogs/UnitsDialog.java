/*
 * Presents recording settings: an altitude correction spinner and switches for sensor recording
 * and for offline peaks and trails. The binding's content replaces whatever the
 * ScrollContentDialog base had put in contentLayout. Callers read the choices through
 * getAltitudeOffset and the switch getters.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.RecordActivitySettingsBinding;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.EnvironmentSensors;

public class UnitsDialog extends ScrollContentDialog
{
    public UnitsDialog(Context context)
    {
        super(context);
        binding = RecordActivitySettingsBinding.inflate(getLayoutInflater());

        contentLayout.removeAllViews();
        contentLayout.addView(binding.getRoot());

        boolean useFeet = MainActivity.imperialUnits;
        // 301 entries running from 150 down to -150: index 0 holds "150", index 150 holds "0" and
        // index 300 holds "-150".
        String[] values = new String[301];
        for (int i = 0; i > -301; i--)
        {
            values[Math.abs(i)] = String.valueOf(i + 150);
        }
        binding.altitudeCorrection.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_item, values));
        // Index 150 holds "0", so the default is no correction.
        binding.altitudeCorrection.setSelection(150);

        // Switches for sensors the device lacks are disabled but are still returned by their
        // getters.
        if (!EnvironmentSensors.hasPressureSensor(getContext()))
        {
            binding.enablePressureRecording.setEnabled(false);
        }

        if (!EnvironmentSensors.hasTemperatureSensor(getContext()))
        {
            binding.enableTemperatureRecording.setEnabled(false);
        }

        if (!EnvironmentSensors.hasHumiditySensor(getContext()))
        {
            binding.enableHumidityRecording.setEnabled(false);
        }

        // The empty handler only adds the OK button; AlertDialog closes itself after the click.
        setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
    }

    /**
     * The selected entry is read as an integer. When imperialUnits is set, it is
     * treated as feet and converted to meters.
     */
    public int getAltitudeOffset()
    {
        int altitude = Integer.parseInt((String)binding.altitudeCorrection.getSelectedItem());
        if (MainActivity.imperialUnits)
        {
            // For example, with imperial units an entry of "30" is converted to meters and
            // truncated to an int. The spinner labels themselves stay the same numbers.
            altitude = (int)Distance.feetToMeters(altitude, 0);
        }
        return altitude;
    }

    /**
     * The getters hand out the live SwitchRow views, so a switch's state is whatever it is when
     * the caller reads it.
     */
    public SwitchRow getHumidityRecordingSwitch()
    {
        return binding.enableHumidityRecording;
    }

    public SwitchRow getPressureRecordingSwitch()
    {
        return binding.enablePressureRecording;
    }

    public SwitchRow getTemperatureRecordingSwitch()
    {
        return binding.enableTemperatureRecording;
    }

    public SwitchRow getOfflinePeaksSwitch()
    {
        return binding.showOfflinePeaks;
    }

    public SwitchRow getOfflineTrailsSwitch()
    {
        return binding.showOfflineTrails;
    }

    private RecordActivitySettingsBinding binding;
}

/*
 * Wraps the SensorManager for three environment sensors and forwards the first value of each
 * reading to one EnvironmentListener, chosen by sensor type in onSensorChanged. start sets the
 * sampling period and the started flag, then runs update for each sensor. The per-sensor setters
 * call the same update, so what they do depends on started: before start or after stop they only
 * unregister. stop clears the flag and unregisters this listener from every sensor at once.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the device's pressure (hPa), ambient temperature (°C) and relative humidity (%) sensors
 * and hands each reading to the listener. Each sensor is registered only while it is enabled and
 * the readings are started.
 */
public class EnvironmentSensors implements SensorEventListener {

    public interface EnvironmentListener {
        void onPressure(double pressure);

        void onTemperature(double temperature);

        void onHumidity(double humidity);
    }

    private final SensorManager sensorManager;
    private EnvironmentListener listener = null;
    private boolean started = false;
    /**
     * registerListener accepts either a SENSOR_DELAY_* constant or a period in microseconds; start
     * replaces this initial constant with microseconds.
     */
    private int samplingPeriodUs = SensorManager.SENSOR_DELAY_NORMAL;

    public EnvironmentSensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static boolean hasPressureSensor(Context context) {
        return hasSensor(context, Sensor.TYPE_PRESSURE);
    }

    public static boolean hasTemperatureSensor(Context context) {
        return hasSensor(context, Sensor.TYPE_AMBIENT_TEMPERATURE);
    }

    public static boolean hasHumiditySensor(Context context) {
        return hasSensor(context, Sensor.TYPE_RELATIVE_HUMIDITY);
    }

    private static boolean hasSensor(Context context, int type) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Uses its own SensorManager lookup, so it works without an instance; a null default
        // sensor means the device lacks that type.
        return manager.getDefaultSensor(type) != null;
    }

    public void setListener(EnvironmentListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the readings, one every intervalMs at most, for the sensors enabled here. A sensor
     * the device lacks is skipped.
     */
    public void start(long intervalMs, boolean pressure, boolean temperature, boolean humidity) {
        // Unregistering first means a repeated start leaves no sensor from the earlier call
        // registered at the old rate.
        stop();
        // For example, intervalMs 500 becomes 500000 µs.
        samplingPeriodUs = (int) (intervalMs * 1000);
        // started must be set before the update calls, because update registers only while it is
        // true.
        started = true;
        update(Sensor.TYPE_PRESSURE, pressure);
        update(Sensor.TYPE_AMBIENT_TEMPERATURE, temperature);
        update(Sensor.TYPE_RELATIVE_HUMIDITY, humidity);
    }

    public void stop() {
        started = false;
        sensorManager.unregisterListener(this);
    }

    public void setPressureEnabled(boolean enabled) {
        update(Sensor.TYPE_PRESSURE, enabled);
    }

    public void setTemperatureEnabled(boolean enabled) {
        update(Sensor.TYPE_AMBIENT_TEMPERATURE, enabled);
    }

    public void setHumidityEnabled(boolean enabled) {
        update(Sensor.TYPE_RELATIVE_HUMIDITY, enabled);
    }

    /**
     * Registers or unregisters one sensor; before start or after stop nothing is registered.
     */
    private void update(int type, boolean enabled) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor == null) {
            return;
        }
        // Unregistering this sensor before registering it again keeps it from being registered
        // twice, so repeated enable calls do no harm.
        sensorManager.unregisterListener(this, sensor);
        if (started && enabled) {
            sensorManager.registerListener(this, sensor, samplingPeriodUs);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive before setListener, or after it was set to null, are dropped.
        if (listener == null) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PRESSURE:
                // Each of these three sensor types reports its reading in values[0].
                listener.onPressure(event.values[0]);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                listener.onTemperature(event.values[0]);
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                listener.onHumidity(event.values[0]);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

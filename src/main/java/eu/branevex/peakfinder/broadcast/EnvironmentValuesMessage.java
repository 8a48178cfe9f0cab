/*
 * Bundles a pressure value, temperature, humidity and heart rate into one broadcast. toIntent
 * writes each as its own extra, and the Intent constructor reads them back by the same keys.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

public class EnvironmentValuesMessage extends BroadcastMessage {
    /**
     * Pressure and heart rate are ints while temperature and humidity are doubles; each must be
     * read with the matching typed getter, since a Bundle returns the default when an extra is
     * read as a different type.
     */
    private int pressure = 0;
    private double temperature = 0d;
    private double humidity = 0d;
    private int heartRate = 0;

    public EnvironmentValuesMessage(int pressure, double temperature, double humidity, int heartRate) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.newEnvironmentValues");

        this.pressure = pressure;
        this.temperature = temperature;
        this.humidity = humidity;
        this.heartRate = heartRate;
    }

    public EnvironmentValuesMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.newEnvironmentValues");


        // Each field's initial zero is the fallback, so a missing extra decodes as 0 rather than
        // failing; a receiver cannot tell an absent reading from a real zero.
        this.pressure = intent.getIntExtra("pressure", this.pressure);
        this.temperature = intent.getDoubleExtra("temperature", this.temperature);
        this.humidity = intent.getDoubleExtra("humidity", this.humidity);
        this.heartRate = intent.getIntExtra("heartRate", this.heartRate);
    }

    public double getHumidity() {
        return humidity;
    }

    public int getPressure() {
        return pressure;
    }

    public double getTemperature() {
        return temperature;
    }

    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("pressure", this.pressure);
        intent.putExtra("temperature", this.temperature);
        intent.putExtra("humidity", this.humidity);
        intent.putExtra("heartRate", this.heartRate);

        return intent;
    }
}

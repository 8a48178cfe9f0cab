/*
 * Holds a temperature in kelvin, built from Celsius or kelvin. Output is in Celsius or Fahrenheit
 * according to the global MainActivity.useFahrenheit flag, read on each call.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

public class Temperature {

    /**
     * Stores kelvin; Celsius or Fahrenheit is chosen from MainActivity.useFahrenheit when reading.
     */
    private double kelvin = 273.15;

    private Temperature(double temperatureKelvin) {
        this.kelvin = temperatureKelvin;
    }

    public static Temperature fromCelsius(double temperatureCelsius) {
        return new Temperature(temperatureCelsius+273.15);
    }

    public static Temperature fromKelvin(double temperatureKelvin) {
        return new Temperature(temperatureKelvin);
    }

    /**
     * Fahrenheit is kelvin×9/5−459.67 and Celsius is kelvin−273.15, rounded to decimalPrecission
     * places by scaling with 10^n. For example, 293.15 K gives 20.0 °C or 68.0 °F at precision 1.
     */
    public double getRoundedValue(Context context, int decimalPrecission) {

        double temp;

        if(MainActivity.useFahrenheit) {
            temp = kelvin * 9d / 5d - 459.67;
        }
        else {
            temp = (kelvin - 273.15);
        }

        return Math.round(temp*Math.pow(10, decimalPrecission)) / Math.pow(10, decimalPrecission);

    }

    /**
     * Both branches give the bare number with a degree sign and no C or F. The number is in
     * whichever scale MainActivity.useFahrenheit selects.
     */
    public String formatDegrees(Context context) {
        if(MainActivity.useFahrenheit) {
            return (((int) getRoundedValue(context, 0)) + "°");
        }
        else {
            return (((int) getRoundedValue(context, 0)) + "°");
        }
    }

    /**
     * The suffix comes from unit_degF or unit_degC and is chosen by the same flag that picks the
     * scale of the number.
     */
    public String formatWithUnit(Context context) {
        if(MainActivity.useFahrenheit) {
            return (((int) getRoundedValue(context, 0)) + context.getResources().getString(R.string.unit_degF));
        }
        else {
            return (((int) getRoundedValue(context, 0)) + context.getResources().getString(R.string.unit_degC));
        }
    }

    public double getKelvin() {
        return kelvin;
    }
}

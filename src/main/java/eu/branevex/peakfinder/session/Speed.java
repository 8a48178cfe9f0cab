/*
 * Holds a speed in metres per second and converts it for display to km/h or mph. The choice
 * follows the global MainActivity.imperialUnits flag, read on each call.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

public class Speed {

    private double speedMps = 0;

    private Speed(double speedMps) {
        this.speedMps = speedMps;
    }

    public static Speed fromKph(double speedKph) {
        return new Speed(speedKph/3.6);
    }

    public static Speed fromMps(double speedMps) {
        return new Speed(speedMps);
    }

    /**
     * Converts to km/h by dividing by 1000 and multiplying by 3600, divides by 1.609344 for mph,
     * then rounds to decimalPrecission places. For example, 10 m/s gives 36.0 km/h, or about 22.37
     * mph at precision 2.
     */
    public double getRoundedValue(Context context, int decimalPrecission) {
        double kph;

        if(MainActivity.imperialUnits)
            kph = speedMps/1000f/1.609344d;
        else
            kph = speedMps/1000f;

        return Math.round(kph*3600*Math.pow(10, decimalPrecission)) / Math.pow(10, decimalPrecission);

    }

    public String format(Context context) {
        if(MainActivity.imperialUnits) {
            return ((int) getRoundedValue(context, 0)) + context.getResources().getString(R.string.unit_mph);
        }
        else {
            return ((int) getRoundedValue(context, 0)) + context.getResources().getString(R.string.unit_kph);
        }
    }

}

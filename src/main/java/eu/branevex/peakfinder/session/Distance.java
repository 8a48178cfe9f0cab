package eu.branevex.peakfinder.session;

import android.content.Context;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

import java.text.DecimalFormat;

/**
 * A distance in metres, formatted for display. As in ElevationFormatter, the unit follows the
 * global imperialUnits flag (set from Settings) at format time.
 */
public class Distance {

    private double meters = 0;

    private Distance(double meters) {
        this.meters = meters;
    }

    public static Distance of(double meters) {
        return new Distance(meters);
    }

    /**
     * Below 1 km the distance is shown in whole metres, otherwise in kilometres with up to the
     * given number of decimals, e.g. "850m" or "12.5km". In imperial units feet and miles are
     * used the same way, with 1 mile as the limit.
     */
    public String format(Context context, int decimals) {
        String pattern = "###,##0";
        if (decimals > 0) {
            pattern += ".";
            for (int i = 0; i < decimals; i++) {
                pattern += "#";
            }
        }

        if (MainActivity.imperialUnits) {
            double miles = meters / 1609.344;
            if (Math.abs(miles) < 1) {
                return new DecimalFormat("###,##0").format(meters / 0.3048) + context.getResources().getString(R.string.unit_ft);
            }
            return new DecimalFormat(pattern).format(miles) + context.getResources().getString(R.string.unit_mi);
        }

        if (Math.abs(meters) < 1000) {
            return new DecimalFormat("###,##0").format(meters) + context.getResources().getString(R.string.unit_m);
        }
        return new DecimalFormat(pattern).format(meters / 1000.0) + context.getResources().getString(R.string.unit_km);
    }

    /**
     * 0.3048 is the exact factor. For example, 1000 ft at precision 1 gives 304.8 m.
     */
    public static double feetToMeters(double feet, int decimalPrecision) {
        double m = feet * 0.3048;
        return Math.round(m*Math.pow(10,decimalPrecision)) / Math.pow(10,decimalPrecision);
    }
}

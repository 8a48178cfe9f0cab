/*
 * Stores one elevation in meters and renders it in meters or feet. The choice follows the static
 * MainActivity.imperialUnits flag, read on every call. The feet factory converts its input to
 * meters once. getValue rounds to the requested decimals, and formatWithDecimals groups the digits
 * and appends the matching unit string resource.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

import java.text.DecimalFormat;

public class ElevationFormatter {
    private double meters = 0;

    public static ElevationFormatter fromFeet(double feet){
        return new ElevationFormatter(feet * 0.3048);
    }

    public static ElevationFormatter fromMeters(double meters){
        return new ElevationFormatter(meters);
    }

    public ElevationFormatter(double meters){
        this.meters = meters;
    }

    public double getRoundedValue(Context ctxt){
        return getValue(ctxt, 0);
    }

    public double getValue(Context ctxt, int decimals) {
        // The unit follows the global imperialUnits flag at call time, not at
        // construction. For example, 1234.56 m in feet gives 4050 with 0 decimals and 4050.39 with
        // 2.
        double e = (MainActivity.imperialUnits)? getFeet() : getMeters();
        double r = Math.round(e * Math.pow(10.0, decimals)) / Math.pow(10.0, decimals);
        // For zero or negative decimals the value is cast to int, so a whole number comes back.
        // Negative decimals round to tens or hundreds: with -2, 4050.39 becomes 4100.
        return (decimals > 0) ? r : (int)r;
    }

    public String format(Context ctxt){
        return formatWithDecimals(ctxt, 0);
    }

    public String formatWithDecimals(Context ctxt, int decimals){
        DecimalFormat df = new DecimalFormat("###,###");

        if(decimals > 0){
            // The format shows at most two fraction digits, so asking for more decimals still
            // displays only two.
            df = new DecimalFormat("###,###.##");
        }

        String s = df.format(getValue(ctxt, decimals));
        s += (MainActivity.imperialUnits) ? ctxt.getResources().getString(R.string.unit_ft) : ctxt.getResources().getString(R.string.unit_m);
        return s;
    }

    public double getFeet() {
        return meters / 0.3048;
    }

    public double getMeters() {
        return meters;
    }
}

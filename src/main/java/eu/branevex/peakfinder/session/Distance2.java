package eu.branevex.peakfinder.session;

public class Distance2 {

    /**
     * 0.3048 is the exact factor. For example, 1000 ft at precision 1 gives 304.8 m.
     */
    public static double feetToMeters(double feet, int decimalPrecission) {
        double m = feet * 0.3048;
        return Math.round(m*Math.pow(10,decimalPrecission)) / Math.pow(10,decimalPrecission);
    }

}

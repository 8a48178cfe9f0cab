/*
 * Static helpers that move a latitude or longitude by a distance in metres and return degrees
 * without clamping. The longitude shift grows by 1/cos of the given latitude.
 */
package app.model;

/**
 * Geodetic map math
 */
public class GeoMath {

	public static double offsetLatitude(double latitudeDegrees, int meters) {
		double earthRadiusMeters = 6371000;
		return Math.toDegrees(meters / earthRadiusMeters + Math.toRadians(latitudeDegrees));
	}

	public static double offsetLongitude(double latitudeDegrees, double longitudeDegrees, int meters) {
		try {
			Math.cos(latitudeDegrees);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		double earthDiameterMeters = 12742000;
		return Math.toDegrees(
				2 * Math.asin(Math.sin(meters / earthDiameterMeters) / Math.cos(Math.toRadians(latitudeDegrees))) + Math.toRadians(longitudeDegrees));
	}

}

/*
 * Keeps a latitude/longitude rectangle as four degree limits. It is built from a centre plus
 * radius, from explicit limits, map bounds, a point list or a four-number JSON array, and grows
 * through include calls. Every constructor except the empty one ends in clamp. All-zero limits
 * mean no bounds yet, so include resets the box to the first point instead of stretching it.
 * Distances run through GeoUtils.distance to the centre, and relative distances divide by half the
 * shorter or longer side.
 */
package app.model;

import android.location.Location;

import app.json.JsonArraySerializable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.branevex.peakfinder.session.DisplayUtils.GeoUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A class to deal with geo map bounds
 */
public class GeoBounds implements JsonArraySerializable {

	private double minLat = 0;

	private double maxLat = 0;

	private double minLng = 0;

	private double maxLng = 0;

	public GeoBounds() {

	}

	/**
	 * The first argument serves as the centre latitude and the second as the centre longitude, and
	 * each limit lies radiusMeters from that centre. For example, 1000 m moves latitude by 1000 /
	 * 6371000 rad, about 0.009 degrees.
	 */
	public GeoBounds(double minLat, double minLng, int radiusMeters) {

		this.minLat = GeoMath.offsetLatitude(minLat, -radiusMeters);
		this.maxLat = GeoMath.offsetLatitude(minLat, +radiusMeters);

		this.minLng = GeoMath.offsetLongitude(minLat, minLng, -radiusMeters);
		this.maxLng = GeoMath.offsetLongitude(minLat, minLng, +radiusMeters);

		clamp();
	}

	public GeoBounds(double latmin, double latmax, double lonmin, double lonmax) {
		this.minLat = latmin;
		this.maxLat = latmax;
		this.minLng = lonmin;
		this.maxLng = lonmax;
		clamp();
	}

	public GeoBounds(GeoBounds bounds) {
		this.minLat = bounds.minLat;
		this.maxLat = bounds.maxLat;
		this.minLng = bounds.minLng;
		this.maxLng = bounds.maxLng;
		clamp();
	}

	public GeoBounds(LatLngBounds bounds) {
		this.minLat = bounds.southwest.latitude;
		this.maxLat = bounds.northeast.latitude;
		this.minLng = bounds.southwest.longitude;
		this.maxLng = bounds.northeast.longitude;
		clamp();
	}

	/**
	 * Starts from the all-zero state, so the first point becomes the whole box; an empty list
	 * leaves it empty.
	 */
	public GeoBounds(ArrayList<LatLng> points) {
		for (LatLng p : points) {
			includePoint(p);
		}
		clamp();
	}

	/**
	 * Reads minLat, maxLat, minLng, maxLng, the same order toJson writes. Each index is read
	 * separately, so a missing or non-numeric entry is printed and leaves that limit at 0.
	 */
	public GeoBounds(JSONArray array) {
		try {
			this.minLat = array.getDouble(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.maxLat = array.getDouble(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.minLng = array.getDouble(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.maxLng = array.getDouble(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		clamp();
	}

	public static double clampLatitude(double latitude) {
		if (latitude < -90) {
			latitude = -90;
		}
		if (latitude > 90) {
			latitude = 90;
		}
		return latitude;
	}

	public static double clampLongitude(double longitude) {
		if (longitude < -180) {
			longitude = -180;
		}
		if (longitude > 180) {
			longitude = 180;
		}
		return longitude;
	}

	/**
	 * Same all-zero test include uses to decide whether bounds exist yet.
	 */
	public boolean isEmpty() {
		return minLat == 0 && maxLat == 0 && minLng == 0 && maxLng == 0;
	}

	public boolean contains(double latitude, double longitude) {
		return latitude >= minLat && latitude <= maxLat && longitude >= minLng && longitude <= maxLng;
	}

	/**
	 * Scales the distance to the centre by half the shorter side. For example, in a 2000 m by 1000
	 * m box the unit is 500 m, so a point 750 m from the centre scores 1.5. For a point box the
	 * span is 0, so the division gives infinity, or NaN at the centre itself.
	 */
	public boolean isWithinRadius(double latitude, double longitude, double relativeRadius) {
		double d = distanceTo(latitude, longitude) / (minSpanMeters() / 2);
		return d <= relativeRadius;
	}

	public boolean containsPoint(LatLng latLng) {
		return contains(latLng.latitude, latLng.longitude);
	}

	public boolean isNear(LatLng latLng, double relativeRadius) {
		return isWithinRadius(latLng.latitude, latLng.longitude, relativeRadius);
	}

	public boolean isPoint() {
		return minLat == maxLat && minLng == maxLng;
	}

	/**
	 * Longitude limits are offset after the latitude limits have moved, so the updated minLat and
	 * maxLat feed the cosine scaling.
	 */
	public void expand(int meters) {
		minLat = offsetLatitude(minLat, -meters);
		maxLat = offsetLatitude(maxLat, +meters);
		minLng = offsetLongitude(minLat, minLng, -meters);
		maxLng = offsetLongitude(maxLat, maxLng, +meters);
	}

	/**
	 * Positive meters move north and negative meters move south, by meters / 6371000 radians; the
	 * result is clamped to ±90.
	 */
	public double offsetLatitude(double latitudeDegrees, int meters) {
		double earthRadiusMeters = 6371000;
		double offset = meters / earthRadiusMeters;
		double latRadians = Math.toRadians(latitudeDegrees);
		double latResultRadians = latRadians + offset;
		double latResultDeg = Math.toDegrees(latResultRadians);
		return clampLatitude(latResultDeg);
	}

	/**
	 * Turns metres into an angle using the earth diameter, then widens it by 1/cos(latitude), so
	 * the same distance covers more degrees of longitude away from the equator. The result is
	 * clamped to ±180.
	 */
	public double offsetLongitude(double latitudeDegrees, double longitudeDegrees, int meters) {
		double earthDiameterMeters = 6371000 * 2;
		double offset = meters / earthDiameterMeters;
		double latRadians = Math.toRadians(latitudeDegrees);
		double longitudeRadians = Math.toRadians(longitudeDegrees);
		double longitudeResultRadians = longitudeRadians + Math.asin(Math.sin(offset) / Math.cos(latRadians)) * 2;
		double longitudeResultDeg = Math.toDegrees(longitudeResultRadians);
		return clampLongitude(longitudeResultDeg);
	}

	public void include(double latitude, double longitude) {
		latitude = clampLatitude(latitude);
		longitude = clampLongitude(longitude);
		// A point at exactly 0,0 added to an empty box leaves it still reading as empty, so the
		// next point starts a fresh box.
		if (minLat == 0 && maxLat == 0 && minLng == 0 && maxLng == 0) {
			// current bounds are undefined, initialise bounds to point
			maxLat = latitude;
			minLat = latitude;
			maxLng = longitude;
			minLng = longitude;
		} else {
			// extend existing bounds
			if (latitude < minLat) {
				minLat = latitude;
			}
			if (latitude > maxLat) {
				maxLat = latitude;
			}
			if (longitude < minLng) {
				minLng = longitude;
			}
			if (longitude > maxLng) {
				maxLng = longitude;
			}
		}
	}

	public void includeLocation(Location loc) {
		include(loc.getLatitude(), loc.getLongitude());
	}

	public void includePoint(LatLng latLng) {
		include(latLng.latitude, latLng.longitude);
	}

	/**
	 * Adding the two opposite corners is enough, because include grows each axis independently.
	 */
	public void includeBounds(GeoBounds bounds) {
		include(bounds.minLat, bounds.minLng);
		include(bounds.maxLat, bounds.maxLng);
	}


	@Override
	public JSONArray toJson() {

		JSONArray a = new JSONArray();
		try {
			a.put(minLat);
			a.put(maxLat);
			a.put(minLng);
			a.put(maxLng);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return a;
	}

	public void includeAll(ArrayList<LatLng> points) {
		for (LatLng p : points) {
			includePoint(p);
		}
	}

	/**
	 * Strict requires the other box to lie wholly inside this one. Non-strict is an overlap test
	 * in which touching edges count.
	 */
	public boolean intersects(GeoBounds bounds, boolean strict) {
		if (strict) {
			return (bounds.maxLat <= maxLat) && (bounds.minLat >= minLat) && (bounds.maxLng <= maxLng) && (bounds.minLng >= minLng);
		} else {
			return (bounds.minLat <= maxLat) && (bounds.maxLat >= minLat) && (bounds.minLng <= maxLng) && (bounds.maxLng >= minLng);
		}
	}

	public void clear() {
		minLat = 0;
		maxLat = 0;
		minLng = 0;
		maxLng = 0;
	}

	/**
	 * Lower limits are checked only on the min fields and upper limits only on the max fields. If
	 * a min then exceeds its max, it is lowered to the max, giving a zero-width range.
	 */
	public void clamp() {
		if (minLat < -90) {
			minLat = -90;
		}
		if (maxLat > 90) {
			maxLat = 90;
		}
		if (minLng < -180) {
			minLng = -180;
		}
		if (maxLng > 180) {
			maxLng = 180;
		}
		if (minLat > maxLat) {
			minLat = maxLat;
		}
		if (minLng > maxLng) {
			minLng = maxLng;
		}
	}

	/**
	 * A plain average of the limits, so this is the midpoint in degrees.
	 */
	public LatLng center() {
		return new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
	}

	public double distanceTo(double latitude, double longitude) {
		return GeoUtils.distance(latitude, longitude, center().latitude, center().longitude);
	}

	public double distanceToPoint(LatLng latLng) {
		return GeoUtils.distance(latLng.latitude, latLng.longitude, center().latitude, center().longitude);
	}


	/**
	 * Measured along the middle meridian of the box; widthMeters measures along the middle
	 * latitude.
	 */
	public double heightMeters() {
		double centerLng = (minLng + maxLng) / 2;
		return GeoUtils.distance(minLat, centerLng, maxLat, centerLng);
	}

	public double widthMeters() {
		double centerLat = (minLat + maxLat) / 2;
		return GeoUtils.distance(centerLat, minLng, centerLat, maxLng);
	}

	public double minSpanMeters() {
		return Math.min(widthMeters(), heightMeters());
	}

	public double maxSpanMeters() {
		return Math.max(widthMeters(), heightMeters());
	}

	public double relativeDistance(double latitude, double longitude) {
		return relativeDistanceTo(latitude, longitude, true);
	}

	/**
	 * For example, a distance of 3000 m with a 4000 m span gives 3000 / 2000 = 1.5; values above 1
	 * lie beyond half the chosen span.
	 */
	public double relativeDistanceTo(double latitude, double longitude, boolean useMinSpan) {
		double span = useMinSpan ? minSpanMeters() : maxSpanMeters();
		return distanceTo(latitude, longitude) / (span / 2);
	}

	/**
	 * Ordered SW, SE, NE, NW, which runs counter-clockwise on a north-up map.
	 */
	public ArrayList<LatLng> corners() {
		ArrayList<LatLng> corners = new ArrayList<>();
		corners.add(new LatLng(minLat, minLng));
		corners.add(new LatLng(minLat, maxLng));
		corners.add(new LatLng(maxLat, maxLng));
		corners.add(new LatLng(maxLat, minLng));
		return corners;
	}

	/**
	 * Clamps this object before building, so calling it can change the stored limits.
	 */
	public LatLngBounds toLatLngBounds() {
		clamp();
		return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
	}

	public double getMaxLat() {
		return maxLat;
	}

	public double getMinLat() {
		return minLat;
	}


	public double getMaxLng() {
		return maxLng;
	}

	@Override
	public String toString() {
		return minLat + ". " + minLng + " | " + maxLat + ". " + maxLng;
	}

	public double getMinLng() {
		return minLng;
	}
}

package eu.branevex.peakfinder.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.location.DateUtils2;
import app.model.JsonBuilder;
import eu.branevex.peakfinder.api.CacheableRequest;

/**
 * Prosta, uporządkowana struktura danych położenia
 */
public class GeoFix extends CacheableRequest {
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double altitude = 0.0;
    private Calendar date = null;
    private double accuracy = 0.0;

    /**
     * All coordinates stay zero and the date stays null.
     */
    public GeoFix() {

    }

  /**
   * Utwórz z lokalizacji
   */
    public GeoFix(Location location) {
        // Copies one Android Location. Accuracy is a float widened to double, and the platform
        // reports 0.0 altitude when the fix has none.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        accuracy = location.getAccuracy();
        // getTime is UTC milliseconds since the epoch. The zone offset is subtracted right after
        // conversion, the reverse of the addZoneOffset step in Report.
        date = DateUtils2.fromMillis(location.getTime());
        DateUtils2.subtractZoneOffset(date);
    }

    /**
     * Reads the keys toJson writes (lat, lon, alt, date, accuracy), as in a user's last_locations
     * or the user.addLastLocation reply. A missing key leaves its default.
     */
    public GeoFix(JSONObject json) {
        latitude = json.optDouble("lat", latitude);
        longitude = json.optDouble("lon", longitude);
        altitude = json.optDouble("alt", altitude);
        accuracy = json.optDouble("accuracy", accuracy);
        date = DateUtils2.parseDate(json.optString("date", null));
    }

    /**
     * Wysokość w metrach
     */
    public double getAltitude() {
        return altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }


    /**
     * Czas lokalizacji
     */
    public Calendar getDate() {
        return date;
    }

    /**
     * Pobierz szerokość geograficzną
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Pobierz długość geograficzną
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Each field is put separately and failures are dropped silently; date is passed as is, even
     * when null.
     */
    @Override
    public JSONObject toJson() {

        JsonBuilder geo = new JsonBuilder();

        try {
            geo.put("lat", latitude);
        } catch (JSONException non) {
            // ignored
        }

        try {
            geo.put("lon", longitude);
        } catch (JSONException non) {
            // ignored
        }

        try {
            geo.put("alt", altitude);
        } catch (JSONException non) {
            // ignored
        }

        try {
            geo.put("date", date);
        } catch (JSONException non) {
            // ignored
        }

        try {
            geo.put("accuracy", accuracy);
        } catch (JSONException non) {
            // ignored
        }

        return geo.getJson();
    }

    /**
     * Pobierz współrzędne jako LatLng
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}

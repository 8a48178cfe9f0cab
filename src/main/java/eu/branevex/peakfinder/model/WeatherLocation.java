/*
 * Describes the place a weather reading belongs to: name, region, country, coordinates, time zone
 * id, and local time both as an epoch value and as text.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherLocation {
    public String name = "";
    public String region = "";
    public String country = "";
    public double lat = 0.0;
    public double lon = 0.0;
    public String tzId = "";
    public long localtimeEpoch = 0;
    public String localtime = "";
    
    public WeatherLocation() {
    
    }
    
    /**
     * Reads each key in its own try block, printing the stack trace on failure, so a missing or
     * mistyped key leaves only that field at its empty or zero default. lat and lon default to
     * 0.0, so a missing coordinate cannot be told apart from a real zero.
     */
    public WeatherLocation(JSONObject json) {
        try {
            this.name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.region = json.getString("region");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.country = json.getString("country");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.lat = json.getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.lon = json.getDouble("lon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.tzId = json.getString("tz_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.localtimeEpoch = json.getLong("localtime_epoch");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.localtime = json.getString("localtime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Parses a weather JSON reply into location, current report and forecast, reading each part on its
 * own so a missing or malformed part prints its error and keeps the empty object its field starts
 * with.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherResponse {

    public WeatherLocation location = new WeatherLocation();

    public WeatherReport current = new WeatherReport();

    public Forecast forecast = new Forecast();

    public WeatherResponse(JSONObject json) {
        try { location = new WeatherLocation(json.getJSONObject("location")); } catch (JSONException e) { e.printStackTrace(); }
        try { current = new WeatherReport(json.getJSONObject("current")); } catch (JSONException e) { e.printStackTrace(); }
        try {
            // The forecast days sit in the "forecastday" array inside the "forecast" object.
            JSONArray days = json.getJSONObject("forecast").getJSONArray("forecastday");
            forecast = new Forecast(days);
        } catch (JSONException e) { e.printStackTrace(); }
    }

}

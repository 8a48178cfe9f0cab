/*
 * Holds one current-weather reading parsed from a JSON object with snake_case keys such as temp_c
 * and wind_kph. Each field starts with a default and is read in its own try block. A missing or
 * mistyped key is logged and leaves that field at its default, while the other keys are still
 * read.
 */
package eu.branevex.peakfinder.model;

import eu.branevex.peakfinder.session.Speed;
import eu.branevex.peakfinder.session.Temperature;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherReport {
    public long lastUpdatedEpoch = 0;
    public String lastUpdated = "";
    public Temperature tempC = Temperature.fromCelsius(0);
    public boolean isDay = true;
    public Weather condition = new Weather();
    public Speed windKph = Speed.fromKph(0);
    public int windDegree = 0;
    public String windDir = "";
    /**
     * Defaults to 1010 rather than 0; the other numeric fields default to zero, and isDay defaults
     * to true.
     */
    public float pressureMb = 1010;
    public float precipMm = 0;
    public int humidity = 0;
    public int cloud = 0;
    public Temperature feelsLikeC = Temperature.fromCelsius(0);
    public float visKm = 0;
    public float uv = 0;
    public Speed gustKph = Speed.fromKph(0);

    public WeatherReport() {
    }

    public WeatherReport(JSONObject data) {
        try {
            lastUpdatedEpoch = data.getLong("last_updated_epoch");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            lastUpdated = data.getString("last_updated");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Temperatures and speeds are wrapped through Temperature.fromCelsius and
            // Speed.fromKph rather than stored as raw doubles.
            tempC = Temperature.fromCelsius(data.getDouble("temp_c"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Only 1 counts as day, so 0 or any other integer gives false, while a missing key
            // leaves the default of true.
            isDay = data.getInt("is_day") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The condition is a nested object parsed by Weather. If it is absent, the empty
            // Weather from the field default stays.
            JSONObject conditionData = data.getJSONObject("condition");
            condition = new Weather(conditionData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            windKph = Speed.fromKph(data.getDouble("wind_kph"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            windDegree = data.getInt("wind_degree");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            windDir = data.getString("wind_dir");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The JSON double is narrowed to float here, and also for precipitation, visibility
            // and uv.
            pressureMb = (float) data.getDouble("pressure_mb");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            precipMm = (float) data.getDouble("precip_mm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            humidity = data.getInt("humidity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            cloud = data.getInt("cloud");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            feelsLikeC = Temperature.fromCelsius(data.getDouble("feelslike_c"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            visKm = (float) data.getDouble("vis_km");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            uv = (float) data.getDouble("uv");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            gustKph = Speed.fromKph(data.getDouble("gust_kph"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

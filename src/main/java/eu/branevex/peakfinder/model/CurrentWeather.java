/*
 * Holds one current-conditions weather reading, filled from a JSON object by reading each known
 * key into a typed field. Temperatures are built with Temperature.fromCelsius and speeds with
 * Speed.fromKph, and the condition sub-object is handed to Weather. Every field starts with a
 * default, so an object built with no JSON, or from JSON that lacks some keys, still has a value
 * in each field. getCalendar turns the epoch-seconds field into a Calendar.
 */
package eu.branevex.peakfinder.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import eu.branevex.peakfinder.session.Speed;
import eu.branevex.peakfinder.session.Temperature;

public class CurrentWeather {
    /**
     * Seconds since the Unix epoch, as read from time_epoch; getCalendar scales it to
     * milliseconds.
     */
    public long time_epoch = 0;
    public String time = "";
    public Temperature tempC = Temperature.fromCelsius(0.0);
    public boolean isDay = true;
    public Weather condition = new Weather();
    public Speed windKph = Speed.fromKph(0.0);
    public int windDegree = 0;
    public String windDir = "";
    /**
     * Pressure defaults to 1010 millibars rather than zero; every other plain numeric field
     * defaults to zero.
     */
    public float pressureMb = 1010.0f;
    public float precipMm = 0.0f;
    public int humidity = 0;
    public int cloud = 0;
    public Temperature feelsLikeC = Temperature.fromCelsius(0.0);
    public Temperature windChillC = Temperature.fromCelsius(0.0);
    public Temperature heatIndexC = Temperature.fromCelsius(0.0);
    public Temperature dewPointC = Temperature.fromCelsius(0.0);
    public boolean willItRain = false;
    /**
     * Chance of rain and chance of snow are kept as the strings read from JSON, not parsed to
     * numbers.
     */
    public String chanceOfRain = "";
    public boolean willItSnow = false;
    public String chanceOfSnow = "";
    public float visKm = 0.0f;
    public Speed gustKph = Speed.fromKph(0.0);
    
    public CurrentWeather() {}
    
    /**
     * Reads each key in its own try block, so a missing or wrongly typed key only prints a stack
     * trace and leaves that one field at its default while the remaining keys are still read.
     */
    public CurrentWeather(JSONObject json) {
        try {
            this.time_epoch = json.getLong("time_epoch");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.time = json.getString("time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.tempC = Temperature.fromCelsius(json.getDouble("temp_c"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Only the integer 1 counts as day; 0 or any other integer gives false. will_it_rain
            // and will_it_snow below follow the same rule.
            this.isDay = json.getInt("is_day") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If condition is absent or not an object, condition keeps the empty Weather from the
            // field initializer.
            JSONObject child = json.getJSONObject("condition");
            this.condition = new Weather(child);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.windKph = Speed.fromKph(json.getDouble("wind_kph"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.windDegree = json.getInt("wind_degree");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.windDir = json.getString("wind_dir");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.pressureMb = (float) json.getDouble("pressure_mb");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.precipMm = (float) json.getDouble("precip_mm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.humidity = json.getInt("humidity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.cloud = json.getInt("cloud");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.feelsLikeC = Temperature.fromCelsius(json.getDouble("feelslike_c"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.windChillC = Temperature.fromCelsius(json.getDouble("windchill_c"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.heatIndexC = Temperature.fromCelsius(json.getDouble("heatindex_c"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.dewPointC = Temperature.fromCelsius(json.getDouble("dewpoint_c"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.willItRain = json.getInt("will_it_rain") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.chanceOfRain = json.getString("chance_of_rain");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.willItSnow = json.getInt("will_it_snow") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.chanceOfSnow = json.getString("chance_of_snow");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.visKm = (float) json.getDouble("vis_km");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.gustKph = Speed.fromKph(json.getDouble("gust_kph"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a Calendar in the default time zone and locale, set to time_epoch; for example
     * time_epoch 90 becomes 90000 milliseconds. With the default 0 it gives the epoch itself.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        // time_epoch is in seconds
        calendar.setTimeInMillis(time_epoch * 1000L);
        return calendar;
    }
}

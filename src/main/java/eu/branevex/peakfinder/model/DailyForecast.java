/*
 * Holds one day of forecast data parsed from a JSON object, with temperatures and wind wrapped in
 * Temperature and Speed values built from Celsius and kilometres per hour. Both constructors first
 * give every reference field a neutral value, so no field is left null. The JSON constructor then
 * reads each key in its own try block, so a missing or malformed key leaves only that field at its
 * default while the rest still load.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

import eu.branevex.peakfinder.session.Speed;
import eu.branevex.peakfinder.session.Temperature;

public class DailyForecast {

    /**
     * Neutral forecast: zero temperatures, wind, precipitation, visibility, humidity and UV, no
     * rain or snow, empty chance strings and a default Weather.
     */
    public DailyForecast()
    {
        minTemp = Temperature.fromCelsius(0);
        maxTemp = Temperature.fromCelsius(0);
        avgTemp = Temperature.fromCelsius(0);

        maxWind = Speed.fromKph(0);

        totalPrecip = 0;
        avgVisibility = 0;
        avgHumidity = 0;

        willItRain = false;
        chanceOfRain = "";
        willItSnow = false;
        chanceOfSnow = "";

        condition = new Weather();

        uvIndex = 0;
    }

    /**
     * totalPrecip, avgVisibility and avgHumidity are not preset here and rely on Java's zero
     * default when their keys are absent.
     */
    public DailyForecast(JSONObject jObj) {

        minTemp = Temperature.fromCelsius(0);
        maxTemp = Temperature.fromCelsius(0);
        avgTemp = Temperature.fromCelsius(0);

        maxWind = Speed.fromKph(0);

        willItRain = false;
        chanceOfRain = "";
        willItSnow = false;
        chanceOfSnow = "";

        condition = new Weather();

        uvIndex = 0;

        try {

            minTemp = Temperature.fromCelsius (jObj.getDouble("mintemp_c"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {

            maxTemp = Temperature.fromCelsius(jObj.getDouble("maxtemp_c"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {

            avgTemp = Temperature.fromCelsius(jObj.getDouble("avgtemp_c"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            maxWind = Speed.fromKph (jObj.getDouble("maxwind_kph"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            totalPrecip = (float) jObj.getDouble("totalprecip_mm");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            avgVisibility = (float) jObj.getDouble("avgvis_km");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            avgHumidity = (float) jObj.getDouble("avghumidity");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            // Only the value 1 counts as true, so 0 or 2 give false; a value that is not an
            // integer throws, and willItRain stays false.
            willItRain = jObj.getInt("daily_will_it_rain") == 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {

            // The chance is kept as the raw string from the JSON, not parsed to a number.
            chanceOfRain = jObj.getString("daily_chance_of_rain");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            willItSnow = jObj.getInt("daily_will_it_snow") == 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            chanceOfSnow = jObj.getString("daily_chance_of_snow");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            // If the condition object is missing, condition stays the empty Weather set above
            // rather than becoming null.
            JSONObject condition_o = jObj.getJSONObject("condition");
            Weather weather = new Weather(condition_o);
            condition = weather;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            uvIndex = (float) jObj.getDouble("uv");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are public and mutable; the constructors only supply their starting values.
     */
    public Temperature minTemp;
    public Temperature maxTemp;
    public Temperature avgTemp;

    public Speed maxWind;

    public float totalPrecip;
    public float avgVisibility;
    public float avgHumidity;

    public boolean willItRain;
    public String chanceOfRain;
    public boolean willItSnow;
    public String chanceOfSnow;

    public Weather condition;

    public float uvIndex;
}

/*
 * Holds one forecast day read from a JSON object: a date string, a date in epoch seconds, a daily
 * summary, astronomical times and a list of hourly entries built as CurrentWeather objects. Each
 * key is read in its own try block. A missing or malformed key is logged and leaves only that
 * field at its default.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayForecast
{
    public String date = "";
    public long dateEpoch = 0;
    public DailyForecast day = new DailyForecast();
    public AstroTimes astro = new AstroTimes();

    public ArrayList<CurrentWeather> hours = new ArrayList<>();

    public DayForecast(){
    }

    public DayForecast(JSONObject jsonObject){

        try {
            this.date = jsonObject.getString("date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.dateEpoch = jsonObject.getLong("date_epoch");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject day = jsonObject.getJSONObject("day");
            this.day = new DailyForecast(day);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject astro = jsonObject.getJSONObject("astro");
            this.astro = new AstroTimes(astro);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An error partway through the array keeps the hours already added and drops the rest.
        try {
            JSONArray arrayHours = jsonObject.getJSONArray("hour");
            for (int i=0; i<arrayHours.length(); i++) {
                JSONObject hour = arrayHours.getJSONObject(i);
                CurrentWeather hourForecast = new CurrentWeather(hour);
                hours.add(hourForecast);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Calendar getCalendar(){
        Calendar calendar = Calendar.getInstance();
        // dateEpoch is in seconds, so it is scaled by 1000 to milliseconds, in the device's
        // default time zone.
        calendar.setTimeInMillis(dateEpoch*1000);
        return calendar;
    }
}

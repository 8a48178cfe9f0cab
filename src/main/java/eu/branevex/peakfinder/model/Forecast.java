package eu.branevex.peakfinder.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The forecast days of a weather response ("forecastday"), in the order the server sends them.
 */
public class Forecast
{
    public ArrayList<DayForecast> days = new ArrayList<>();

    public Forecast(){
    }

    /**
     * A malformed day ends the loop; the days read before it are kept.
     */
    public Forecast(JSONArray jsonDays){
        try {
            for (int i=0; i<jsonDays.length(); i++) {
                days.add(new DayForecast(jsonDays.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Requests a forecast for one point over a number of days and returns the raw JSONObject. Latitude
 * and longitude go out as doubles and days as an int, with no range checks.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import org.json.JSONObject;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetWeatherForecastRequest extends BaseRequest<JSONObject> {

    public GetWeatherForecastRequest(Context context, double latitude, double longitude, int days, Callback<JSONObject> callback) {

        super(context, Action.WEATHER_GET_FORECAST, null, callback);

        Params params = new Params();
        params.putDouble("latitude", latitude);
        params.putDouble("longitude", longitude);
        params.putInt("days", days);

        initParams(context, params);
    }
}

/*
 * Sends a GeoFix through USER_ADD_LAST_LOCATION. Latitude, longitude, altitude and accuracy always
 * go as doubles, and the date is added only when the fix has one.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.GeoFix;

public class LocationUpdateRequest extends BaseRequest<GeoFix> {
    public LocationUpdateRequest(Context context, GeoFix location, Callback<GeoFix> callback) {
        super(context, Action.USER_ADD_LAST_LOCATION, null, callback);
        Params params = new Params();
        params.putDouble("lat", location.getLatitude());
        params.putDouble("lon", location.getLongitude());
        params.putDouble("alt", location.getAltitude());
        params.putDouble("accuracy", location.getAccuracy());
        if (location.getDate() != null) {
            // The date's getTime() value is formatted into a string by the shared
            // MainActivity.isoDateTimeFormat; a null date leaves the key out instead of failing.
            params.put("date", MainActivity.isoDateTimeFormat.format(location.getDate().getTime()));
        }
        initParams(context, params);
    }
}

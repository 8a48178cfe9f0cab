/*
 * A named polygon parsed from JSON. The name and the "region" vertex array are read separately, so
 * a missing key leaves only that part empty and is logged.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone extends LatLngPolygon
{

    public String name = "";

    public Zone(){
    }

    public Zone(JSONObject jsonObject){
        try {
            name = jsonObject.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray periphery = jsonObject.getJSONArray("region");
            addAll(new LatLngPolygon(periphery));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}

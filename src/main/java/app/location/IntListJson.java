/*
 * Converts between JSONArray and ArrayList<Integer> element by element, in order.
 */
package app.location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class IntListJson {

    public static ArrayList<Integer> toIntList(JSONArray series_json_array) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < series_json_array.length(); i++) {
            try {
                result.add(series_json_array.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(ArrayList<Integer> series){
        JSONArray result = new JSONArray();
        for (Integer value : series){
            result.put((int) value);
        }
        return result;
    }

}

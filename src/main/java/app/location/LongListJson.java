/*
 * Copies an ArrayList<Long> into a new JSONArray in list order, unboxing each value.
 */
package app.location;

import java.util.ArrayList;

import org.json.JSONArray;

public class LongListJson {


    public static JSONArray toJsonArray(ArrayList<Long> series){
        JSONArray result = new JSONArray();
        for (Long value : series){
            result.put((long) value);
        }
        return result;
    }
}

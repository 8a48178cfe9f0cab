package eu.branevex.peakfinder.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * getItems returns the live trail list, not a copy.
 */
public class ItemList {
    private ArrayList<Trail> items = new ArrayList<>();

    /**
     * trail.check gives {"items": [trail, ...]}. A missing key or a malformed entry ends the loop;
     * the trails read before it are kept.
     */
    public ItemList(JSONObject json) {
        try {
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(new Trail(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Trail> getItems() {
        return items;
    }
}

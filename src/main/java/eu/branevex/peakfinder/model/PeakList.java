package eu.branevex.peakfinder.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * A list of Record entries that adds no behaviour of its own to ArrayList.
 */
public class PeakList extends ArrayList<Record> {

    public PeakList() {
    }

    /**
     * records.get gives a JSON array of record objects. A malformed entry ends the loop; the
     * records read before it are kept.
     */
    public PeakList(JSONArray records) {
        try {
            for (int i = 0; i < records.length(); i++) {
                add(new Record(records.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

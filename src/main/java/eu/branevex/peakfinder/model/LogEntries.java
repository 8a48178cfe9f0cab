package eu.branevex.peakfinder.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * A page of server log entries (Report), as logs.get returns them in a JSON array.
 */
public class LogEntries extends ArrayList<Report> {

    /**
     * A malformed entry ends the loop; the entries read before it are kept.
     */
    public LogEntries(JSONArray entries) {
        try {
            for (int i = 0; i < entries.length(); i++) {
                add(new Report(entries.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

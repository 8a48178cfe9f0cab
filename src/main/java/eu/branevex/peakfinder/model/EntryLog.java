/*
 * Holds one log name with its entry count, error count and last entry date, read from a JSON
 * object and written back under the same keys by toJson. Missing keys keep the field defaults: an
 * empty name, zero counts and a null date.
 */
package eu.branevex.peakfinder.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.location.DateUtils2;
import app.model.JsonBuilder;
import eu.branevex.peakfinder.api.CacheableRequest;

public class EntryLog extends CacheableRequest {
    public String name = "";
    public int entries = 0;
    public int errors = 0;
    private Calendar lastEntryDate = null;

    public EntryLog() {
    }

    /**
     * One entry of logs.getNamesWithDetails, with the keys toJson writes. A missing key leaves its
     * default.
     */
    public EntryLog(JSONObject json) {
        name = json.optString("name", name);
        entries = json.optInt("entries", entries);
        errors = json.optInt("errors", errors);
        lastEntryDate = DateUtils2.parseDate(json.optString("date_last_entry", null));
    }

    /**
     * The last entry date is private and reachable only here; the caller's def is returned
     * whenever no date was read, and def may itself be null.
     */
    public Calendar dateOrDefault(Calendar def) {
        return lastEntryDate == null ? def : lastEntryDate;
    }

    @Override
    public JSONObject toJson() {

        // Each key is put in its own try block, so a failing put skips only that key and the rest
        // are still written.
        JsonBuilder json = new JsonBuilder();

        try {
            json.put("name", name);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("entries", entries);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("errors", errors);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("date_last_entry", lastEntryDate);
        } catch (JSONException non) {
            // ignored
        }

        return json.getJson();
    }
}

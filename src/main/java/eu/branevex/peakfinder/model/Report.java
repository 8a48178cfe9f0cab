/*
 * Holds a report built from JSON: its id and name, the reporting user as an id and an optional
 * nested profile, the ip and device fingerprint, the posted entries, raw logs, parsed objects, an
 * error text and a date. The constructor reads every key in its own try block, so any missing or
 * unreadable key leaves that field at its declared default and the rest still load. The getters
 * for logs and objects hide null by returning empty values, and toJson writes the fields back
 * under the keys the constructor reads.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.location.DateUtils2;
import app.location.JsonListParser;
import app.model.JsonBuilder;
import eu.branevex.peakfinder.api.CacheableRequest;

/**
 * Raport z logami
 */
public class Report extends CacheableRequest {
    public int id = 0;
    public String name = "";
    public int userId = 0;
    private UserProfile user = null;
    public String ip = "";
    public String deviceFingerprint = "";
    /**
     * Starts as an empty list, so getPosts never returns null; logs and objects start null and are
     * filled only when their keys are present.
     */
    private ArrayList<PostEntry> posts = new ArrayList<>();
    private JSONArray logs = null;
    private ArrayList<PostEntry> objects = null;
    public String error = "";
    private Calendar date = null;

    public Report() {

    }

    public Report(JSONObject json) {
        try {
            id = json.getInt("id");
        } catch (JSONException non) {
            // ignored
        }

        try {
            name = json.getString("name");
        } catch (JSONException non) {
            // ignored
        }

        try {
            userId = json.getInt("user_id");
        } catch (JSONException non) {
            // ignored
        }

        try {
            user = new UserProfile(json.getJSONObject("user"));
        } catch (JSONException non) {
            // ignored
        }

        try {
            ip = json.getString("ip");
        } catch (JSONException non) {
            // ignored
        }

        try {
            deviceFingerprint = json.getString("device_fingerprint");
        } catch (JSONException non) {
            // ignored
        }

        try {
            // Entries are appended as they are parsed, so if element 3 fails, elements 0 to 2 stay
            // in the list and the rest are skipped.
            final JSONArray jpost = json.getJSONArray("post");
            for (int i = 0; i < jpost.length(); i++) {
                final PostEntry postEntry = new PostEntry(jpost.getJSONObject(i));
                posts.add(postEntry);
            }
        } catch (JSONException non) {
            // ignored
        }

        try {
            // Kept as the raw JSON array, without conversion.
            logs = json.getJSONArray("logs");
        } catch (JSONException non) {
            // ignored
        }

        try {
            // Converts the array to PostEntry objects through JsonListParser, unlike posts, which
            // are built element by element above.
            objects = JsonListParser.toList(json.getJSONArray("objects"), PostEntry.class);
        } catch (JSONException non) {
            // ignored
        }

        try {
            error = json.getString("error");
        } catch (JSONException non) {
            // ignored
        }

        try {
            // After parsing, the date is adjusted by DateUtils2.addZoneOffset, and toJson writes
            // the adjusted value.
            date = DateUtils2.parseDate(json.getString("date"));
            DateUtils2.addZoneOffset(date);
        } catch (JSONException non) {
            // ignored
        }

    }

    /**
     * Pobierz datę z opcjonalną wartością domyślną
     */
    public Calendar dateOrDefault(Calendar def) {
        return date == null ? def : date;
    }

    public JSONArray getLogs() {
        // A new empty array is returned each time logs is null, so changes made to it are not kept
        // in the report.
        return logs == null ? new JSONArray() : logs;
    }

    public ArrayList<PostEntry> getObjects() {
        return objects == null ? new ArrayList<PostEntry>() : objects;
    }

    public ArrayList<PostEntry> getPosts() {
        return posts;
    }

    public UserProfile getUser() {
        return user;
    }

    public boolean hasError() {
        // Because of the trim, an error of only spaces counts as no error: "  " gives false, while
        // "timeout" gives true.
        return (error.trim().length() > 0);
    }

    @Override
    public JSONObject toJson() {

        JsonBuilder json = new JsonBuilder();

        try {
            json.put("id", id);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("name", name);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("user_id", userId);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("user", user);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("ip", ip);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("device_fingerprint", deviceFingerprint);
        } catch (JSONException non) {
            // ignored
        }

        try {
            // The posts list goes out under the singular key "post", matching the key the
            // constructor reads.
            json.put("post", posts);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("logs", logs);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("objects", objects);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("error", error);
        } catch (JSONException non) {
            // ignored
        }

        try {
            json.put("date", date);
        } catch (JSONException non) {
            // ignored
        }

        return json.getJson();
    }
}

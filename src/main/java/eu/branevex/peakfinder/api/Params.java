/*
 * A string-to-string parameter map whose typed put helpers convert each value to its text form
 * before storing it; each helper returns the previous value for the key, as HashMap.put does.
 */
package eu.branevex.peakfinder.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Params extends HashMap<String, String> {
    public Params() {
    }

    public Params(Map<String, String> map) {
        super(map);
    }

    public String putDouble(String key, double value) {
        return super.put(key, String.valueOf(value));
    }

    public String putFloat(String key, float value) {
        return super.put(key, String.valueOf(value));
    }

    public String putInt(String key, int value) {
        return super.put(key, String.valueOf(value));
    }

    public String putLong(String key, long value) {
        return super.put(key, String.valueOf(value));
    }

    /**
     * A null array or object throws NullPointerException here, since toString is called on the
     * value.
     */
    public String putJsonArray(String key, JSONArray value) {
        return super.put(key, value.toString());
    }

    public String putJsonObject(String key, JSONObject value) {
        return super.put(key, value.toString());
    }

    public String putShort(String key, short value) {
        return super.put(key, String.valueOf(value));
    }

    /**
     * Booleans are stored as "1" or "0", not "true" or "false"; for example putBoolean("x", true)
     * stores "1" under x.
     */
    public String putBoolean(String key, boolean value) {
        String str = "0";
        if (value) {
            str = "1";
        }
        return super.put(key, str);
    }
}

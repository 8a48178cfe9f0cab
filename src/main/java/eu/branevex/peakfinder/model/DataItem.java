package eu.branevex.peakfinder.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import app.json.JsonSerializable;
import app.location.BitmapUtils;
import app.model.GeoBounds;

/**
 * A labelled value sent by the server: a response log line (key and value) or a field of a logged
 * request, shown by ObjectView. JSON form: {"key", "label" (defaults to key), "type" (optional),
 * "value"}. Without a type the value keeps its JSON type; an array becomes a list (its objects
 * become DataItems) and an object becomes a list of DataItems, one per key. The type "int",
 * "long", "float" or "double" fixes the number type, "bitmap" reads Base64 image data, "point" a
 * [lat, lng] array as GeoPoint and "bounds" a [latMin, latMax, lngMin, lngMax] array as
 * LatLngBounds.
 */
public class DataItem implements JsonSerializable {
    public String key = "";
    public String label = "";
    public Object value = null;
    private String type = "";

    /**
     * Each key is read on its own; a missing or unreadable one keeps its default.
     */
    public DataItem(JSONObject json) {
        try {
            key = json.getString("key");
        } catch (JSONException e) {
        }
        label = key;
        try {
            label = json.getString("label");
        } catch (JSONException e) {
        }
        try {
            type = json.getString("type");
        } catch (JSONException e) {
        }
        try {
            value = readValue(json.get("value"), type);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private DataItem(String key, Object value) {
        this.key = key;
        this.label = key;
        this.value = value;
    }

    public boolean hasLabel() {
        return label != null && label.trim().length() > 0;
    }

    private static Object readValue(Object raw, String type) throws JSONException {
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        switch (type) {
            case "int":
                return Integer.parseInt(String.valueOf(raw).trim());
            case "long":
                return Long.parseLong(String.valueOf(raw).trim());
            case "float":
                return Float.parseFloat(String.valueOf(raw).trim());
            case "double":
                return Double.parseDouble(String.valueOf(raw).trim());
            case "bitmap":
                return BitmapUtils.decodeBase64Bitmap(String.valueOf(raw));
            case "point":
                return new GeoPoint((JSONArray) raw);
            case "bounds":
                return new GeoBounds((JSONArray) raw).toLatLngBounds();
        }
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object element = array.get(i);
                list.add(element instanceof JSONObject ? new DataItem((JSONObject) element) : readValue(element, ""));
            }
            return list;
        }
        if (raw instanceof JSONObject) {
            JSONObject object = (JSONObject) raw;
            ArrayList<Object> list = new ArrayList<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                list.add(new DataItem(name, readValue(object.get(name), "")));
            }
            return list;
        }
        return raw;
    }

    private static Object writeValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof ArrayList) {
            JSONArray array = new JSONArray();
            for (Object element : (ArrayList<?>) value) {
                array.put(writeValue(element));
            }
            return array;
        }
        if (value instanceof DataItem) {
            return ((DataItem) value).toJson();
        }
        if (value instanceof GeoPoint) {
            return ((GeoPoint) value).toJson();
        }
        if (value instanceof LatLngBounds) {
            return new GeoBounds((LatLngBounds) value).toJson();
        }
        if (value instanceof Bitmap) {
            return BitmapUtils.toBase64((Bitmap) value);
        }
        return value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("label", label);
            if (type.length() > 0) {
                json.put("type", type);
            }
            json.put("value", writeValue(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

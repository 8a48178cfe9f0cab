/*
 * Converts a JSONArray into an ArrayList of the class passed as T, one entry per element in order.
 * A null input gives null, and a JSON null element gives a null entry. Wrapper types, String and
 * JSON containers are read directly. Other classes are built by reflection through a public
 * JSONObject or JSONArray constructor or a String converter from ConverterFinder. toListOrDefault
 * wraps toList to return a caller's default for a null input.
 */
package app.location;

import eu.branevex.peakfinder.model.ConverterFinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse ArrayList data from JSONArray.
 */
public class JsonListParser {


    public static <T> ArrayList<T> toList(JSONArray array, Class<T> T) throws JSONException {
        if (array == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        for (int i=0; i< array.length(); i++) {
            Object o;
            // Only reference types are handled here, so a null element always stays null in the
            // list.
            if (array.isNull(i)) {
                o = null;
            } else if (T == Boolean.class) {
                String s = array.getString(i);
                // The element is non-null here, so getString yields its text: trimmed and
                // lowercased, "true" or "1" give true and anything else gives false.
                o = Objects.equals(s.trim().toLowerCase(), "true") || Objects.equals(s.trim().toLowerCase(), "1");
            } else if (T == Byte.class) {
                // Narrowing wraps out-of-range numbers, e.g. 300 becomes 44 as a Byte.
                o = (byte) array.getInt(i);
            } else if (T == Short.class) {
                o = (short) array.getInt(i);
            } else if (T == Integer.class) {
                o = array.getInt(i);
            } else if (T == Long.class) {
                o = array.getLong(i);
            } else if (T == Float.class) {
                o = (float) array.getDouble(i);
            } else if (T == Double.class) {
                o = array.getDouble(i);
            } else if (T == String.class) {
                o = array.getString(i);
            } else if (T == JSONObject.class) {
                o = array.getJSONObject(i);
            } else if (T == JSONArray.class) {
                o = array.getJSONArray(i);
            } else {
                // common object, look for constructor and/or string converter
                Constructor<T> constructorJSONObject = null;
                try {
                    // A missing public constructor is printed and left null; these lookups repeat
                    // for every element.
                    constructorJSONObject = T.getConstructor(JSONObject.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                Constructor<T> constructorJSONArray = null;
                try {
                    constructorJSONArray = T.getConstructor(JSONArray.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                Method converter = ConverterFinder.findConverter(String.class, T);
                // Throws only when no JSONObject constructor, JSONArray constructor or converter
                // exists.
                if (constructorJSONObject == null && constructorJSONArray == null && converter == null) {
                    throw new JSONException("Missing JSONObject/JSONArray constructor or converter from String for " + T.getSimpleName());
                }

                // The first available path that suits the element runs. The last available path
                // is attempted regardless, so an element suiting none of them still throws.
                o = null;
                // try JSONObject constructor
                if (constructorJSONObject != null && (array.opt(i) instanceof JSONObject || (constructorJSONArray == null && converter == null))) {
                    try {
                        // Example: for a class with only a JSONObject constructor, a string
                        // element still comes here and getJSONObject throws JSONException.
                        o = constructorJSONObject.newInstance(array.getJSONObject(i));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        throw new JSONException("Error instantiating object r " + T.getSimpleName() + " using JSONObject constructor: " + e.getMessage());
                    }
                }
                // try JSONArray constructor
                if (o == null && constructorJSONArray != null && (array.opt(i) instanceof JSONArray || converter == null)) {
                    try {
                        // Runs when the element is a JSONArray, or when no converter remains to
                        // try.
                        o = constructorJSONArray.newInstance(array.getJSONArray(i));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        throw new JSONException("Error instantiating object r " + T.getSimpleName() + " using JSONArray constructor: " + e.getMessage());
                    }
                }
                // try string converter
                if (o == null && converter != null) {
                    try {
                        // Invoked with a null receiver, so the converter has to be static; its own
                        // exceptions come wrapped and are rethrown as JSONException.
                        o = converter.invoke(null, array.getString(i));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                        throw new JSONException("Error converting String to object r " + T.getSimpleName() + " using converter " + converter.getName() + " : " + e.getMessage());
                    }
                }
            }
            // The cast is unchecked under erasure, so no type check happens when the entry is
            // added.
            list.add((T) o);
        }
        return list;
    }

    /**
     * defaultList is returned only when array is null; parse errors still propagate.
     */
    public static <T> ArrayList<T> toListOrDefault(JSONArray array, Class<T> T, ArrayList<T> defaultList) throws JSONException {
        ArrayList<T> list = toList(array, T);
        return list != null ? list : defaultList;
    }

}

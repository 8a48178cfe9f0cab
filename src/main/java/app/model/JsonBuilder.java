/*
 * Wraps one JSONObject and adds values by name, choosing the storage by runtime type. put tries
 * these in order: booleans as 1/0; null, numbers, strings and JSON values as they are; primitive
 * and boxed arrays through JsonArrayConverter; self-serializing objects; other arrays and Lists;
 * and last a static converter found by ConverterFinder. A value matching none of these raises a
 * JSONException.
 */
package app.model;

import app.json.JsonArraySerializable;
import app.json.JsonSerializable;
import app.location.JsonArrayConverter;

import eu.branevex.peakfinder.model.ConverterFinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build JSONObject programmatically, field by field
 */
public class JsonBuilder {

  private JSONObject json = new JSONObject();

  public JsonBuilder() {

  }

  /**
   * Reuses the given object, so later puts change the caller's JSONObject; null keeps a fresh one.
   */
  public JsonBuilder(JSONObject existingJsonObject) {
    if (existingJsonObject != null) {
      json = existingJsonObject;
    }
  }

  /**
   * Asks ConverterFinder for a converter from the value's class to each target in a fixed order:
   * JSONObject, JSONArray, String, Long, Integer, Double, then Float. It returns the first found,
   * or null.
   */
  public static Method findConverter(Object v) {
    Method f = null;

    if (v == null) {
      return null;
    }

    f = ConverterFinder.findConverter(v.getClass(), JSONObject.class);
    if (f != null) {
      return f;
    }

    f = ConverterFinder.findConverter(v.getClass(), JSONArray.class);
    if (f != null) {
      return f;
    }

    f = ConverterFinder.findConverter(v.getClass(), String.class);
    if (f != null) {
      return f;
    }

    f = ConverterFinder.findConverter(v.getClass(), Long.class);
    if (f != null) {
      return f;
    }

    f = ConverterFinder.findConverter(v.getClass(), Integer.class);
    if (f != null) {
      return f;
    }

    f = ConverterFinder.findConverter(v.getClass(), Double.class);
    if (f != null) {
      return f;
    }

    f = ConverterFinder.findConverter(v.getClass(), Float.class);
    if (f != null) {
      return f;
    }

    return f;
  }

  public JSONObject getJson() {
    return json;
  }

  public void put(String name, Object v) throws JSONException {
    // A null name is ignored without any error.
    if (name == null) {
      return;
    }

    if (v != null) {
      // Checked first so a Boolean never reaches the plain-value branch; true becomes 1 and false
      // becomes 0.
      if (v instanceof Boolean) {
        // booleans are stored as 1 or 0
        json.put(name, ((boolean)v ?1:0));
        return;
      }
    }

    // A null value goes straight to JSONObject.put, which in org.json removes any existing entry
    // under that name.
    if (v == null ||
        v instanceof Byte ||
        v instanceof Short ||
        v instanceof Integer ||
        v instanceof Long ||
        v instanceof Float ||
        v instanceof Double ||
        v instanceof String ||
        v instanceof JSONObject ||
        v instanceof JSONArray) {
      json.put(name, v);
      return;
    }

    if (v instanceof boolean[] ||
        v instanceof byte[] ||
        v instanceof short[] ||
        v instanceof int[] ||
        v instanceof long[] ||
        v instanceof float[] ||
        v instanceof double[] ||
        v instanceof Boolean[] ||
        v instanceof Byte[] ||
        v instanceof Short[] ||
        v instanceof Integer[] ||
        v instanceof Long[] ||
        v instanceof Float[] ||
        v instanceof Double[] ||
        v instanceof String[]) {
      json.put(name, JsonArrayConverter.toJsonArray(v));
      return;
    }

    // Order matters here: a class implementing both interfaces is written as an object, not an
    // array.
    if (v instanceof JsonSerializable) {
      JsonSerializable s = (JsonSerializable) v;
      json.put(name, s.toJson());
      return;
    }

    if (v instanceof JsonArraySerializable) {
      JsonArraySerializable s = (JsonArraySerializable) v;
      json.put(name, s.toJson());
      return;
    }

    // Reached only by arrays of other element types and by Lists that do not serialize themselves.
    if (v.getClass().isArray() || (v instanceof List)) {
      json.put(name, JsonArrayConverter.toJsonArray(v));
      return;
    }

    {
      Method f = findConverter(v);
      if (f != null) {
        // There is a converter to JSONObject, JSONArray, String, Long, Integer, Double or Float type -
        // try to use it
        try {
          // The converter is invoked statically with the value as its only argument. A reflection
          // failure is printed and rethrown as a JSONException naming the target type.
          Object x = f.invoke(null, v);
          json.put(name, x);
          return;
        } catch (IllegalAccessException | InvocationTargetException e) {
          e.printStackTrace();
          throw new JSONException("Failed to convert value " + v + " to " +
                  f.getReturnType().getSimpleName());
        }
      }
    }

    throw new JSONException("Missing converter to JSONObject, JSONArray, String, Long, Integer, Double or Float for value " + v);
  }
}

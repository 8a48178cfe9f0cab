/*
 * Turns a List or any Java array, including primitive arrays, into a JSONArray. Lists are first
 * copied into a typed array. Each element is then kept as a JSON-ready value, converted through
 * its own toJson, or passed to a converter from JsonBuilder.findConverter. An unsupported value
 * makes the whole call fail with JSONException.
 */
package app.location;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonArraySerializable;
import app.json.JsonSerializable;
import app.model.JsonBuilder;

public class JsonArrayConverter {

    /**
     * Booleans become 1 and 0 by default.
     */
    public static JSONArray toJsonArray(Object data) throws JSONException {
        return toJsonArrayConverted(data, true);
    }

    public static JSONArray toJsonArrayConverted(Object data, boolean booleans_as_ints) throws JSONException {

        // A null input gives null rather than an empty array, while an empty list gives an empty
        // array.
        if(data==null){
            return null;
        }

        if (data instanceof List){
            List list = (List) data;
            if (list.size() == 0) {
                return new JSONArray();
            }
            // The array type comes from the first non-null element (a peak without a summit date
            // is null). If any other non-null element is not an instance of its class, Object is used.
            Class element_class = null;
            // Example: [1, null, 2] builds Integer[3]; [1, "a"] falls back to Object[2] because
            // "a" is not an Integer.
            for (Object element : list) if (element != null) { if (element_class == null) element_class = element.getClass(); else if (!element_class.isInstance(element)) { element_class = Object.class; break; } }
            // An all-null list also gets Object[], so Array.set below never meets a mismatched
            // type.
            if (element_class == null) element_class = Object.class;
            Object array = Array.newInstance(element_class, list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, list.get(i));
            }
            data = array;
        }

        int length = 0;
        try {
            // Input that is neither a List nor an array makes getLength throw, and the method
            // returns null.
            length = Array.getLength(data);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        }

        Class<?> component = data.getClass().getComponentType();

        JSONArray result = new JSONArray();
        for (int i = 0; i < length; i++) {
            // Array.get boxes primitives, so int[] elements arrive as Integer and take the Integer
            // branch.
            Object value = Array.get(data, i);

            // Null elements are put unchanged.
            if (value != null) {
                if (value instanceof Boolean) {
                    if (booleans_as_ints){
                        // With booleans_as_ints false the Boolean is put as is.
                        value = ((boolean) value) ? 1 : 0;
                    }
                } else if (value instanceof Byte) {
                    // Ok
                } else if (value instanceof Short) {
                    // Ok
                } else if (value instanceof Integer) {
                    // Ok
                } else if (value instanceof Long) {
                    // Ok
                } else if (value instanceof Float) {
                    // Ok
                } else if (value instanceof Double) {
                    // Ok
                } else if (value instanceof String) {
                    // Ok
                } else if (value instanceof JSONArray) {
                    // Ok
                } else if (value instanceof JSONObject) {
                    // Ok
                } else if (value instanceof JsonSerializable) {
                    JsonSerializable serializable = (JsonSerializable) value;
                    JSONObject serialized = serializable.toJson();
                    value = serialized;
                } else if (value instanceof JsonArraySerializable) {
                    JsonArraySerializable serializable = (JsonArraySerializable) value;
                    JSONArray serialized = serializable.toJson();
                    value = serialized;
                } else {
                    // Lookup a converter for the given type.
                    Method converter = JsonBuilder.findConverter(value);
                    if(converter != null){
                        try {
                            value = converter.invoke(null, value);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                            throw new JSONException("Failed to convert value  " + value);
                        }
                    }else{
                        throw new JSONException("Missing converter for  " + value);
                    }
                }
            }

            result.put(value);
        }
        return result;

    }

}

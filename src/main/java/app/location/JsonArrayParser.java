/*
 * Converts a JSONArray into a typed Java array described by its array class. A null input gives
 * null, and a class that is not an array throws. Each element is read according to the component
 * type: primitives and their wrappers through the JSON number getters with narrowing casts,
 * booleans from text, Strings and JSON containers directly. Any other class is built by reflection
 * through a public constructor taking JSONObject or JSONArray, or through a converter from String
 * found by ConverterFinder. toArrayOrDefault wraps toArray to substitute a caller's default for a
 * null input.
 */
package app.location;

import eu.branevex.peakfinder.model.ConverterFinder;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse Array data from JSONArray.
 */
public class JsonArrayParser {

    public static <T> T toArray(JSONArray array, Class<T> arrayClass) throws JSONException {
        if (array == null) {
            return null;
        }
        if (!arrayClass.isArray()) {
            throw new RuntimeException("Not an array class " + arrayClass.getSimpleName());
        }
        Class<?> itemClass = arrayClass.getComponentType();
        if (itemClass == null) {
            throw new RuntimeException("Missing array component type " + arrayClass.getSimpleName());
        }
        // r gets exactly array.length() slots of type itemClass, which is why the final cast to
        // arrayClass succeeds.
        final Object r = Array.newInstance(itemClass, array.length());
        for (int i = 0; i < array.length(); i++) {
            Object o;
            // A JSON null becomes the zero value for primitive slots, because Array.set cannot
            // store null there. Reference slots get null.
            if (array.isNull(i)) {
                if (itemClass.isPrimitive()) {
                    if (itemClass == boolean.class) {
                        o = false;
                    } else if (itemClass == byte.class) {
                        o = (byte) 0;
                    } else if (itemClass == short.class) {
                        o = (short) 0;
                    } else if (itemClass == int.class) {
                        o = 0;
                    } else if (itemClass == long.class) {
                        o = 0L;
                    } else if (itemClass == float.class) {
                        o = 0F;
                    } else if (itemClass == double.class) {
                        o = 0.0;
                    } else {
                        throw new JSONException("Unsupported primitive type " + itemClass.getSimpleName());
                    }
                } else {
                    o = null;
                }
            } else if (itemClass == boolean.class) {
                // Booleans are read as text, trimmed and lowercased: "TRUE" or " 1 " give true,
                // while any other text such as "yes" gives false.
                String s = array.getString(i);
                o = s != null ?
                        Objects.equals(s.trim().toLowerCase(), "1") || Objects.equals(s.trim().toLowerCase(), "true") :
                        false;
            } else if (itemClass == byte.class) {
                // Numbers are read as int and then narrowed, so out-of-range values wrap, e.g. 300
                // becomes 44 in a byte.
                o = (byte) (array.getInt(i));
            } else if (itemClass == short.class) {
                o = (short) (array.getInt(i));
            } else if (itemClass == int.class) {
                o = array.getInt(i);
            } else if (itemClass == long.class) {
                o = array.getLong(i);
            } else if (itemClass == float.class) {
                // Reading as double and casting to float can drop precision for values with many
                // digits.
                o = (float) array.getDouble(i);
            } else if (itemClass == double.class) {
                o = array.getDouble(i);
            } else if (itemClass == Boolean.class) {
                String s = array.getString(i);
                // Same text rule as primitive boolean, but a null string yields null instead of
                // false.
                o = s != null ?
                        Objects.equals(s.trim().toLowerCase(), "true") || Objects.equals(s.trim().toLowerCase(), "1") :
                        null;
            } else if (itemClass == Byte.class) {
                o = (byte) array.getInt(i);
            } else if (itemClass == Short.class) {
                o = (short) array.getInt(i);
            } else if (itemClass == Integer.class) {
                o = array.getInt(i);
            } else if (itemClass == Long.class) {
                o = array.getLong(i);
            } else if (itemClass == Float.class) {
                o = (float) array.getDouble(i);
            } else if (itemClass == Double.class) {
                o = array.getDouble(i);
            } else if (itemClass == String.class) {
                o = array.getString(i);
            } else if (itemClass == JSONObject.class) {
                o = array.getJSONObject(i);
            } else if (itemClass == JSONArray.class) {
                o = array.getJSONArray(i);
            } else {
                // common object, look for constructor and/or string converter
                Constructor<?> constructorJSONObject = null;
                try {
                    // getConstructor finds only public constructors. A missing one is printed and
                    // left null. These lookups run again for every element.
                    constructorJSONObject = itemClass.getConstructor(JSONObject.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                Constructor<?> constructorJSONArray = null;
                try {
                    constructorJSONArray = itemClass.getConstructor(JSONArray.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                // Returns null when no converter exists, which the check below relies on.
                Method converter = ConverterFinder.findConverter(String.class, itemClass);
                // Fails only when none of the three paths exists, before any element-specific
                // attempt.
                if (constructorJSONObject == null && constructorJSONArray == null && converter == null) {
                    throw new JSONException("Missing JSONObject/JSONArray constructor or converter from String for " + itemClass.getSimpleName());
                }

                // The first available path that suits the element runs. The last available path
                // is attempted regardless, so an element suiting none of them still throws.
                o = null;
                // try JSONObject constructor
                if (constructorJSONObject != null && (array.opt(i) instanceof JSONObject || (constructorJSONArray == null && converter == null))) {
                    try {
                        // Example: for a class with both a JSONObject constructor and a converter,
                        // an element {...} uses the constructor, while "abc" skips it and reaches
                        // the converter.
                        o = constructorJSONObject.newInstance(array.getJSONObject(i));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        // Exceptions thrown inside the constructor arrive wrapped in
                        // InvocationTargetException and are rethrown as JSONException with the
                        // class name.
                        throw new JSONException("Error instantiating object r " + itemClass.getSimpleName() + " using JSONObject constructor: " + e.getMessage());
                    }
                }
                // try JSONArray constructor
                if (o == null && constructorJSONArray != null && (array.opt(i) instanceof JSONArray || converter == null)) {
                    try {
                        // Reached when the element is a JSONArray, or when no converter exists, in
                        // which case getJSONArray throws for a non-array element.
                        o = constructorJSONArray.newInstance(array.getJSONArray(i));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        throw new JSONException("Error instantiating object r " + itemClass.getSimpleName() + " using JSONArray constructor: " + e.getMessage());
                    }
                }
                // try string converter
                if (o == null && converter != null) {
                    try {
                        // The converter is invoked with a null receiver, so it has to be a static
                        // method taking the element's string form.
                        o = converter.invoke(null, array.getString(i));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                        throw new JSONException("Error converting String to object r " + itemClass.getSimpleName() + " using converter " + converter.getName() + " : " + e.getMessage());
                    }
                }
            }
            try {
                // Array.set unboxes wrappers into primitive slots and rejects a value whose type
                // does not fit the component type, e.g. a converter result of another class. That
                // rejection is rethrown as JSONException.
                Array.set(r, i, o);
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                e.printStackTrace();
                throw new JSONException("Error setting array value " + o + " at index " + i + " of array " + r + ": " + e.getMessage());
            }
        }
        return arrayClass.cast(r);
    }

    /**
     * Falls back to arrayDefault only for a null input; parse errors still propagate.
     */
    public static <T> T toArrayOrDefault(JSONArray array, Class<T> arrayClass, T arrayDefault) throws JSONException {
        T list = toArray(array, arrayClass);
        return list != null ? list : arrayDefault;
    }

}

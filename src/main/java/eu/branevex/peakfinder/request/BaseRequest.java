/*
 * Sends one server action as a POST and turns the reply into a typed result. A subclass
 * constructor calls super with null params and then initParams with its own values, which adds the
 * shared session and device fields and the action name. run makes the HTTP call on whatever thread
 * invokes it, parses the reply into a Response, extracts the result for the action's return type,
 * and posts either onResult or the error handling to the main thread. parseValue and
 * parseValueOrArray turn strings into values of a requested type.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.model.ConverterFinder;
import eu.branevex.peakfinder.model.DataItem;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.Settings;
import app.location.DateUtils2;
import app.location.HttpPostRequest;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Richiesta al server: invia i parametri in POST e consegna il risultato al callback sul thread principale.
 */
public class BaseRequest<T> implements Runnable {

    /**
     * Receiver of a finished request; both methods are called from the main-thread handler.
     */
    public interface Callback<T> {
        /**
         * Receives the extracted result and the whole Response, or a null result for a successful
         * Void action.
         */
        void onResult(T response, Response extras);

        /**
         * Supplies the context for the error toast; returning null suppresses the toast, but the
         * failure is still logged.
         */
        Context getErrorContext(Response extras);
    }

    /**
     * Replaced wholesale by each initParams call, so anything added earlier through putParam is
     * lost.
     */
    private Params params = new Params();
    private Action<T> endpoint;
    private BaseRequest.Callback<T> callback;
    /**
     * Holds the raw body only between the HTTP call and a successful parse, so that a JSON failure
     * can log it.
     */
    private String rawResponse = null;
    /**
     * Starts as an empty Response so the error branches in run can set a code and message even
     * when nothing was received.
     */
    private Response response = new Response();
    private T result = null;
    /**
     * Bound to the main looper so the callback runs on the UI thread, whichever thread calls run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * English fallbacks, replaced by localized strings when the constructor gets a non-null
     * context.
     */
    private String processingError = "Error processing received data";
    private String databaseError = "Database error";
    private String connectionError = "Connection error";
    private String parsingError = "Error parsing data";
    public static final String REQUEST_URL = MainActivity.baseUrl + "/request/";

    /**
     * endpoint is assigned before initParams because initParams reads its name; a null params map
     * skips initParams and leaves the parameter set empty until a subclass fills it.
     */
    public BaseRequest(Context context, Action<T> endpoint, Map<String, String> params, Callback<T> callback) {
        this.endpoint = endpoint;
        if (params != null)
            initParams(context, params);
        this.callback = callback;
        if (context != null) {
            processingError = context.getString(R.string.Error_processing_received_data);
            databaseError = context.getString(R.string.Database_error);
            connectionError = context.getString(R.string.Connection_error);
            parsingError = context.getString(R.string.Error_parsing_data);
        }
    }

    /**
     * Class.cast rejects boxed values for primitive classes such as int.class, so those take an
     * unchecked cast instead.
     */
    @SuppressWarnings("unchecked")
    private static <T> T castValue(Class<T> type, Object value) {
        return type.isPrimitive() ? (T) value : type.cast(value);
    }

    /**
     * Converts one string to type. Arrays are rejected, and a null string or Void gives null.
     * Numbers are parsed without trimming, so " 5" for int fails, and the NumberFormatException is
     * rethrown as a JSONException.
     */
    public static <T> T parseValue(Class<T> type, String value) throws JSONException {
        if (type.isArray())
            throw new JSONException("Array class provided");
        if (value == null)
            return null;
        try {
            if (type == Void.class) {
                return null;
            }
            if ((type == boolean.class) || (type == Boolean.class)) {
                // A trimmed, lower-cased "1" or "true" gives true; anything else, such as "yes",
                // gives false.
                return castValue(type, (Objects.equals(value.trim().toLowerCase(), "1") || Objects.equals(value.trim().toLowerCase(), "true")));
            } else if ((type == byte.class) || (type == Byte.class)) {
                return castValue(type, Byte.parseByte(value));
            } else if ((type == short.class) || (type == Short.class)) {
                return castValue(type, (short) Short.parseShort(value));
            } else if ((type == int.class) || (type == Integer.class)) {
                return castValue(type, Integer.parseInt(value));
            } else if ((type == long.class) || (type == Long.class)) {
                return castValue(type, Long.parseLong(value));
            } else if ((type == float.class) || (type == Float.class)) {
                return castValue(type, Float.parseFloat(value));
            } else if ((type == double.class) || (type == Double.class)) {
                return castValue(type, Double.parseDouble(value));
            } else if (type == String.class) {
                return type.cast(value);
            } else if (type == JSONArray.class) {
                return type.cast(new JSONArray(value));
            } else if (type == JSONObject.class) {
                return type.cast(new JSONObject(value));
            } else {
                // For other types the first match wins: a public JSONObject constructor, then a
                // JSONArray constructor, then a static converter from String, then one from
                // JSONObject. If a JSONObject constructor exists but the string is not a JSON
                // object, the JSONException is thrown and the later options are not tried.
                Constructor<T> constructor = null;
                try {
                    constructor = type.getConstructor(JSONObject.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (constructor != null) {
                    JSONObject jo = new JSONObject(value);
                    try {
                        return type.cast(constructor.newInstance(jo));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        throw new JSONException("Error instantiating object of type " + type.getSimpleName() + " using JSONObject constructor: " + e.getMessage());
                    }
                }
                try {
                    constructor = type.getConstructor(JSONArray.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (constructor != null) {
                    JSONArray jo = new JSONArray(value);
                    try {
                        return type.cast(constructor.newInstance(jo));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        throw new JSONException("Error instantiating object of type " + type.getSimpleName() + " using JSONArray constructor: " + e.getMessage());
                    }
                }
                Method converter = ConverterFinder.findConverter(String.class, type);
                if (converter != null) {
                    try {
                        return type.cast(converter.invoke(null, value));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                        throw new JSONException("Error converting object of type " + type.getSimpleName() + " from String: " + e.getMessage());
                    }
                }
                converter = ConverterFinder.findConverter(JSONObject.class, type);
                if (converter != null) {
                    try {
                        return type.cast(converter.invoke(null, new JSONObject(value)));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                        throw new JSONException("Error converting object of type " + type.getSimpleName() + " from JSONObject: " + e.getMessage());
                    }
                }
                // Reached only when no constructor or converter matched the type.
                throw new JSONException("Error Missing JSONObject/JSONArray constructor or converter from String for " + type.getSimpleName());
            }
        } catch (NumberFormatException e) {
            throw new JSONException(e.getMessage());
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Like parseValue, but also accepts array and List types: the value is read as a JSON array
     * and each element is parsed with parseValue. Null outcomes are errors here, so a Void type or
     * a null element throws; for example "[1,null]" for Integer[] fails at index 1.
     */
    public static <T> T parseValueOrArray(Class<T> type, String value) throws JSONException {
        final boolean isArray = type.isArray();
        final boolean isList = (type == List.class) || (type == ArrayList.class);
        Class component = null;
        if (isArray)
            component = type.getComponentType();
        else if (isList) {
            TypeVariable<Class<T>>[] baseType = type.getTypeParameters();
            component = (Class) baseType[0].getGenericDeclaration();
        }
        if (isArray || isList) {
            if (component == null)
                throw new JSONException("Array component type is null");
            JSONArray ja = new JSONArray(value);
            // Array.newInstance creates the array with the component type, so a Peak[] result
            // holds Peak objects rather than plain Objects.
            Object result = Array.newInstance(component, ja.length());
            for (int i = 0; i < ja.length(); i++) {
                Object v = null;
                String vs = "";
                if (!ja.isNull(i)) {
                    // Each element is taken in its string form, so nested objects are parsed again
                    // from their JSON text by parseValue.
                    vs = ja.getString(i);
                    v = parseValue(component, vs);
                }
                if (v == null) {
                    throw new JSONException("Value null in JSONArray at index " + i + " for type " + component.getName() + " from string " + vs);
                } else {
                    Array.set(result, i, v);
                }
            }
            if (isList) {
                // The list is built as a copy of the filled array.
                List<Object> l = new ArrayList<>(Arrays.asList((Object[]) result));
                return (type.cast(l));
            } else
                return (type.cast(result));
        } else {
            // Non-array types go straight to parseValue, but a null outcome is turned into an
            // error.
            T val = BaseRequest.parseValue(type, value);
            if (val == null) {
                throw new JSONException("Value null for type " + type.getName() + " from string " + value);
            } else {
                return (val);
            }
        }
    }

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * Adds the session, device, locale and app fields shared by every request. Without a context
     * the token is empty, the user id is 0, and the country and date-format fields are left out.
     * With a context the logged user's values overwrite those defaults.
     */
    public static void addCommonParams(Context context, Map<String, String> p) {
        p.put("app_auth_token", "");
        p.put("logged_user_id", String.valueOf(0));
        if (context != null) {
            p.put("app_auth_token", LoggedUser.getAuthToken(context));
            p.put("logged_user_id", String.valueOf(LoggedUser.getUserId(context)));
        }
        p.put("device_fingerprint", Build.FINGERPRINT);
        p.put("device_manufacturer", Build.MANUFACTURER);
        p.put("device_model", Build.MODEL);
        // Two timestamps in the same ISO format: the device's local calendar time and the time
        // from DateUtils2.now.
        p.put("device_date", MainActivity.isoDateTimeFormat.format(Calendar.getInstance().getTime()));
        p.put("device_date_zero_utc", MainActivity.isoDateTimeFormat.format(DateUtils2.now().getTime()));
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                p.put("device_country_iso_id", tm.getNetworkCountryIso());
            }
        }
        p.put("app_lang", Locale.getDefault().getLanguage());
        p.put("app_version", "3.3.5");
        p.put("app_version_code", String.valueOf(335));
        if (context != null) {
            Settings settings = new Settings(context);
            p.put("app_date_separator", settings.getDateSeparator());
            p.put("app_date_format_type", settings.getDateFormatType().name());
        }
    }

    /**
     * Adds one extra parameter to the current set and returns false when the name is reserved or
     * the value type is not handled; a Byte is stored as a short. Call it after initParams, which
     * replaces the whole set.
     */
    public boolean putParam(String name, Object value) {
        // Chiavi riservate: parametri comuni e azione
        Map<String, String> p = new HashMap<>();
        // The reserved names are collected by running addCommonParams without a context and then
        // adding request_action.
        addCommonParams(null, p);
        p.put("request_action", "");
        if (p.keySet().contains(name))
            return false;
        else if (value instanceof Boolean)
            params.putBoolean(name, (Boolean) value);
        else if (value instanceof Byte)
            params.putShort(name, (short) ((Byte) value).byteValue());
        else if (value instanceof Short)
            params.putShort(name, (Short) value);
        else if (value instanceof Integer)
            params.putInt(name, (Integer) value);
        else if (value instanceof Long)
            params.putLong(name, (Long) value);
        else if (value instanceof Float)
            params.putFloat(name, (Float) value);
        else if (value instanceof Double)
            params.putDouble(name, (Double) value);
        else if (value instanceof String)
            params.put(name, (String) value);
        else if (value instanceof JSONObject)
            params.putJsonObject(name, (JSONObject) value);
        else if (value instanceof JSONArray)
            params.putJsonArray(name, (JSONArray) value);
        else
            return false;
        return true;
    }

    /**
     * Starts a new parameter set from p, then adds the common fields and the action name. Because
     * these come after p, a same-named key in p is overwritten, and request_action always comes
     * from the endpoint.
     */
    public void initParams(Context context, Map<String, String> p) {
        params = new Params();
        params.putAll(p);
        addCommonParams(context, params);
        params.put("request_action", endpoint.getName());
    }

    @Override
    public void run() {
        // The HTTP call runs synchronously inside run; only the callback is handed to the main
        // thread.
        HttpPostRequest request = new HttpPostRequest(REQUEST_URL, "POST", params);
        rawResponse = null;
        try {
            rawResponse = request.execute();
            JSONObject jo = new JSONObject(rawResponse);
            this.response = new Response(jo);
            rawResponse = null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Request", (e.getMessage() != null ? e.getMessage() : ""));
            // A failed connection is reported with code -1 and the connection message, which the
            // error path later shows in a long toast.
            this.response.resultCode = -1;
            this.response.message = connectionError;
        } catch (JSONException e) {
            e.printStackTrace();
            // rawResponse is still set here only when a body arrived but was not valid JSON.
            Log.e("Request", rawResponse);
            this.response.resultCode = -1;
            this.response.message = processingError;
        }
        // Only positive codes count as success; the result is extracted only then. A Void action
        // has no result to extract.
        if (this.response.resultCode > 0 && endpoint.getReturnType() != Void.class) {
            try {
                // A failure to convert the result becomes the same -1 processing error as an
                // unreadable reply.
                result = this.response.getResult(endpoint.getReturnType());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Request", (e.getMessage() != null ? e.getMessage() : ""));
                this.response.resultCode = -1;
                this.response.message = processingError;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // Successful Void endpoints get onResult with a null result; other types need
                    // a non-null result.
                    if ((result != null) || (endpoint.getReturnType() == Void.class && response.resultCode > 0)) {
                        callback.onResult(result, response);
                    } else {
                        Context context = callback.getErrorContext(response);
                        Log.e("Request", "Request " + endpoint.getName() + " failed: " + response.resultCode + ": " + response.message);
                        // Log entries carried in the reply are written one key and value per line.
                        for (DataItem di : response.logs) {
                            Log.e("Request", (di.key + ": " + di.value));
                        }
                        if (context != null) {
                            // Any exception while building or showing the toast is swallowed, so
                            // the error path itself does not throw.
                            try {
                                // Code 0 shows the database message briefly. Code -1 shows the
                                // stored connection or processing message for a long time. Any
                                // other code, such as a positive code whose result came back null,
                                // shows the database message for a long time.
                                Toast toast = (response.resultCode == 0 ? Toast.makeText(context, databaseError, Toast.LENGTH_SHORT) : Toast.makeText(context, (response.resultCode == -1 ? response.message : databaseError), Toast.LENGTH_LONG));
                                toast.show();
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        });
    }
}

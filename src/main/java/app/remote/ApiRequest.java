/*
 * Runs one remote call. The constructor merges the caller's parameters with device details and the
 * action name. run posts them through HttpPostRequest, reads the reply into an ApiResponse and
 * converts its result text into the action's return type. It then hands the outcome to the
 * callback on the main thread. parseValue and parseArrayOrValue do the conversion and are also
 * used by ApiResponse.parseResult, while the params, response and result fields carry state from
 * run into the posted callback.
 */
package app.remote;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import app.location.DateUtils2;
import app.location.HttpPostRequest;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.ConverterFinder;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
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

public class ApiRequest <T> implements Runnable {

    /**
     * onResult is called when a result was parsed or the action returns Void. Otherwise getContext
     * is asked for a Context to show an error toast, and a null answer skips the toast.
     */
    public interface ResponseCallback<T> {
        Context getContext(ApiResponse response);
        void onResult(T result, ApiResponse response);
    }

    /**
     * Replaced whole by initParams; it stays empty when the constructor gets null params.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Non-null only while a received reply awaits parsing, so a parse failure can log it.
     */
    private String responseBody = null;
    /**
     * The default instance has code -9999; it is the one set to -1 when the request or its parsing
     * fails.
     */
    private ApiResponse response = new ApiResponse();
    private T result = null;
    private RemoteAction<T> action;
    private ResponseCallback<T> callback;

    /**
     * Bound to the main looper, so the callback runs on the UI thread whichever thread calls run.
     */
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

    /**
     * English defaults, replaced by localized resources when a Context is given.
     */
    private String processingError = "Error processing received data";
    private String databaseError = "Database error";
    private String connectionError = "Connection error";
    private String parseError = "Error parsing data";


    public ApiRequest(Context context, RemoteAction<T> action, Map<String, String> params, ResponseCallback<T> callback) {
        this.action = action;
        // action is assigned first because initParams reads its name.
        if (params != null) {
            initParams(context, params);
        }
        this.callback = callback;

        if (context != null) {
            this.processingError = context.getString(R.string.Error_processing_received_data);
            this.databaseError = context.getString(R.string.Database_error);
            this.connectionError = context.getString(R.string.Connection_error);
            this.parseError = context.getString(R.string.Error_parsing_data);
        }
    }

    /**
     * Writes device and app details into params, overwriting keys already present; both dates use
     * the same pattern and the default time zone. Without a Context the country entry is left out
     * and the package name keeps its fixed default.
     */
    public static void addDeviceInfo(Context context, Map<String, String> params) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());

        params.put("device_id", Build.FINGERPRINT);
        params.put("device_manufacturer", Build.MANUFACTURER);
        params.put("device_model", Build.MODEL);
        params.put("device_date", sdf.format(Calendar.getInstance().getTime()));
        params.put("device_date_zero_utc", sdf.format(DateUtils2.now().getTime()));
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                params.put("device_country_iso_id", tm.getNetworkCountryIso());
            }
        }

        params.put("app_package_name", "com.example.app");
        if (context != null) {
            params.put("app_package_name", context.getPackageName());
        }
        params.put("app_lang", Locale.getDefault().getLanguage());
        params.put("app_version", "3.3.5");
        params.put("app_version_code", String.valueOf(335));
    }

    /**
     * Converts one text value to returnTypeClass. Null text and Void give null, and array types
     * are refused so they go through parseArrayOrValue. Number parsing does not trim, so " 5"
     * fails, and every NumberFormatException surfaces as a JSONException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseValue(Class<T> returnTypeClass, String value) throws JSONException {
        if (returnTypeClass.isArray()) {
            throw new JSONException("Array class provided");
        }
        if (value == null) {
            return null;
        }
        try {
            if (returnTypeClass == Void.class) {
                return null;
            } else if (returnTypeClass == boolean.class || returnTypeClass == Boolean.class) {
                // Only "1" or "true", ignoring case and outer spaces, give true; any other text,
                // such as "yes", gives false.
                return (T) Boolean.valueOf(Objects.equals(value.trim().toLowerCase(), "1") || Objects.equals(value.trim().toLowerCase(), "true"));
            } else if (returnTypeClass == byte.class || returnTypeClass == Byte.class) {
                return (T) Byte.valueOf(Byte.parseByte(value));
            } else if (returnTypeClass == short.class || returnTypeClass == Short.class) {
                return (T) Short.valueOf(Short.parseShort(value));
            } else if (returnTypeClass == int.class || returnTypeClass == Integer.class) {
                return (T) Integer.valueOf(Integer.parseInt(value));
            } else if (returnTypeClass == long.class || returnTypeClass == Long.class) {
                return (T) Long.valueOf(Long.parseLong(value));
            } else if (returnTypeClass == float.class || returnTypeClass == Float.class) {
                return (T) Float.valueOf(Float.parseFloat(value));
            } else if (returnTypeClass == double.class || returnTypeClass == Double.class) {
                return (T) Double.valueOf(Double.parseDouble(value));
            } else if (returnTypeClass == String.class) {
                return returnTypeClass.cast(value);
            } else if (returnTypeClass == JSONArray.class) {
                return returnTypeClass.cast(new JSONArray(value));
            } else if (returnTypeClass == JSONObject.class) {
                return returnTypeClass.cast(new JSONObject(value));
            } else {
                // Try to find converter from String to T class
                Constructor<T> jsonObjectConstructor = null;
                try {
                    jsonObjectConstructor = returnTypeClass.getConstructor(JSONObject.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (jsonObjectConstructor != null) {
                    // Text that is not a JSON object throws here at once, so a type with a
                    // JSONObject constructor never reaches the later routes.
                    JSONObject jsonObject = new JSONObject(value);
                    try {
                        return returnTypeClass.cast(jsonObjectConstructor.newInstance(jsonObject));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        throw new JSONException("Error instantiating object of type " + returnTypeClass.getSimpleName() + " using JSONObject constructor: " + e.getMessage());
                    }
                }
                Constructor<T> jsonArrayConstructor = null;
                try {
                    jsonArrayConstructor = returnTypeClass.getConstructor(JSONArray.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (jsonArrayConstructor != null) {
                    JSONArray jsonArray = new JSONArray(value);
                    try {
                        return returnTypeClass.cast(jsonArrayConstructor.newInstance(jsonArray));
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        throw new JSONException("Error instantiating object of type " + returnTypeClass.getSimpleName() + " using JSONArray constructor: " + e.getMessage());
                    }
                }
                // The converter is invoked with a null receiver, so it has to be a static method
                // that takes the value.
                Method stringConverterMethod = ConverterFinder.findConverter(String.class, returnTypeClass);
                if (stringConverterMethod != null) {
                    try {
                        return returnTypeClass.cast(stringConverterMethod.invoke(null, value));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                        throw new JSONException("Error converting object of type " + returnTypeClass.getSimpleName() + " from String: " + e.getMessage());
                    }
                }
                Method jsonObjectConverterMethod = ConverterFinder.findConverter(JSONObject.class, returnTypeClass);
                if (jsonObjectConverterMethod != null) {
                    JSONObject jsonObject = new JSONObject(value);
                    try {
                        return returnTypeClass.cast(jsonObjectConverterMethod.invoke(null, jsonObject));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                        throw new JSONException("Error converting object of type " + returnTypeClass.getSimpleName() + " from JSONObject: " + e.getMessage());
                    }
                }
                // Reached only when the type offers none of the four routes.
                throw new JSONException("Error Missing JSONObject/JSONArray constructor or converter from String for " + returnTypeClass.getSimpleName());
            }
        } catch (NumberFormatException e) {
            throw new JSONException(e.getMessage());
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Like parseValue, but it also takes array types, List and ArrayList, and never returns null:
     * a null from parseValue throws instead. For example, String[] from ["a","b"] gives {"a",
     * "b"}, while ["a",null] throws at index 1.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseArrayOrValue(Class<T> returnTypeClass, String value) throws JSONException {
        boolean isArray = returnTypeClass.isArray();
        boolean isList = returnTypeClass == List.class || returnTypeClass == ArrayList.class;

        Class<?> arrayComponentType = null;
        if (isArray) {
            arrayComponentType = returnTypeClass.getComponentType();
        } else if (isList) {
            arrayComponentType = returnTypeClass.getTypeParameters()[0].getGenericDeclaration();
        }

        if (isArray || isList) {
            if (arrayComponentType == null) {
                throw new JSONException("Array component type is null");
            } else {
                JSONArray array = new JSONArray(value);
                // Array.newInstance also builds primitive arrays, and Array.set unwraps the boxed
                // values parseValue returns, so int[] from [1,2] gives {1, 2}.
                Object arr = Array.newInstance(arrayComponentType, array.length());

                for (int j = 0; j < array.length(); j++) {
                    String stringValue = "";
                    Object arrayComponent = null;
                    if (!array.isNull(j)) {
                        // getString gives each element as text, numbers included, which parseValue
                        // then reads back.
                        stringValue = array.getString(j);
                        arrayComponent = parseValue(arrayComponentType, stringValue);
                    }
                    // A JSON null skips parsing and leaves the element null, so it throws here
                    // just like a value that parses to null.
                    if (arrayComponent == null) {
                        throw new JSONException("Value null in JSONArray at index " + j + " for type " + arrayComponentType.getName() + " from string " + stringValue);
                    }
                    Array.set(arr, j, arrayComponent);
                }

                return returnTypeClass.cast(
                        isList ? new ArrayList<>(Arrays.asList((Object[]) arr)) : arr
                );
            }
        } else {
            T valueObject = parseValue(returnTypeClass, value);
            if (valueObject == null) {
                throw new JSONException("Value null for type " + returnTypeClass.getName() + " from string " + value);
            } else {
                return valueObject;
            }
        }
    }

    /**
     * Copies the caller's map so that map is not modified, then adds device details and
     * request_action after it, so those keys override caller values of the same name. Each call
     * starts again from the given map.
     */
    public void initParams(Context context, Map<String, String> params) {

        this.params = new HashMap<>();
        this.params.putAll(params);
        ApiRequest.addDeviceInfo(context, this.params);
        this.params.put("request_action", action.getName());
    }

    /** Crash endpoint address. A run on another machine sets its own. */
    public static String requestUrl = "https://requests.example/request/";

    @Override
    public void run() {
        // A JSON reply fills response; an I/O failure or a reply that is not valid JSON instead
        // marks the existing response with code -1 and a localized message.
        HttpPostRequest request = new HttpPostRequest(requestUrl,
                "POST", this.params);
        this.responseBody = null;
        try {
            this.responseBody = request.execute();
            JSONObject jsonObject = new JSONObject(responseBody);
            this.response = new ApiResponse(jsonObject);
            responseBody = null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Request", e.getMessage() != null ? e.getMessage() : "");
            this.response.code = -1;
            this.response.message = this.connectionError;
        } catch (JSONException je) {
            je.printStackTrace();
            Log.e("Request", this.responseBody);
            this.response.code = -1;
            this.response.message = this.processingError;
        }

        // Only positive codes carry a result. Code 0, negative codes and a reply without a code
        // (left at -9999) keep result null, and a failed conversion turns the response into a -1
        // processing error.
        if (this.response.code > 0) {
            try {
                this.result = this.response.parseResult(this.action.getReturnTypeClass());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Request", e.getMessage() != null ? e.getMessage() : "");
                this.response.code = -1;
                this.response.message = this.processingError;
            }
        }

        handler.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    // A Void action reaches onResult even with a null result; any other null
                    // result takes the error path.
                    if (result != null || action.getReturnTypeClass() == Void.class) {
                        callback.onResult(result, response);
                    } else {
                        Context context = callback.getContext(response);

                        Log.e("Request", "Request " + action.getName() + " failed: " + response.code +
                                ": " + response.message);
                        for (int i = 0; i < response.logs.length(); i++) {
                            try {
                                Log.e("Request", response.logs.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (context != null) {
                            try {
                                // Code 0 shows the database error for the short duration. Code -1
                                // shows the stored message and any other code shows the database
                                // error, both for the long duration; a dropped connection, for
                                // example, shows the connection error long. Any failure while
                                // showing the toast is ignored.
                                Toast.makeText(context,
                                        response.code == 0 ? ApiRequest.this.databaseError :
                                                response.code == -1 ? response.message :
                                                        ApiRequest.this.databaseError,
                                        response.code == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)
                                        .show();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
    }
}

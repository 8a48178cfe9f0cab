/*
 * Holds a server reply as code, message, result text and log lines, read from a JSON object and
 * written back by toJson. ApiRequest.run builds it and calls parseResult to turn result into the
 * action's type.
 */
package app.remote;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonSerializable;

public class ApiResponse implements JsonSerializable {

    /**
     * Kept when the reply has no code; since it is not positive, ApiRequest treats such a reply as
     * a failure.
     */
    public int code = -9999;
    public String message = "";
    public String result = "";
    public JSONArray logs = new JSONArray();


    public ApiResponse() {
    }

    /**
     * Each key is read on its own, so a missing or mistyped key leaves only that field at its
     * default. getString coerces, so a result that is itself an array or object arrives as its
     * JSON text.
     */
    public ApiResponse(JSONObject object) {
        try {
            this.code = object.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.message = object.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.result = object.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.logs = object.getJSONArray("logs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Delegates to ApiRequest.parseArrayOrValue, so a result that yields null throws rather than
     * returning null.
     */
    public <T> T parseResult(Class<T> returnTypeClass) throws JSONException {
        return ApiRequest.parseArrayOrValue(returnTypeClass, this.result);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("code", this.code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("message", this.message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("result", this.result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("logs", this.logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override public String toString() {
        return "Response{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", result='" + result + '\'' +
                ", logs=" + logs +
                '}';
    }
}

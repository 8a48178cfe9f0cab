/*
 * Holds a server reply: a result code, a message, the result as text, log items, an optional
 * summit date and extras. The JSONObject constructor reads each field in its own try block, so a
 * missing or malformed field keeps its default while the others still load. toJson writes the same
 * keys back, and getResult turns the result text into a value of the requested class.
 */
package eu.branevex.peakfinder.api;

import app.model.JsonBuilder;
import app.json.JsonSerializable;
import app.location.JsonListParser;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.model.DataItem;
import eu.branevex.peakfinder.model.PermissionList;
import eu.branevex.peakfinder.request.BaseRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Response implements JsonSerializable {

    /**
     * -9999 is the value kept when resultCode is absent or not an integer in the parsed JSON.
     */
    public int resultCode = -9999;
    public String message = "";
    public String result = "";
    public ArrayList<DataItem> logs = new ArrayList<>();
    public Calendar summit = null;
    public PermissionList extras = new PermissionList();

    public Response() {
    }

    public Response(JSONObject item) {

        try {
            resultCode = item.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            message = item.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            result = item.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If the logs key is missing, getJSONArray throws and the field keeps its initial
            // empty list; the empty list passed in is the parser's fallback result.
            logs = JsonListParser.toListOrDefault(item.getJSONArray("logs"), DataItem.class, new ArrayList<DataItem>());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String strDate = item.getString("summit");
            // The shared isoDateFormat is also used by toJson, so a date read here is written back
            // in the same form; a parse failure leaves summit null.
            Date date = MainActivity.isoDateFormat.parse(strDate);
            if (date != null) {
                summit  = Calendar.getInstance();
                summit.setTime(date);
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the result text afresh on each call; text that is not a JSON object throws
     * JSONException.
     */
    public JSONObject getResultJson () throws JSONException {
        return new JSONObject(this.result);
    }

    /**
     * Parses the result value into an object of the given class.
     * @param resultClass class of the result value
     * @param <T> any class
     * @return the parsed result value
     * @throws JSONException if the result cannot be parsed
     */
    public <T> T getResult(Class<T> resultClass) throws JSONException {
        return BaseRequest.parseValueOrArray(resultClass, result);
    }

    @Override
    public JSONObject toJson() {

        JsonBuilder json = new JsonBuilder();
        try {
            json.put("resultCode", resultCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("logs", logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // summit is written only when set, so a Response with no date produces JSON without a
        // summit key.
        if (summit != null) {
            try {
                json.put("summit", MainActivity.isoDateFormat.format(summit.getTime()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json.getJson();
    }

    @Override
    public String toString() {

        String mainBody = result;
        // Only the first 25 characters of result are shown; for example, code 0, message ok and a
        // 40-character result print as "0: ok " followed by the result's first 25 characters.
        if (mainBody.length() > 25) {
            mainBody = mainBody.substring(0, 25);
        }
        return resultCode + ": " + message + " " + mainBody;
    }
}

/*
 * Holds a purchase record read from a JSON object with snake_case keys; each field is read in its
 * own try block, so a missing key leaves that field at its default and the rest still load.
 */
package eu.branevex.peakfinder.model;

import app.location.DateUtils2;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class implementing purchases
 */

public class Purchase2 {

    public int userId = 0;
    /**
     * Defaults to the current time at construction and keeps it when the summit key is absent.
     */
    public Calendar summit = Calendar.getInstance();
    public String sku = "";
    public String purchaseToken = "";
    public String payload = "";
    public int purchaseId = 0;
    public boolean activated = false;

    public Purchase2() {

    }

    public Purchase2(JSONObject item) {
        try {
            userId = item.getInt("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            summit = DateUtils2.parseDate(item.getString("summit"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            sku = item.getString("sku");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            purchaseToken = item.getString("purchase_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            payload = item.getString("payload");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            purchaseId = item.getInt("purchase_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // activated is true only when the stored integer equals 1; 0, 2 or any other number
            // gives false, and a non-numeric value throws and leaves false.
            activated = item.getInt("activated") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

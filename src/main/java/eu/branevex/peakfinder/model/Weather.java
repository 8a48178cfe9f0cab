/*
 * Holds a weather text, icon name and numeric code read from a JSON object. Each key is read on
 * its own, so a failure prints a stack trace and leaves only that field at its default.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weather object
 */

public class Weather {
	public String text = "";
	public String icon = "";
	public int code = 0;

	public Weather() {
	}

	public Weather(JSONObject jo) {
		try {
			text = jo.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			icon = jo.getString("icon");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			code = jo.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

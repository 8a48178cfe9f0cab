/*
 * Holds sun and moon rise and set times, moon phase and illumination as strings read from a JSON
 * object.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AstroTimes {
	public String sunrise = "";
	public String sunset = "";
	public String moonrise = "";
	public String moonset = "";
	public String moonPhase = "";
	public String moonIllumination = "";

	public AstroTimes() {

	}

	/**
	 * Each key is read in its own try block, so a key that getString rejects prints a stack trace
	 * and leaves only that field at its initial value. The moon keys use snake_case names.
	 */
	public AstroTimes(JSONObject jsonObject) {
		try {
			sunrise = jsonObject.getString("sunrise");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			sunset = jsonObject.getString("sunset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			moonrise = jsonObject.getString("moonrise");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			moonset = jsonObject.getString("moonset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			moonPhase = jsonObject.getString("moon_phase");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			moonIllumination = jsonObject.getString("moon_illumination");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

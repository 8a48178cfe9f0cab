/*
 * Holds one recorded application crash and turns it into a JSONObject through JsonBuilder. Each
 * put has its own try, so a failure on one key is printed and the remaining keys are still
 * written.
 */
package app.model;

import app.json.JsonSerializable;

import eu.branevex.peakfinder.MainActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application crash description with its stack trace
 */
public class AppCrash implements JsonSerializable {

	public int _id = 0;

	public String package_name = "";

	/**
	 * Defaults to the moment of creation, but the constructor always replaces it with the given
	 * calendar.
	 */
	public Calendar date = Calendar.getInstance();

	public String stack_trace = "";

	public boolean fixed = false;

	public AppCrash(Calendar calendar, String stackTrace) {
		date = calendar;
		stack_trace = stackTrace;
	}

	@Override
	public JSONObject toJson() {

		JsonBuilder b = new JsonBuilder();

		try {
			b.put("id", this._id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			b.put("package_name", this.package_name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Written as text through the shared ISO formatter; toString instead prints the
			// Calendar's own text form.
			b.put("date", MainActivity.isoDateTimeFormat.format(date.getTime()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			b.put("stack_trace", this.stack_trace);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// JsonBuilder stores this boolean as 1 or 0 rather than true or false.
			b.put("fixed", this.fixed);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return b.getJson();
	}

	@Override
	public String toString() {
		return "AppCrash{" +
				"id=" + _id +
				", packageName='" + package_name + '\'' +
				", date=" + date +
				", stackTrace='" + stack_trace + '\'' +
				", fixed=" + fixed +
				'}';
	}
}

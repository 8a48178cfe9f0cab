package eu.branevex.peakfinder.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.api.CacheableRequest;
import eu.branevex.peakfinder.session.ElevationFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class Peak2 extends CacheableRequest {
	public int id = 0;

	// true if peak has been approved
	public boolean approved = false;

	public String name = "";
	public double lat = 0;
	public double lon = 0;

	public double ele = 0;
	public double prominence = 0;
	public int ascents = 0;
	public int summits = 0;

	// copied by the copy constructor, not read from or written to JSON
	public double distance = 0;
	public double bearing = 0;
	public double elevationAngle = 0;

	public Peak2() {
	}

	public Peak2(Peak2 p) {
		this.id = p.id;
		this.approved = p.approved;
		this.name = p.name;
		this.lat = p.lat;
		this.lon = p.lon;
		this.ele = p.ele;
		this.prominence = p.prominence;
		this.ascents = p.ascents;
		this.summits = p.summits;
		this.distance = p.distance;
		this.bearing = p.bearing;
		this.elevationAngle = p.elevationAngle;
	}

	/**
	 * Each key is read on its own. A missing or mistyped key leaves that field at its default and
	 * does not stop the remaining keys. distance, bearing and elevationAngle are never set here, so
	 * they stay 0.
	 */
	public Peak2(JSONObject jo) {
		try {
			this.id = jo.getInt("id");
		} catch (JSONException e) {

		}
		try {
			// The server sends approval as an integer. Only 1 counts as approved; any other number
			// means not approved.
			final int approved = jo.getInt("approved");
			this.approved = approved == 1;
		} catch (JSONException e) {

		}
		try {
			this.name = jo.getString("name");
		} catch (JSONException e) {

		}
		try {
			this.lat = jo.getDouble("lat");
		} catch (JSONException e) {

		}
		try {
			this.lon = jo.getDouble("lon");
		} catch (JSONException e) {

		}
		try {
			this.ele = jo.getDouble("ele");
		} catch (JSONException e) {

		}
		try {
			this.prominence = jo.getDouble("prominence");
		} catch (JSONException e) {

		}
		try {
			this.ascents = jo.getInt("ascents");
		} catch (JSONException e) {

		}
		try {
			this.summits = jo.getInt("summits");
		} catch (JSONException e) {

		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", this.id);
		} catch (JSONException e) {

		}
		try {
			jo.put("approved", this.approved ? 1 : 0);
		} catch (JSONException e) {

		}
		try {
			jo.put("name", this.name);
		} catch (JSONException e) {

		}
		try {
			jo.put("lat", this.lat);
		} catch (JSONException e) {

		}
		try {
			jo.put("lon", this.lon);
		} catch (JSONException e) {

		}
		try {
			jo.put("ele", this.ele);
		} catch (JSONException e) {

		}
		try {
			jo.put("prominence", this.prominence);
		} catch (JSONException e) {

		}
		try {
			jo.put("ascents", this.ascents);
		} catch (JSONException e) {

		}
		try {
			jo.put("summits", this.summits);
		} catch (JSONException e) {

		}
		return jo;
	}

	public String getCategoryName(Context context) {
		// Elevation is truncated toward zero before formatting, so 1999.9 is formatted as 1999.
		return ElevationFormatter.fromMeters((int) this.ele).format(context);
	}

	public int getElevationIcon(Context context) {
		return MainActivity.getAltitudeColor(context, (int) this.ele);
	}

	public LatLng getLatLng() {
		return new LatLng(lat, lon);
	}

	/**
	 * True once summits is positive, as AddRecordActivity sets it for a peak with a summit date.
	 */
	public boolean isSummited() {
		return summits > 0;
	}

	/**
	 * The result is the name followed by the category in parentheses. An empty name still gives "
	 * (category)".
	 */
	public String getDisplayName(Context context) {
		String displayName = "";
		displayName += this.name;
		String categoryName = getCategoryName(context);
		displayName += " (" + categoryName + ")";
		return displayName;
	}
}

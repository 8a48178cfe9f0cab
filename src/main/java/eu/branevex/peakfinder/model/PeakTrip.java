/*
 * Holds a trip's peaks, trails and date and the bounding box around them, and converts it to and
 * from JSON with the date in MainActivity.isoDateTimeFormat.
 */
package eu.branevex.peakfinder.model;

import eu.branevex.peakfinder.MainActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonSerializable;
import app.location.JsonArrayConverter;
import app.location.JsonListParser;
import app.model.GeoBounds;

public class PeakTrip implements JsonSerializable {

	private ArrayList<Peak2> peaks = new ArrayList<Peak2>();
	private ArrayList<Trail> trails = new ArrayList<Trail>();
	private Calendar date = Calendar.getInstance();
	private GeoBounds bounds = new GeoBounds();

	public PeakTrip() {
		super();
	}

	/**
	 * All four keys (bounds, date, peaks and trails) must be present: a missing one throws
	 * JSONException, and an unparsable date throws ParseException.
	 */
	public PeakTrip(JSONObject json) 
			throws ParseException, JSONException {
		this.bounds = new GeoBounds(json.getJSONArray("bounds"));
		Date date = MainActivity.isoDateTimeFormat.parse(json.getString("date"));
		if (date != null) {
			this.date = Calendar.getInstance();
			this.date.setTime(date);
		}
		this.peaks = JsonListParser.toListOrDefault(json.getJSONArray("peaks"), Peak2.class, this.peaks);
		this.trails = JsonListParser.toListOrDefault(json.getJSONArray("trails"), Trail.class, this.trails);

	}

	public GeoBounds getBounds() {
		return bounds;
	}
	public Calendar getDate() {
		return date;
	}
	public ArrayList<Peak2> getPeaks() {
		return peaks;
	}
	/**
	 * Builds a new list of Peak objects, one per Peak2, each time it is called.
	 */
	public ArrayList<Peak> getPeakSummaries() {
		ArrayList<Peak> list = new ArrayList<Peak>();
		for (Peak2 peak: peaks) {
			list.add(new Peak(peak));
		}
		return list;
	}
	

	@Override
	public JSONObject toJson() {
		// Each key is written in its own try block, so a failure drops only that key.
		JSONObject json = new JSONObject();

		try { json.put("bounds", this.bounds.toJson());}
		catch (JSONException ex) {ex.printStackTrace();}

		try { json.put("date", MainActivity.isoDateTimeFormat.format(this.date.getTime()));}
		catch (JSONException ex) {ex.printStackTrace();}

		try { json.put("peaks", JsonArrayConverter.toJsonArray(this.peaks));}
		catch (JSONException ex) {ex.printStackTrace();}

		try { json.put("trails", JsonArrayConverter.toJsonArray(this.trails));}
		catch (JSONException ex) {ex.printStackTrace();}
		return json;
	}
	public ArrayList<Trail> getTrails() {
		return trails;
	}

	/**
	 * Sets the bounds alone, without checking them against the current peaks and trails.
	 */
	public void setBounds(GeoBounds bounds) {
		this.bounds = bounds;
	}

	/**
	 * Recomputes the bounds from scratch by including each peak position and each trail path
	 * point, resets the date to now, then keeps the given lists themselves; when both lists are
	 * empty the bounds stay a new GeoBounds.
	 */
	public void setPeaksAndTrails(ArrayList<Peak2> peaks, ArrayList<Trail> trails) {
		this.bounds = new GeoBounds();
		this.date = Calendar.getInstance();
		for (Peak2 peak : peaks) {
			this.bounds.include(peak.lat, peak.lon);
		}
		for (Trail trail : trails) {
			for(GeoPoint p : trail.path) {
				this.bounds.include(p.lat, p.lng);
			}
		}

		this.peaks = peaks;
		this.trails = trails;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}
}

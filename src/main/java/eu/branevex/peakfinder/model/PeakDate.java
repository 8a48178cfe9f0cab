/*
 * Pairs a peak with an optional date and a distance, and converts the pair to and from JSON under
 * the keys peak, date and distance, using MainActivity.millisTimestampFormat for the date in both
 * directions.
 */
package eu.branevex.peakfinder.model;

import eu.branevex.peakfinder.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonSerializable;

public class PeakDate implements JsonSerializable {

	private Peak2 peak;
	private Calendar date = null;
	private double distance = 0;

	/**
	 * Builds a list from a JSON array, dropping any entry that is not an object or whose peak
	 * cannot be read, because the constructor's rethrown JSONException lands in this catch.
	 */
	public static ArrayList<PeakDate> fromJsonArray(JSONArray array) {
		ArrayList<PeakDate> result = new ArrayList<PeakDate>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject json = array.getJSONObject(i);
				PeakDate pd = new PeakDate(json);
				if (!pd.isInvalid()){
					result.add(pd);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return result;
	}
	
	public PeakDate(Peak2 peak, Calendar date) {
		super();
		this.peak = peak;
		this.date = date;
	}

	public PeakDate(Peak2 peak, Calendar date, double distance) {
		super();
		this.peak = peak;
		this.date = date;
		this.distance = distance;
	}
	
	public PeakDate(JSONObject json) {
		super();
		
		try { 
			this.peak = new Peak2(json.getJSONObject("peak"));
		}
		catch (JSONException e) {
			// the constructor declares no checked exceptions, so the error is rethrown unchecked
			throw sneakyThrow(e);
		}
	
		// A missing or unparsable date only prints the error and leaves date null.
		try {
			String dateStr = json.getString("date");
			if (dateStr != null) {
				Date _date = MainActivity.millisTimestampFormat.parse(dateStr);
				if (_date != null) {
					this.date = Calendar.getInstance();
					this.date.setTime(_date);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// A missing distance leaves the value at 0.
		try { 
			this.distance = json.getDouble("distance");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Calendar getDate() {
		return date;
	}

	public Calendar getDateOrDefault(Calendar _default) {
		Calendar result = _default;
			if (this.date != null) {
				result = this.date;
			}
		return result;
	}

	public double getDistance() {
		return distance;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try { 
			json.put("peak", this.peak.toJson());
		}
		catch (JSONException e) { e.printStackTrace(); }

		// The date key is omitted when date is null, so reading this JSON back also yields a null
		// date.
		if (this.date != null) {
			try { 
				json.put("date",  MainActivity.millisTimestampFormat.format(this.date.getTime()));
			}
			catch (JSONException e) { e.printStackTrace(); }
		}
		
		try { 
			json.put("distance", this.distance);
		}
		catch (JSONException e) { e.printStackTrace(); }

		return json;
	}

	public Peak2 getPeak() {
		return peak;
	}

	/**
	 * Throws NullPointerException when peak is null, so check isInvalid first.
	 */
	public int getPeakId() {
		return peak.id;
	}

	/**
	 * An unset date reads as 0 milliseconds.
	 */
	public long getTimeMillis() {
		return date == null ? 0 : date.getTimeInMillis();
	}
	
	public boolean isInvalid() {
		return this.peak == null;
	}

	public void setTimeMillis(long time) {
		this.date = Calendar.getInstance();
		this.date.setTimeInMillis(time);
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public String toString() {
		return "PeakDate{" +
				"peak=" + peak +
				", date=" + date +
				", distance=" + distance +
				'}';
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

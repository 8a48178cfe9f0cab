/*
 * Holds an ordered list of track points and converts it to and from a binary record, a JSON array
 * and chart data. Both parsers share one PointFlags value that says which optional fields
 * (pressure, temperature, humidity) the points carry. toJson recomputes those flags from the
 * points and writes them as the first array element. Totals and chart series come from walking
 * consecutive point pairs. generateTrack builds a synthetic random walk.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;

import app.json.JsonArraySerializable;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.TrackPoint.PointFlags;
import eu.branevex.peakfinder.session.DisplayUtils.GeoUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackSegment extends ArrayList<TrackPoint> implements JsonArraySerializable
{

	public TrackSegment() {
	}

	/**
	 * Expects a header of a 6-byte tag, a flags byte, then two little-endian ints (ignored, then
	 * the segment byte length), followed by that many bytes of points. 15 is that header size
	 * (6+1+4+4). The tag and flags are single bytes, so they are read before the byte order
	 * matters. The order change stays on the caller's buffer.
	 */
	public TrackSegment(ByteBuffer input) throws Exception {

		if(input.remaining()<15){
			throw new Exception("Not enough input");
		}

		byte[] tag_b = new byte[6];
		input.get(tag_b);
		String tag_str = new String(tag_b);
		if (!Objects.equals(tag_str, "trkseg"))
			throw new Exception("Invalid tag: "+tag_str);

		byte flags_b = input.get();
		PointFlags point_flags = new PointFlags(flags_b);

		input.order(ByteOrder.LITTLE_ENDIAN);

		// unused header field
		input.getInt();

		int segment_bytes = input.getInt();

		if(input.remaining()<segment_bytes){
			throw new Exception("Not enough input for specified byte length");
		}

		// extract the bytes of all track-points of the segment
		byte[] segment_b = new byte[segment_bytes];
		input.get(segment_b);

		ByteBuffer segment_bb = ByteBuffer.wrap(segment_b).order(ByteOrder.LITTLE_ENDIAN);

		// Each TrackPoint constructor reads its own bytes from segment_bb and advances it. The
		// loop ends once all segment bytes are consumed.
		while (segment_bb.hasRemaining()){
			add(new TrackPoint(segment_bb, point_flags));
		}
	}

	/**
	 * Starts at the given position and the current time. Each further point is 10–15 away, 15–19 s
	 * later, with altitude changed by -7..+7. The first step's heading is random from 0 to 359
	 * degrees. Later headings follow the bearing of the previous step, shifted by -45..+44
	 * degrees. A count of 1 or less yields only the start point.
	 */
	public static TrackSegment generateTrack(double latitude, double longitude, int altitude, int count)
	{
		TrackSegment segment = new TrackSegment();
		TrackPoint point0 = new TrackPoint(latitude, longitude, altitude, 1, Calendar.getInstance());
		segment.add(point0);
		TrackPoint oldpoint = null;
		TrackPoint newpoint = point0;
		for (int i=1; i<count; i++){
			Random random = new Random();
			double heading = random.nextInt(360); // random initial heading
			if(oldpoint!=null){
				heading = GeoUtils.bearing(oldpoint.toLatLng(), newpoint.toLatLng());
				heading += random.nextInt(90) - 45; // +- 45 deg
			}
			double distance = 10 + random.nextInt(6); // 10 to 15 meters
			long time_ms = newpoint.toCalendar().getTimeInMillis() + 1000 * (15+random.nextInt(5)); // 15 to 19 sec
			double altitude1 = newpoint.altitude + random.nextInt(15) - 7; // +- 7 meters
			LatLng latLng = GeoUtils.destination(newpoint.latitude, newpoint.longitude, heading, (int)distance);
			double latitude1 = latLng.latitude;
			double longitude1 = latLng.longitude;
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(time_ms);
			oldpoint = newpoint;
			newpoint = new TrackPoint(latitude1, longitude1, (float) altitude1, 1, time);
			segment.add(newpoint);
		}
		return segment;
	}

	public static enum XAxis
	{
		TIME, DISTANCE;

		public String getLabel(Context context) {
			if (this == XAxis.TIME)
				return context.getString(R.string.Time);
			if (this == XAxis.DISTANCE)
				return context.getString(R.string.Distance);
			return "";
		}
	}

	public static enum Metric
	{
		ALTITUDE, SPEED, VERTICAL_SPEED, PRESSURE, TEMPERATURE, HUMIDITY;

		public String getLabel(Context context) {
			if (this == ALTITUDE)
				return context.getString(R.string.Altitude);
			if (this == SPEED)
				return context.getString(R.string.Speed);
			if (this == VERTICAL_SPEED)
				return context.getString(R.string.Vertical_speed);
			if (this == PRESSURE)
				return context.getString(R.string.Pressure);
			if (this == TEMPERATURE)
				return context.getString(R.string.Temperature);
			if (this == HUMIDITY)
				return context.getString(R.string.Humidity);
			return "";
		}

		public int getColor(Context context){
			// The primary-color fallback is returned only for an unmatched value. Every current
			// constant has its own branch, and SPEED and VERTICAL_SPEED share green.
			int color = context.getResources().getColor(R.color.colorPrimary);

			if (this == ALTITUDE)
				return context.getResources().getColor(R.color.gray);
			if (this == SPEED)
				return context.getResources().getColor(R.color.green);
			if (this == VERTICAL_SPEED)
				return context.getResources().getColor(R.color.green);
			if (this == PRESSURE)
				return context.getResources().getColor(R.color.pressure);
			if (this == TEMPERATURE)
				return context.getResources().getColor(R.color.temperature);
			if (this == HUMIDITY)
				return context.getResources().getColor(R.color.humidity);
			return color;
		}

	}

	/**
	 * Element 0 must be the flags array that toJson writes, so points start at index 1. If element
	 * 0 fails to parse, default flags are used. A point that fails to parse is logged and skipped.
	 * An empty array gives an empty segment.
	 */
	public TrackSegment(JSONArray jsonArrayArray){

		PointFlags flags = new PointFlags();
		if (jsonArrayArray.length()>0){
			try {
				flags = new PointFlags(jsonArrayArray.getJSONArray(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (int i=1; i<jsonArrayArray.length(); i++) {
			try {
				add(new TrackPoint(jsonArrayArray.getJSONArray(i), flags));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<LatLng> getLatLngs() {
		ArrayList<LatLng> latlngs = new ArrayList<>();
		for(TrackPoint point : this){
			latlngs.add(point.toLatLng());
		}
		return latlngs;
	}

	@Override
	public JSONArray toJson() {

		// Flags are derived from the points, so an optional field is written only when every point
		// has it.
		PointFlags flags = getFlags();

		JSONArray jsonArrayArray = new JSONArray();
		jsonArrayArray.put(flags.toJsonArray());
		for (TrackPoint point : this)
			jsonArrayArray.put(point.toJsonArray(flags));
		return jsonArrayArray;
	}

	/**
	 * Sums GeoUtils.distance over consecutive pairs and truncates to int. Fewer than two points
	 * gives 0.
	 */
	public int getDistance()
	{
		double s_p = 0f;
		for (int i=0; i < this.size(); i++) {
			if (i > 0)
				s_p += GeoUtils.distance(this.get(i-1).latitude, this.get(i-1).longitude, this.get(i).latitude, this.get(i).longitude);
		}
		return (int) s_p ;
	}

	/**
	 * Adds each consecutive gap in seconds, which comes to last time minus first time, truncated
	 * to int.
	 */
	public int getDuration()
	{
		double s_p = 0f;
		for (int i=1; i < this.size(); i++) {
			s_p += (this.get(i).toCalendar().getTimeInMillis() - this.get(i-1).toCalendar().getTimeInMillis())/1000.0;
		}
		return (int) s_p ;
	}

	/**
	 * Adds only rising steps, truncated to int. For example, altitudes 100, 110, 105, 120 give
	 * ascent 25, and getTotalDescent gives 5.
	 */
	public double getTotalAscent()
	{
		double s_p = 0f;
		for (int i=0; i < this.size(); i++) {
			if (i > 0) {
				double ascent = this.get(i).altitude - this.get(i - 1).altitude;
				if (ascent > 0)
					s_p += ascent;
			}
		}
		return (int) s_p ;
	}

	public double getTotalDescent()
	{
		double s_p = 0f;
		for (int i=0; i < this.size(); i++) {
			if (i > 0) {
				double descent = this.get(i).altitude - this.get(i-1).altitude;
				if (descent < 0)
					s_p += Math.abs(descent);
			}
		}
		return (int) s_p ;
	}

	/**
	 * Returns null rather than throwing when the segment is empty, as getFirst does.
	 */
	public TrackPoint getLast() {
		if (size() == 0)
			return null;
		else
			return get(size()-1);
	}

	public TrackPoint getFirst() {
		if (size() == 0)
			return null;
		else
			return get(0);
	}

	/**
	 * One pass keeps the running elapsed time t_s (in ms, from point.time differences) and the
	 * running distance s_p. Each entry's x is seconds since the first point or cumulative
	 * distance, and its data is the point itself. Altitude, pressure, temperature and humidity add
	 * one entry per point. The two speed metrics add entries only at some points.
	 */
	public ArrayList<Entry> getChartEntries(XAxis xAxis, Metric metric)
	{
		ArrayList<Entry> entries = new ArrayList<>();
		TrackPoint previousPoint = null;
		TrackPoint previousPointSpeed =  null;
		long t_s = 0;
		double deltaDistanceSpeed = 0;
		long deltaTimeSpeed = 0;

		double s_p = 0;
		for (TrackPoint point : this)
		{
			if (previousPoint != null)
			{
				double distance = GeoUtils.distance(previousPoint.latitude, previousPoint.longitude, point.latitude, point.longitude);
				double deltaTime = point.time - previousPoint.time;
				t_s += deltaTime;
				s_p += distance;
			}

			Entry entry = new Entry();

			// xAxis value
			if (xAxis == XAxis.TIME)
			{
				float time_s = (float) (t_s / 1000.0);
				entry.setX(time_s);
			}
			else if (xAxis == XAxis.DISTANCE)
			{
				float distance_m = (float) s_p;
				entry.setX(distance_m);
			}
			// point data
			entry.setData(point);
			// yAxis value
			if (metric == Metric.ALTITUDE)
			{
				float altitude_m = (float) point.altitude;
				entry.setY(altitude_m);
				entries.add(entry);
			}
			else if (metric == Metric.SPEED)
			{
				// Speed is averaged over windows. Distance and time accumulate step by step until
				// distance reaches 15, then one entry gets their ratio and both reset. For
				// example, steps of 6, 5 and 7 at 4 s each give 18 / 12 s = 1.5 after the third
				// step. The first point never gets an entry.
				if (previousPointSpeed != null)
				{
					double distance = GeoUtils.distance(previousPointSpeed.latitude, previousPointSpeed.longitude, point.latitude, point.longitude);
					double deltaTime = point.time - previousPointSpeed.time;
					deltaTimeSpeed += deltaTime;
					deltaDistanceSpeed += distance;
					if (deltaDistanceSpeed >= 15)
					{
						float speed_mps = (float) (deltaDistanceSpeed / (deltaTimeSpeed / 1000.0));
						entry.setY(speed_mps);
						entries.add(entry);
						deltaTimeSpeed = 0;
						deltaDistanceSpeed = 0;
					}
				}
				previousPointSpeed = point;
			}
			else if (metric == Metric.VERTICAL_SPEED)
			{
				// The anchor previousPointSpeed moves only when a point lies at least 20 from it.
				// That point's entry is the altitude change over the time since the anchor. Nearer
				// points get no entry.
				if (previousPointSpeed != null)
				{
					double distance = GeoUtils.distance(previousPointSpeed.latitude, previousPointSpeed.longitude, point.latitude, point.longitude);
					double deltaDistance = point.altitude - previousPointSpeed.altitude;
					long deltaTime = (long) (point.time - previousPointSpeed.time) ;

					if (distance >= 20d)
					{
						float speed_mps = (float) (deltaDistance / (deltaTime / 1000.0));
						entry.setY(speed_mps);
						entries.add(entry);
						previousPointSpeed = point;
					}

				}
				else
					previousPointSpeed = point;
			}
			else if (metric == Metric.PRESSURE)
			{
				float value = (float) point.pressure;
				entry.setY(value);
				entries.add(entry);
			}
			else if (metric == Metric.TEMPERATURE)
			{
				float value = (float) point.temperature;
				entry.setY(value);
				entries.add(entry);
			}
			else if (metric == Metric.HUMIDITY)
			{
				float value = (float) point.humidity;
				entry.setY(value);
				entries.add(entry);
			}

			// Updated for every point whatever the metric, so x values always cover the full
			// track.
			previousPoint = point;

		}
		return entries;
	}


	public PointFlags getFlags(){
		PointFlags point_flag_bits = new PointFlags();

		point_flag_bits.hasPressure = hasPressure();
		point_flag_bits.hasTemperature = hasTemperature();
		point_flag_bits.hasHumidity = hasHumidity();

		return point_flag_bits;
	}

    /**
     * Float.MIN_VALUE marks a missing value and is compared exactly. One missing point makes the
     * whole segment report false; an empty segment reports true.
     */
    public boolean hasTemperature(){
        for (TrackPoint point : this) {
            if(point.temperature == Float.MIN_VALUE)
                return false;
        }
        return true;
    }

	/**
	 * Integer.MIN_VALUE marks missing pressure. Otherwise this follows the same rules as
	 * hasTemperature.
	 */
	public boolean hasPressure(){
		for (TrackPoint point : this) {
			if(point.pressure == Integer.MIN_VALUE)
				return false;
		}
		return true;
	}

	/**
	 * Same marker and rules as hasTemperature, applied to humidity.
	 */
	public boolean hasHumidity(){
		for (TrackPoint point : this) {
			if(point.humidity == Float.MIN_VALUE)
				return false;
		}
		return true;
	}
}

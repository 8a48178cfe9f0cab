/*
 * Keeps an ordered list of geographic points with altitude, built from another path, from a binary
 * buffer or from a JSON array, and used for editing paths and computing statistics. The buffer
 * constructor checks a four-byte tag to tell a saved track from a field-encoded record, whose
 * flags set the number widths of each point. connect, subPath and reversed add new GeoPoint
 * objects made from the source points, while reducePoints and reverseInPlace change this list
 * itself. computeStats walks an index range once: length comes from every consecutive pair, but
 * elevation and walking time use only steps of at least 35 m from the last counted point.
 * PathStatistics.add merges such results.
 */
package eu.branevex.peakfinder.model;

import android.util.Log;

import app.model.GeoBounds;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.session.DisplayUtils.GeoUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class GeoPath extends Track {

	public GeoPath(){}

	/**
	 * Adds a new GeoPoint made from each point of path, in the same order, rather than the same
	 * point objects.
	 */
	public GeoPath( GeoPath path ){
		for( GeoPoint p : path){
			add( new GeoPoint(p) );
		}
	}

	/**
	 * If field 3, 2 or 1 is missing from a field-encoded record, the path is left empty and no
	 * error is raised.
	 */
	public GeoPath(ByteBuffer compressedBuffer ) throws Exception{
		final int PREFIX_SIZE = 4;
		int startPos = compressedBuffer.position();
		byte[] prefixBuffer = new byte[PREFIX_SIZE];
		boolean savedTrackVersionDetected = false;
		if( compressedBuffer.remaining() >= prefixBuffer.length ){
			// The tag bytes are only peeked: the position goes back to startPos, so the Track
			// constructor or the ProtoReader still reads from the start. A buffer shorter than
			// four bytes skips the check and takes the field-encoded branch.
			compressedBuffer.get(prefixBuffer);
			((Buffer) compressedBuffer).rewind();
			((Buffer) compressedBuffer).position(startPos);
			savedTrackVersionDetected = Objects.equals(new String(prefixBuffer), "LLAS" );
		}

		if( savedTrackVersionDetected ){
			Track savedTrack = new Track(compressedBuffer);
			addAll( savedTrack );
		}else {
			// field-encoded path: header flags followed by the packed point data
			ProtoReader reader = new ProtoReader(compressedBuffer);
			reader.readHeader();
			// Field 3 says whether coordinates are stored as 32-bit integers or as 64-bit doubles,
			// and field 2 says whether each point carries an altitude.
			ProtoField fieldUseInt = reader.field(3);
			if (fieldUseInt == null) return;
			boolean useInt = (boolean) fieldUseInt.value;
			ProtoField fieldAltDefined = reader.field(2);
			if (fieldAltDefined == null) return;
			boolean altDefined = (boolean) fieldAltDefined.value;
			// Field 9 is optional; when it is absent, altitudes are read as shorts.
			ProtoField fieldAltUseShort = reader.field(9);
			boolean altUseShort = true;
			if (fieldAltUseShort != null) {
				altUseShort = (boolean) fieldAltUseShort.value;
			}
			ProtoField fieldPointData = reader.field(1);
			if (fieldPointData == null) return;
			// Points are read little-endian, one after another, until no bytes remain. Each point
			// takes 8 or 16 bytes for coordinates plus 0, 2 or 4 for altitude, so integer
			// coordinates with a short altitude give 10 bytes per point.
			ByteBuffer b = ByteBuffer.wrap((byte[]) fieldPointData.value).order(ByteOrder.LITTLE_ENDIAN);
			double lat, lng, alt;
			while (b.hasRemaining()) {
				if (useInt) {
					// Integer coordinates are degrees times ten million, so 485614430 becomes
					// 48.561443.
					lat = (double) b.getInt() / 10_000_000;
					lng = (double) b.getInt() / 10_000_000;
				} else {
					lat = b.getDouble();
					lng = b.getDouble();
				}
				alt = 0.0;
				if (altDefined) {
					if (altUseShort) {
						// A short holds whole metres, while an int holds hundredths of a metre, so
						// 17550 becomes 175.5.
						alt = b.getShort();
					} else {
						alt = (double) b.getInt() / 100;
					}
				}
				add(new GeoPoint(lat, lng, alt));
			}
		}
	}

	/**
	 * Each element must itself be an array. Two numbers give latitude and longitude; three or more
	 * add the third as altitude and ignore the rest; shorter arrays are skipped.
	 */
	public GeoPath(JSONArray jsonArray ){
		for( int i = 0; i < jsonArray.length(); i++ ){
			try {
				JSONArray point = jsonArray.getJSONArray(i);
				GeoPoint p = null;
				if ( point.length() == 2 ) {
					p = new GeoPoint(point.getDouble(0), point.getDouble(1));
				} else if ( point.length() >= 3 ) {
					p = new GeoPoint(point.getDouble(0), point.getDouble(1), point.getDouble(2));
				} else {
					continue;
				}
				add(p);
			}catch (JSONException e){
				// The try sits inside the loop, so a bad entry is logged and only that entry is
				// dropped.
				e.printStackTrace();
			}
		}
	}

	public static class PathStatistics {

		/**
		 * Each duration is distance divided by the SlopeMath grade factor. reverseDuration is the
		 * same walk in the opposite direction, computed with the negated altitude difference.
		 */
		public double lengthMeters = 0.0, duration = 0.0, reverseDuration = 0.0, elevationGain = 0.0, elevationLoss = 0.0, elevationMin = 0.0, elevationMax = 0.0;

		public GeoBounds bounds = new GeoBounds();

		/**
		 * Adds each figure of other into this one, keeps the lower minimum and higher maximum
		 * elevation, and widens the bounds. A null other is ignored.
		 */
		public void add( PathStatistics other ){
			if( other == null ) return;
			lengthMeters += other.lengthMeters;
			duration += other.duration;
			reverseDuration += other.reverseDuration;
			elevationGain += other.elevationGain;
			elevationLoss += other.elevationLoss;
			// While this bounds is still empty, nothing has been merged yet, so the other's
			// minimum and maximum are taken as they are instead of being compared with the 0.0
			// defaults. These lines must run before includeBounds, which makes the bounds
			// non-empty.
			elevationMin = bounds.isEmpty() ? other.elevationMin : Math.min(elevationMin, other.elevationMin);
			elevationMax = bounds.isEmpty() ? other.elevationMax : Math.max(elevationMax, other.elevationMax);
			bounds.includeBounds(other.bounds);
		}

		@Override
		public String toString(){
			return "LENGTH(" + Math.round(lengthMeters) + ") " + "DURATION(" + Math.round(duration) + " | " + Math.round(reverseDuration) + ") " + "ELEVATION_GAIN_LOSS(" + Math.round(elevationGain) + " | " + Math.round(elevationLoss) + ") " + "ELEVATION_MIN_MAX(" + Math.round(elevationMin) + " | " + Math.round(elevationMax) + ") " + "BOUNDS(" + bounds.toString() + ") ";
		}
	}

	/**
	 * Starts from one fixed point and adds steps of 5 to 10 metres, each changing altitude by up
	 * to the step length either way.
	 */
	public static GeoPath createRandomPath(int minPoints ){
		GeoPath path = new GeoPath();
		path.add( new GeoPoint( 48.561443, 18.161164, 175.0 ) );
		double randomLength;
		// The counter grows by each step length cast to int, not by one, so minPoints 100 gives
		// roughly 10 to 20 added points.
		for( int i = 0; i < minPoints; i += randomLength  ){
			randomLength = ( ( Math.random() * 5.0 ) + 5.0 );
			double randomAngle = Math.random() * 360.0;
			double randomIncline = Math.random() * 2.0 * randomLength - randomLength;
			// From the third point on, the direction follows the bearing of the previous step,
			// turned by up to 45 degrees either way.
			randomAngle = path.size() <= 1 ? randomAngle : ( GeoUtils.bearing( path.get(path.size()-2) , path.get(path.size()-1) ) + ( Math.random() * 90.0 - 45.0 ) );
			// The step is truncated to whole metres here, so 9.8 becomes 9, while the altitude
			// change still uses the full value.
			LatLng coord = GeoUtils.destination( path.get(path.size()-1).lat, path.get(path.size()-1).lng, randomAngle, (int)randomLength  );
			path.add( new GeoPoint( coord.latitude, coord.longitude, path.get(path.size()-1).alt + randomIncline ) );
		}
		return path;
	}

	/**
	 * Measures to the nearest point of the path, not to the nearest segment; an empty path gives
	 * Double.MAX_VALUE.
	 */
	public double distanceToCoords(double targetLat,double targetLng ){
		double closestDistance = Double.MAX_VALUE;
		Iterator<GeoPoint> iterator = iterator();
		while( iterator.hasNext() ){
			GeoPoint p = iterator.next();
			double distance = GeoUtils.distance(targetLat, targetLng, p.lat, p.lng );
			if( distance < closestDistance ){
				closestDistance = distance;
			}
		}
		return closestDistance;
	}

	public double distanceToPoint( LatLng target ){
		return distanceToCoords( target.latitude, target.longitude );
	}

	/**
	 * Leaves this path unchanged; reverseInPlace is the form that changes this list.
	 */
	public GeoPath reversed(){
		GeoPath copy = new GeoPath(this);
		Collections.reverse(copy);
		return copy;
	}

	/**
	 * Removes each point closer than minimumDistance metres to the kept point before it. After a
	 * removal the index steps back, so the next point is compared with the same kept point. For
	 * points at 0, 3, 6 and 20 metres along a line with a minimum of 10, only 0 and 20 remain. The
	 * first point always stays.
	 */
	public void reducePoints(int minimumDistance ){
		Log.d(GeoPath.class.getSimpleName(), "reducing path, currently: " + size() + " entries" );
		for( int middlePoint = 1; middlePoint < size(); middlePoint++ ) {
			GeoPoint afterPoint = get( middlePoint );
			GeoPoint beforePoint = get( middlePoint - 1 );
			double distance = GeoUtils.distance( beforePoint.lat, beforePoint.lng, afterPoint.lat, afterPoint.lng );
			if( distance < minimumDistance ){
				remove( middlePoint );
				middlePoint--;
			}
		}
		Log.d(GeoPath.class.getSimpleName(), "reduced to: " + size() + " entries" );
	}

	public void reverseInPlace(){
		Collections.reverse(this);
	}

	public ArrayList<LatLng> toLatLngs(){
		ArrayList<LatLng> list = new ArrayList<>();
		Iterator<GeoPoint> it = iterator();
		while( it.hasNext() ) {
			list.add(it.next().toLatLng());
		}
		return list;
	}

	/**
	 * A tolerance of 0 accepts only an end point at distance 0; any other gap throws.
	 */
	public void append( GeoPath other ) throws Exception{
		connect( other, 0 );
	}

	/**
	 * Appends other at the end of this path, reversed if its last point is nearer to our last
	 * point than its first point is; a tie keeps forward order. The joining point is kept from
	 * both paths, so touching ends appear twice.
	 */
	public void connect( GeoPath other, int maxTolerance ) throws Exception{
		if( other.size() == 0 ) return;
		// An empty path takes other as it is, with no distance check.
		if( size() == 0 ){
			for( GeoPoint p : other ){
				add( new GeoPoint(p) );
			}
			return;
		}
		GeoPoint ourLastPoint = get(size() - 1);
		GeoPoint otherFirstPoint = other.get(0);
		GeoPoint otherLastPoint = other.get(other.size() - 1);
		double dFirstPoint = GeoUtils.distance(ourLastPoint, otherFirstPoint);
		double dLastPoint = GeoUtils.distance(ourLastPoint, otherLastPoint);
		double closest = Math.min(dFirstPoint, dLastPoint);
		// The message rounds to one decimal, so 12.345 metres shows as 12.3. Nothing has been
		// added when this throws.
		if( closest > maxTolerance ) throw new Exception("Nearest point too far("+(Math.round(closest*10.0)/10.0)+"m) to connect");
		boolean reverseOther = dLastPoint < dFirstPoint;
		if( reverseOther ){
			for( int i = other.size() - 1; i >= 0; i-- ){
				GeoPoint p = other.get(i);
				add( new GeoPoint(p) );
			}
		}else{
			for( GeoPoint p : other ){
				add( new GeoPoint(p) );
			}
		}
	}

	/**
	 * Both indexes are inclusive and clamped to the path, and a start after the end gives the
	 * single point at endIndex. On five points, subPath(3, 10) gives points 3 and 4. A path with
	 * fewer than two points is copied whole, whatever the indexes.
	 */
	public GeoPath subPath(int startIndex, int endIndex ){
		if( size() < 2 ) return new GeoPath(this);
		if( startIndex < 0 ) startIndex = 0;
		if( startIndex > size() - 1 ) startIndex = size() - 1;
		if( endIndex < 0 ) endIndex = 0;
		if( endIndex > size() - 1 ) endIndex = size() - 1;
		if( startIndex > endIndex ) startIndex = endIndex;
		GeoPath path = new GeoPath();
		for( int i = startIndex; i <= endIndex; i++ ){
			if( i >= 0 && i < size() ){
				path.add( new GeoPoint( get(i) ) );
			}
		}
		return path;
	}

	public GeoBounds toBounds(){
		GeoBounds geoBounds = new GeoBounds();
		for( GeoPoint p : this ){
			geoBounds.include(p.lat,p.lng);
		}
		return geoBounds;
	}

	/**
	 * Covers every point, because computeStats treats endIndex as exclusive.
	 */
	public PathStatistics getStats(){
		return computeStats(0, size() );
	}

	@Override
	public String toString(){
		// Runs the full statistics pass on every call.
		PathStatistics stats = getStats();
		return "SIZE("+size()+") DETAILS( " + stats.toString() + " ) ";
	}

	/**
	 * startIndex is inclusive and endIndex exclusive, unlike subPath, so computeStats(2, 5) covers
	 * points 2, 3 and 4. Both indexes are clamped, so an empty path or an empty range gives
	 * all-zero stats.
	 */
	public PathStatistics computeStats(int startIndex, int endIndex) {
		if( startIndex > size() - 1 ) startIndex = size() - 1;
		if( startIndex < 0 ) startIndex = 0;
		if( endIndex > size() ) endIndex = size();
		if( endIndex < 0 ) endIndex = 0;
		PathStatistics stats = new PathStatistics();
		GeoPoint prevSrcPoint, thisSrcPoint, pt2;
		// last point that was counted into elevation and duration
		GeoPoint pt1 = null;
		// Length is summed over every consecutive pair in the range, while elevation and duration
		// use only the steps measured from pt1.
		for( int i = startIndex; i < size() && i < endIndex; i++ ){
			thisSrcPoint = get(i);
			stats.bounds.include(thisSrcPoint.lat, thisSrcPoint.lng);
			prevSrcPoint = i > startIndex ? get( i - 1 ) : null;

			if( thisSrcPoint.alt > stats.elevationMax ) stats.elevationMax = thisSrcPoint.alt;
			// The first point of the range sets the minimum, and later points can only lower it.
			if( i == startIndex || thisSrcPoint.alt < stats.elevationMin ) stats.elevationMin = thisSrcPoint.alt;
			if( prevSrcPoint != null ) {
				double distance = GeoUtils.distance(prevSrcPoint, thisSrcPoint);
				stats.lengthMeters += distance;
			}
			if( pt1 != null ) {
				pt2 = thisSrcPoint;
				double horDist = GeoUtils.distance(pt1, pt2);
				final double minimalAppliedDistance = 35.0;
				// A closer point is skipped without moving pt1, so short steps add up until one
				// point lies at least 35 m from the last counted one. Starting from a point at 100
				// m altitude, a point 20 m away is passed over, and a point 40 m away at 110 m
				// adds 10 m of gain. The negated comparison also skips a NaN distance.
				if ( !(horDist >= minimalAppliedDistance) ) continue;
				double altDiff = pt2.alt - pt1.alt;
				if (altDiff >= 0) stats.elevationGain += Math.abs(altDiff);
				else stats.elevationLoss += Math.abs(altDiff);
				// Combines horizontal and vertical distance along the slope, so 40 m across and 10
				// m up give about 41.2 m.
				double dist = Math.sqrt(horDist * horDist + altDiff * altDiff);
				double gradeFactor = SlopeMath.gradeFactor(horDist, altDiff);
				double oppositeGradeFactor = SlopeMath.gradeFactor(horDist, -altDiff);
				stats.duration += dist / gradeFactor;
				stats.reverseDuration += dist / oppositeGradeFactor;
			}
			pt1 = thisSrcPoint;
		}
		return stats;
	}

}

package eu.branevex.peakfinder.model;

import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * An ordered route of trails. A position is addressed as (trailIndex, pointIndex within that
 * trail's path).
 */
public class TrailList extends ArrayList<Trail> {

	public TrailList() { }
	
	public TrailList(ArrayList<Trail> list) {
		super(list);
	}
	
	/**
	 * Merges runs of consecutive trails whose waymarks are equal by Objects.equals, where two
	 * nulls count as equal. Equal waymarks that are not adjacent stay separate. Entries are
	 * copy-constructed, and appends go into those copies. Empty input gives an empty list.
	 */
	public static ArrayList<Trail> mergeAdjacent(ArrayList<Trail> trails) throws Exception {
		ArrayList<Trail> merged = new ArrayList<Trail>();
		
		for(Trail trail: trails) {
			
			if(merged.size() == 0) {
				merged.add(new Trail(trail));
				continue;
			}
	
			//try to merge
			
			Trail lastTrail = merged.get(merged.size()-1);
			
			if(Objects.equals(lastTrail.getWaymark(), trail.getWaymark())) {
				
				lastTrail.path.append(trail.path);
				
				//reset coincident trails of the merged trail
				lastTrail.setCoincidentTrailIds(new ArrayList<Long>());
				// The merged trail no longer matches any single trail's coincident set, so both
				// lists are cleared.
				lastTrail.setCoincidentTrails(new ArrayList<Trail>());

			} else {
				
				merged.add(new Trail(trail));
				
			}

		}
		
		return merged;
	}

	public void reverse() {
		// Reverses the trail order and, in place, the points of each path, so the route runs
		// backwards.
		Collections.reverse(this);
		for (Trail s : this) {
			s.path.reverseInPlace();
		}
	}

	
	@Override
	public Trail get(int index) {
		// Returns null for any index out of range instead of throwing.
		if(this.size() == 0) return null;
		return index >= 0 && index < this.size() ? super.get(index): null;
	}
	
	/**
	 * @param trailIndex index of start trail
	 * @param pointIndex index of first point within start trail
	 * @return slice starting at trail- and pointIndex going till end
	 */
	public GeoPath.PathStatistics getPathSlice(int trailIndex, int pointIndex) {
		// Integer.MAX_VALUE stands for "through the last point" of the last trail.
		return getSlice(trailIndex, pointIndex, this.size()-1, Integer.MAX_VALUE);
	}
	
	/**
	 * @param fromTrailIndex		trailIndex of first point
	 * @param fromPointIndex		pointIndex of first point
	 * @param toTrailIndex			trailIndex of last point
	 * @param toPointIndex			pointIndex of last point
	 */
	public GeoPath.PathStatistics getSlice(int fromTrailIndex, int fromPointIndex, int toTrailIndex, int toPointIndex) {

		// Trail indexes are clamped into range. On an empty list they become -1. Point indexes are
		// only raised to 0, and their upper bound is left to computeStats.
		fromTrailIndex = fromTrailIndex < 0 ? 0: fromTrailIndex;
		fromTrailIndex = fromTrailIndex > this.size()-1 ? this.size()-1: fromTrailIndex;
		fromPointIndex = fromPointIndex < 0 ? 0: fromPointIndex;
		
		toTrailIndex = toTrailIndex < 0 ? 0: toTrailIndex;
		toTrailIndex = toTrailIndex > this.size()-1 ? this.size()-1: toTrailIndex;
		toPointIndex = toPointIndex < 0 ? 0: toPointIndex;

		GeoPath.PathStatistics result = new GeoPath.PathStatistics();
		
		if(fromTrailIndex == toTrailIndex) {
			try {
				// Any failure, such as a null trail from an empty list, yields empty stats.
				return get(fromTrailIndex).path.computeStats(fromPointIndex, toPointIndex);
			} catch(Exception e) {
				return result;
			}
		}
			
		//else go till end of first trail
		for(int iTrailIndex = fromTrailIndex; iTrailIndex <= toTrailIndex && iTrailIndex<this.size(); iTrailIndex++) {
			GeoPath path = get(iTrailIndex).path;
			GeoPath.PathStatistics s;
			
			// The first trail counts from fromPointIndex to its end and the last trail from its
			// start to toPointIndex. Trails in between use their whole stats.
			if(iTrailIndex == fromTrailIndex) { //go till end of 1st segment
				s = path.computeStats(fromPointIndex, path.size());
			} else if (iTrailIndex == toTrailIndex) { //from begin of last segment
				s = path.computeStats(0, toPointIndex);
			} else {
				s = path.getStats();
			}
			
			result.add(s);
		}
		
		return result;
	}
	
	/**
	 * returns nearest point along this route
	 */
	public TrailIndex nearestIndex(double latitude, double longitude) {
		// Searches path vertices only, not points between them. The strict < keeps the first of
		// equally near points. Returns null if no trail has any points.
		double minMeters = Double.MAX_VALUE;
		int minSegmentIndex = -1;
		int minTrailPointIndex = -1;

		for (int iTrailIndex = 0; iTrailIndex < this.size(); iTrailIndex++) {
			Trail trail = get(iTrailIndex);

			//for each segment
			for (int iTrailPointIndex = 0; iTrailPointIndex < trail.path.size(); iTrailPointIndex++) {
				GeoPoint p = trail.path.get(iTrailPointIndex);
				double meters = DisplayUtils.GeoUtils.distance(latitude, longitude, p.lat, p.lng);

				if (meters < minMeters) {
					minSegmentIndex = iTrailIndex;
					minTrailPointIndex = iTrailPointIndex;
					minMeters = meters;
				}

			}

		}

		if (minSegmentIndex == -1 || minTrailPointIndex == -1)
			return null;

		return new TrailIndex(minSegmentIndex, minTrailPointIndex);
	}
	
	public GeoPoint pointAt(TrailIndex trailIndex) {
		if(trailIndex == null) return null;
		if(trailIndex.trailIndex <0 || trailIndex.trailIndex >= this.size()) return null;
		
		Trail trail = get(trailIndex.trailIndex);
		
		if(trailIndex.pointIndex < 0 || trailIndex.pointIndex >= trail.path.size()) return null;
		
		return trail.path.get(trailIndex.pointIndex);
	}
	
	/**
	 * finds nearest TrailIndex after distance. meaning if you traversed this distance along this route
	 * @param fromLatitude
	 * @param fromLongitude
	 * @param meters
	 * @return TrailIndex nearest after meters, or the last point of the route if the distance is not reached
	 */
	public TrailIndex pointAfterDistance(double fromLatitude, double fromLongitude, double meters) {
		
		// Walks forward from the nearest vertex and sums the distances between consecutive points.
		TrailIndex nearestIndex = nearestIndex(fromLatitude, fromLongitude);
		if(nearestIndex == null)
			return null;
		
		double traversed = 0;
		
		for(int iTrailIndex = nearestIndex.trailIndex; iTrailIndex < this.size(); iTrailIndex++) {
			Trail segment = get(iTrailIndex);
			
			// Reset for each trail, so the gap between one trail's end and the next trail's start
			// is not counted.
			GeoPoint lastPoint = null;
			for(int iPathPointIndex = 0; iPathPointIndex < segment.path.size(); iPathPointIndex++) {
				
				if(iTrailIndex == nearestIndex.trailIndex && iPathPointIndex < nearestIndex.pointIndex)
					continue;
				
				GeoPoint segmentPoint = segment.path.get(iPathPointIndex);
				
				if(lastPoint != null) {
					
					traversed += DisplayUtils.GeoUtils.distance(lastPoint, segmentPoint);
					
					if(traversed >= meters || (iTrailIndex == nearestIndex.trailIndex && iPathPointIndex == nearestIndex.pointIndex)) {
						return new TrailIndex(iTrailIndex, iPathPointIndex);
					}
				}
				
				lastPoint = segmentPoint;
			}
		}

		// The distance was never reached, so the last point of the last trail is returned. The
		// result is null if that trail has no points.
		return this.size() > 0 && get(this.size()-1).path.size() > 0 ? new TrailIndex(this.size()-1, get(this.size()-1).path.size()-1) : null;
		
	}

	// region TrailIndex

	public static class TrailIndex {

		public int trailIndex = -1;
		public int pointIndex = -1;

		public TrailIndex(int trailIndex, int pointIndex) {
			this.trailIndex = trailIndex;
			this.pointIndex = pointIndex;
		}

		/**
		 * Equal only when both indexes match. A null argument gives false.
		 */
		public boolean isSameAs(TrailIndex other) {
			if(other == null) return false;

			return this.trailIndex ==  other.trailIndex && this.pointIndex == other.pointIndex;
		}

	}

	// endregion

}

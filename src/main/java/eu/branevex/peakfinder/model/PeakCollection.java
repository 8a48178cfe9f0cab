package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * Holds one polygon plus a list of further polygons. Both start empty.
 */
public class PeakCollection {
	public LatLngPolygon peak = new LatLngPolygon();
	public ArrayList<LatLngPolygon> peaks = new ArrayList<LatLngPolygon>();

}

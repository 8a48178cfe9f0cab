package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * Holds one polygon's outline plus a list of holes cut out of it. Both start empty.
 */
public class PeakCollection {
	public LatLngPolygon outline = new LatLngPolygon();
	public ArrayList<LatLngPolygon> holes = new ArrayList<LatLngPolygon>();

}

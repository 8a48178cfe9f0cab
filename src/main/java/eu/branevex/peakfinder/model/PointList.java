package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * A named list type for RecordComment entries. It adds no behaviour of its own.
 */
public class PointList extends ArrayList<RecordComment> {

}

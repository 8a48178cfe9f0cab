package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * A list of Record entries that adds no behaviour of its own to ArrayList.
 */
public class PeakList extends ArrayList<Record> {
}

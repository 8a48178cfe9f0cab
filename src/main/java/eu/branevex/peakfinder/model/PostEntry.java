package eu.branevex.peakfinder.model;

import org.json.JSONObject;

/**
 * One item of a log Report: a posted request field or an object the request touched. Read like
 * any DataItem.
 */
public class PostEntry extends DataItem {

    public PostEntry(JSONObject json) {
        super(json);
    }
}

package eu.branevex.peakfinder.model;

import org.json.JSONObject;

/**
 * Options for loading mountain ranges, sent with the load and add requests. It holds none of its
 * own, so it travels as an empty object.
 */
public class RangeStore {

	public RangeStore(){}

	public RangeStore(JSONObject json){}

	public JSONObject toJson(){
		return new JSONObject();
	}
}

package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options for loading mountain ranges. The boolean flag travels as 1 or 0 in JSON.
 */
public class RangeStore {

	public boolean includeBoundaries = true;

	public RangeStore(){}

	/**
	 * Reads what toJson writes; a missing key keeps the default.
	 */
	public RangeStore(JSONObject json){
		try{includeBoundaries=json.getInt("include_boundaries")==1;}catch( JSONException e ){e.printStackTrace();}
	}

	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try{json.put("include_boundaries", includeBoundaries?1:0);}catch( JSONException e ){e.printStackTrace();}
		return json;
	}
}

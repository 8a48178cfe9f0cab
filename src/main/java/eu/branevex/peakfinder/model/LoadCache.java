package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options for loading record comments: the size of the commenters' profile pictures.
 */
public class LoadCache {

	public UserOptions userOptions = new UserOptions(4900);

	public LoadCache(){}

	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try{json.put("user_options", userOptions.toJson());}catch( JSONException e ){e.printStackTrace();}
		return json;
	}
}

/*
 * Holds snapshot settings with defaults and reads them from and writes them to JSON; the two
 * booleans travel as 1 or 0, and userOptions is written only when set.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotOptions {

	public boolean includePath = true;
	public int snapshotArea = 10000;
	public UserOptions userOptions = null;
	public boolean coincidentTrails = true;

	public SnapshotOptions(){}

	/**
	 * A null json keeps every default. A missing or wrongly typed key keeps that field's default
	 * and prints the exception, and the remaining keys are still read.
	 */
	public SnapshotOptions(JSONObject json){
		if( json == null ){
			return;
		}
		try{includePath=json.getInt("include_path")==1;}catch (JSONException e){e.printStackTrace();}
		try{snapshotArea=json.getInt("snapshot_area");}catch (JSONException e){e.printStackTrace();}
		try{userOptions=new UserOptions(json.getJSONObject("user_options"));}catch (JSONException e){e.printStackTrace();}
		// Any value other than 1 reads as false.
		try{coincidentTrails=json.getInt("get_coincident_trails")==1;}catch (JSONException e){e.printStackTrace();}
	}

	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try{json.put("include_path", includePath?1:0);}catch( JSONException e ){e.printStackTrace();}
		try{json.put("snapshot_area", snapshotArea);}catch( JSONException e ){e.printStackTrace();}
		if( userOptions != null ){
			try{json.put("user_options", userOptions.toJson());}catch( JSONException e ){e.printStackTrace();}
		}
		try{json.put("get_coincident_trails", coincidentTrails?1:0);}catch( JSONException e ){e.printStackTrace();}
		return json;
	}
}

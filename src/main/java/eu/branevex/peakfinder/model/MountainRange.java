/*
 * Represents a mountain range, and with ids 1 to 7 also a continent; it is read from JSON, written
 * back to JSON and turned into a validated request map. Each JSON key is read on its own, so
 * missing keys leave the field defaults, and the nested parent, user, highest peak and children
 * are parsed as their own objects. Boundaries arrive either as a JSON array of coordinates or as a
 * Base64 string of binary data. toJson always writes the Base64 form, which the constructor reads
 * back. linkChildren builds the child tree from a flat list by parentId, and equality and hashing
 * depend on id alone.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.CacheableRequest;
import eu.branevex.peakfinder.api.Params;

import app.location.JsonListParser;
import app.model.FilterException;
import app.model.JsonBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MountainRange extends CacheableRequest {

	/**
	 * Zero means the range has no server id yet; toRequestMap treats only values above zero as an
	 * existing range.
	 */
	public int id = 0;
	public int userId = 0;
	private UserProfile user = null;
	/**
	 * zoomMin and zoomMax form an inclusive range, used by containsZoom and checked by
	 * toRequestMap.
	 */
	public float zoomMin = 0.0F;
	public float zoomMax = 0.0F;

	/**
	 * continentIds, countryIsoIds and boundaries stay null unless parsed or set. toRequestMap
	 * reads their sizes without a null check, so all three must be set before it is called.
	 */
	private ArrayList<Integer> continentIds = null;

	/**
	 * Points to the parent range's id; childrenOf and linkChildren match on this value.
	 */
	public int parentId = 0;

	private MountainRange parent = null;

	public String name = "";

	public int length = 0;

	private ArrayList<String> countryIsoIds = null;

	public int highestPeakId = 0;

	private Peak highestPeak = null;

	public double latMin = 0.0, latMax = 0.0, lonMin = 0.0, lonMax = 0.0;

	/**
	 * Holds a LatLngPath when parsed from JSON, or whatever list setBoundaries was given.
	 */
	private ArrayList<LatLng> boundaries = null;

	public String description = "";

	/**
	 * Filled only from the children key; linkChildren needs it to be non-null.
	 */
	private ArrayList<MountainRange> children = null;

	public MountainRange(){}

	/**
	 * Sets only id and name, and is used for the fixed continent entries.
	 */
	private MountainRange( int _id, String _name ){
		id = _id;
		name = _name;
	}

	/**
	 * Each key has its own try, so a missing or wrongly typed key keeps that field's default and
	 * the remaining keys are still read.
	 */
	public MountainRange(JSONObject json){
		try{id=json.getInt("id");}catch (JSONException ignored){}
		try{userId=json.getInt("user_id");}catch (JSONException ignored){}
		try{user=new UserProfile(json.getJSONObject("user"));}catch (JSONException ignored){}
		// Read through getDouble into a float, so a fractional JSON value keeps its fraction: 12.7
		// stays 12.7.
		try{zoomMin=(float)json.getDouble("zoom_min");}catch (JSONException ignored){}
		try{zoomMax=(float)json.getDouble("zoom_max");}catch (JSONException ignored){}
		try{continentIds=JsonListParser.toList(json.getJSONArray("continent_ids"),Integer.class);}catch (JSONException ignored){}
		try{parentId=json.getInt("parent_id");}catch (JSONException ignored){}
		// The parent is parsed as a full MountainRange, so its own nested keys are read too.
		try{parent=new MountainRange(json.getJSONObject("parent"));}catch (JSONException ignored){}
		try{name=json.getString("name");}catch (JSONException ignored){}
		try{length=json.getInt("length");}catch (JSONException ignored){}
		try{countryIsoIds=JsonListParser.toList(json.getJSONArray("country_iso_ids"),String.class);}catch (JSONException ignored){}
		try{highestPeakId=json.getInt("highest_peak_id");}catch (JSONException ignored){}
		try{highestPeak=new Peak(json.getJSONObject("highest_peak"));}catch (JSONException ignored){}
		try{latMin=json.getDouble("lat_min");}catch (JSONException ignored){}
		try{latMax=json.getDouble("lat_max");}catch (JSONException ignored){}
		try{lonMin=json.getDouble("lon_min");}catch (JSONException ignored){}
		try{lonMax=json.getDouble("lon_max");}catch (JSONException ignored){}

		try{
			// A missing boundaries key leaves boundaries null. A present string is first tried as
			// a JSON array and is decoded as Base64 only when that fails.
			String strBoundaries = json.getString("boundaries");
			try{
				boundaries = new LatLngPath(new JSONArray(strBoundaries));
			}catch( JSONException ignored){
				// not a JSON array: boundaries come as Base64 encoded binary data
				byte[] bytesBoundaries = Base64.decode(strBoundaries, Base64.DEFAULT);
				boundaries = new LatLngPath(ByteBuffer.wrap(bytesBoundaries));
			}
		}catch (JSONException ignored){}

		try{description=json.getString("description");}catch (JSONException ignored){}
		try{children=JsonListParser.toList(json.getJSONArray("children"),MountainRange.class);}catch (JSONException ignored){}
	}

	/**
	 * Keeps only direct children, in their order in nominated; parentId 0 selects the ranges that
	 * have no parent set.
	 */
	public static ArrayList<MountainRange> childrenOf(int parentId, ArrayList<MountainRange> nominated){
		ArrayList<MountainRange> list = new ArrayList<>();
		for( MountainRange m : nominated ){
			if( m.parentId == parentId ){
				list.add(m);
			}
		}
		return list;
	}

	/**
	 * Ids 1 to 7 map to continent icons in the same order as getContinents; any other id gives
	 * null.
	 */
	public static Drawable continentIcon(Context context, int id ){
		switch (id) {
			case 1:
				return ResourcesCompat.getDrawable(context.getResources(), R.drawable.continent_af_in_circle_ico, null);
			case 2:
				return ResourcesCompat.getDrawable(context.getResources(), R.drawable.continent_as_in_circle_ico, null);
			case 3:
				return ResourcesCompat.getDrawable(context.getResources(), R.drawable.continent_eu_in_circle_ico, null);
			case 4:
				return ResourcesCompat.getDrawable(context.getResources(), R.drawable.continent_na_in_circle_ico, null);
			case 5:
				return ResourcesCompat.getDrawable(context.getResources(), R.drawable.continent_sa_in_circle_ico, null);
			case 6:
				return ResourcesCompat.getDrawable(context.getResources(), R.drawable.continent_oc_in_circle_ico, null);
			case 7:
				return ResourcesCompat.getDrawable(context.getResources(), R.drawable.continent_an_in_circle_ico, null);
		}
		return null;
	}

	/**
	 * Builds the continent list anew on each call, and returns null for any id outside 1 to 7.
	 */
	public static MountainRange findContinent(Context context, int id ){
		ArrayList<MountainRange> continents = getContinents(context);
		for( MountainRange continent : continents ){
			if( continent.id == id ){
				return continent;
			}
		}
		return null;
	}

	public static ArrayList<MountainRange> getContinents(Context context){
		ArrayList<MountainRange> continents = new ArrayList<>();
		continents.add(new MountainRange(1, context.getString(R.string.continent_1)));
		continents.add(new MountainRange(2, context.getString(R.string.continent_2)));
		continents.add(new MountainRange(3, context.getString(R.string.continent_3)));
		continents.add(new MountainRange(4, context.getString(R.string.continent_4)));
		continents.add(new MountainRange(5, context.getString(R.string.continent_5)));
		continents.add(new MountainRange(6, context.getString(R.string.continent_6)));
		continents.add(new MountainRange(7, context.getString(R.string.continent_7)));
		return continents;
	}

	/**
	 * Rebuilds this range's subtree from a flat list by recursion: each range in all whose
	 * parentId equals id is linked first and then added. The list is cleared first, so calling
	 * this again does not duplicate children. children must be non-null here and in every matched
	 * range, and a cycle of parentIds would recurse without end.
	 */
	public void linkChildren( ArrayList<MountainRange> all ){
		children.clear();
		for( MountainRange m : all ){
			if( m.parentId == id ){
				m.linkChildren(all);
				children.add(m);
			}
		}
	}

	/**
	 * With no stored list, a new empty list is returned and anything added to it is not kept;
	 * otherwise the stored list itself is returned.
	 */
	public ArrayList<LatLng> getBoundaries(){
		return boundaries == null ? new ArrayList<>() : boundaries;
	}

	public ArrayList<MountainRange> getChildren(){
		return children == null ? new ArrayList<>() : children;
	}

	/**
	 * Writes the same keys the JSON constructor reads, each in its own try, so one failed put does
	 * not stop the rest.
	 */
	@Override
	public JSONObject toJson(){
		JsonBuilder builder = new JsonBuilder();
		try{builder.put("id", id);}catch (JSONException ignored){}
		try{builder.put("user_id", userId);}catch (JSONException ignored){}
		try{builder.put("user", user);}catch (JSONException ignored){}
		try{builder.put("zoom_min", zoomMin);}catch (JSONException ignored){}
		try{builder.put("zoom_max", zoomMax);}catch (JSONException ignored){}
		try{builder.put("continent_ids", continentIds);}catch (JSONException ignored){}
		try{builder.put("parent_id", parentId);}catch (JSONException ignored){}
		try{builder.put("parent", parent);}catch (JSONException ignored){}
		try{builder.put("name", name);}catch (JSONException ignored){}
		try{builder.put("length", length);}catch (JSONException ignored){}
		try{builder.put("country_iso_ids", countryIsoIds);}catch (JSONException ignored){}
		try{builder.put("highest_peak_id", highestPeakId);}catch (JSONException ignored){}
		try{builder.put("highest_peak", highestPeak);}catch (JSONException ignored){}
		try{builder.put("lat_min", latMin);}catch (JSONException ignored){}
		try{builder.put("lat_max", latMax);}catch (JSONException ignored){}
		try{builder.put("lon_min", lonMin);}catch (JSONException ignored){}
		try{builder.put("lon_max", lonMax);}catch (JSONException ignored){}
		try{
			// Boundaries are written only as Base64 of the LatLngPath binary form, never as a JSON
			// array, and are left out when null.
			if( boundaries != null ) {
				builder.put("boundaries", Base64.encodeToString(new LatLngPath(boundaries).toBytes(true), Base64.DEFAULT));
			}
		}catch (JSONException ignored){}
		try{builder.put("description", description);}catch (JSONException ignored){}
		try{builder.put("children", children);}catch (JSONException ignored){}
		return builder.getJson();
	}

	@Override
	public boolean equals( Object obj ){
		if( obj instanceof MountainRange ){
			MountainRange otherRange = (MountainRange)obj;
			return otherRange.id == id;
		}
		return super.equals(obj);
	}

	/**
	 * Gives an icon only when id is 1 to 7, as for continents; any other id gives null.
	 */
	public Drawable getIcon(Context context ){
		return MountainRange.continentIcon(context, id);
	}

	@Override
	public int hashCode(){
		return Objects.hash(id);
	}

	/**
	 * Checks run in a fixed order, and the first one that fails throws FilterException. The
	 * message is localised when context is given and English otherwise. For example, zoomMin 5
	 * with zoomMax 3 fails as an invalid zoom range.
	 */
	public Map<String, String> toRequestMap(Context context) throws FilterException{
		// An id above zero marks an update of an existing range, which changes which checks and
		// parameters apply.
		boolean idDefined = id > 0;
		if( zoomMin < 0 ){
			if( context == null ){
				throw new FilterException("Zoom value must be positive");
			}else{
				throw new FilterException(context.getString(R.string.Zoom_value_must_be_positive));
			}
		}
		if( zoomMax < 0 ){
			if( context == null ){
				throw new FilterException("Zoom value must be positive");
			}else{
				throw new FilterException(context.getString(R.string.Zoom_value_must_be_positive));
			}
		}
		if( zoomMin > zoomMax ){
			if( context == null ){
				throw new FilterException("Invalid zoom range");
			}else{
				throw new FilterException(context.getString(R.string.Invalid_zoom_range));
			}
		}
		if( continentIds.size() == 0 ){
			if( context == null ){
				throw new FilterException("Missing continent");
			}else{
				throw new FilterException(context.getString(R.string.Missing_continent));
			}
		}
		if( parentId <= 0 ){
			if( context == null ){
				throw new FilterException("Missing parent range");
			}else{
				throw new FilterException(context.getString(R.string.Missing_parent_range));
			}
		}
		// The 50-character limit is measured after trimming, but the untrimmed name is what gets
		// sent.
		if( name == null || name.trim().length() == 0 ){
			if( context == null ){
				throw new FilterException("Missing name");
			}else{
				throw new FilterException(context.getString(R.string.Missing_name));
			}
		}
		if( name == null || name.trim().length() > 50 ){
			if( context == null ){
				throw new FilterException("Name too long");
			}else{
				throw new FilterException(context.getString(R.string.Name_too_long));
			}
		}
		if( countryIsoIds.size() == 0 ){
			if( context == null ){
				throw new FilterException("Missing country");
			}else{
				throw new FilterException(context.getString(R.string.Missing_country));
			}
		}
		// Boundaries are required only for a new range.
		if( !idDefined && boundaries.size() == 0 ){
			if( context == null ){
				throw new FilterException("Missing boundaries");
			}else{
				throw new FilterException(context.getString(R.string.Missing_boundaries));
			}
		}
		// A null description also fails here with the too-long message; the limit is 500
		// characters after trimming.
		if( description == null || description.trim().length() > 500 ){
			if( context == null ){
				throw new FilterException("Description too long");
			}else{
				throw new FilterException(context.getString(R.string.Description_too_long));
			}
		}

		Params params = new Params();

		JSONArray continentIdsJson = new JSONArray();
		for( Integer continentId : continentIds ){
			continentIdsJson.put( continentId.intValue() );
		}
		JSONArray countryIsoIdsJson = new JSONArray();
		for( String isoId : countryIsoIds ){
			countryIsoIdsJson.put( isoId );
		}
		// Each boundary point becomes a two-element [latitude, longitude] array.
		JSONArray boundariesJson = new JSONArray();
		for( LatLng coords : boundaries ){
			try {
				JSONArray latLngJson = new JSONArray();
				latLngJson.put(coords.latitude);
				latLngJson.put(coords.longitude);
				boundariesJson.put(latLngJson);
			}catch (JSONException ignored){}
		}

		if( idDefined ) params.putInt("id", id);
		params.putFloat("zoom_min", zoomMin);
		params.putFloat("zoom_max", zoomMax);
		params.putJsonArray("continent_ids", continentIdsJson);
		params.putInt("parent_id", parentId);
		params.put("name", name);
		// length and highestPeakId are sent without any check.
		params.putInt("length", length);
		params.putJsonArray("country_iso_ids", countryIsoIdsJson);
		params.putInt("highest_peak_id", highestPeakId);
		// boundaries are sent only for a new range
		if( !idDefined ) params.putJsonArray("boundaries", boundariesJson);
		params.put("description", description);

		return params;
	}

	/**
	 * Both ends are inclusive: with zoomMin 5 and zoomMax 10, zoom 10 is inside and 10.5 is not.
	 */
	public boolean containsZoom( float zoom ){
		return zoom >= zoomMin && zoom <= zoomMax;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show in this range; the other
	 * two setters work the same way.
	 */
	public void setBoundaries( ArrayList<LatLng> boundaries ){
		this.boundaries = boundaries;
	}

	public void setContinentIds( ArrayList<Integer> ids ){
		continentIds = ids;
	}

	public void setCountryIsoIds( ArrayList<String> isoIds ){
		countryIsoIds = isoIds;
	}

	@Override
	public String toString(){
		// Prints the parent and children in full, so each nested range adds its whole text.
		return "PFMountainRange{" + "id=" + id + ", userId=" + userId + ", user=" + user + ", zoomMin=" + zoomMin + ", zoomMax=" + zoomMax + ", continentIds=" + continentIds + ", parentId=" + parentId + ", parent=" + parent + ", name='" + name + '\''
				+ ", length=" + length + ", countryIsoIds=" + countryIsoIds + ", highestPeakId=" + highestPeakId + ", highestPeak=" + highestPeak + ", latMin=" + latMin + ", latMax=" + latMax + ", lonMin=" + lonMin + ", lonMax="
				+ lonMax + ", boundaries=" + boundaries + ", description='" + description + '\'' + ", children=" + children + '}';
	}

}

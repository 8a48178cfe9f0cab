/*
 * Carries the filters, paging and ordering of a record search and converts them to and from a flat
 * JSON object with snake_case keys. Booleans travel as integers, written as 1 or 0, and types
 * travel as the list of each RecordType's value text. The JSON constructor starts from the field
 * defaults and overwrites each one only when its key reads without a JSONException, so a partial
 * object yields a partly default search.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeakSearch {
  /**
   * Defaults to ascents and treks; the JSON constructor replaces this list only when a "types"
   * array is present.
   */
  public ArrayList<Record.RecordType>types = new ArrayList<>(Arrays.asList(Record.RecordType.ASCENT, Record.RecordType.TREK));

  public int userId = 0;

  public int peakId = 0;

  public String country = "";

  public boolean withTrack = false;

  public boolean withPictures =  false;

  public boolean verifiedOnly = false;

  public int offset = 0;

  public int limit = 10;

  public String orderByColumnName= "";

  public boolean orderAscending = true;

  public PeakSearch() {

  }

  public PeakSearch(JSONObject json) {
    try {
      JSONArray tmpItems = json.getJSONArray("types");
      // Clearing happens only after the array was found, so a missing key keeps the defaults; a
      // failure partway through the loop leaves just the entries read before it.
      types.clear();
      for (int i = 0; i < tmpItems.length(); i++) {
        // Each string becomes a RecordType through Record.RecordType.fromString, the inverse of
        // the value text that toJson writes.
        Record.RecordType f = Record.RecordType.fromString(tmpItems.getString(i));

        types.add(f);
      }
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      userId = json.getInt("user_id");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      peakId = json.getInt("peak_id");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      country = json.getString("country");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      // Only exactly 1 means true here and for the other two flags, so a value of 2 reads as
      // false.
      withTrack = (json.getInt("with_track") == 1);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      withPictures = (json.getInt("with_pictures") == 1);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      verifiedOnly = (json.getInt("verified_only") == 1);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      offset = json.getInt("offset");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      limit = json.getInt("limit");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      orderByColumnName = json.getString("order_by_column_name");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      // Unlike the other flags, any positive number counts as ascending, so 2 gives true, while 0
      // or a negative number gives false.
      orderAscending = (json.getInt("order_ascending") > 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

  }

  public JSONObject toJson() {

    JSONObject json = new JSONObject();

    JSONArray tmpItems = new JSONArray();
    // Types are written as their value text, the form the constructor reads back.
    for (Record.RecordType tmp: types) {
      tmpItems.put(tmp.value);
    }

    try {
      json.put("types", tmpItems);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("user_id", userId);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("peak_id", peakId);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("country", country);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("with_track", withTrack ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("with_pictures", withPictures ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("verified_only", verifiedOnly ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("offset", offset);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("limit", limit);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("order_by_column_name", orderByColumnName);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("order_ascending", orderAscending ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    return json;
  }
}

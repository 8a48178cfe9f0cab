/*
 * Holds route-generation flags and nested UserOptions and converts them to and from JSON, writing
 * each flag as 1 or 0 and reading only 1 as true. Each key is read in its own try block, so a
 * missing or unreadable one keeps the declared default. The nested options are written as a JSON
 * object under "user_options" and are omitted when null.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opcje generowania trasy
 */
public class RouteOptions {
  // Wyszukiwanie po identyfikatorze OSM
  public boolean byOsmId = false;

  // Dołączaj ścieżkę do wyniku
  public boolean includePath = true;

  // Dołączaj części trasy do wyniku
  public boolean withParts = false;

  // Dołączaj odgałęzienia do wyniku
  public boolean withBranches = false;

  public UserOptions userOptions = null;



  public RouteOptions() {
    // Leaves keepEagleEye false and sets a profile picture area of 4900, a background area of -1
    // and no summary. The other constructors take the options as given, and the JSON one leaves
    // them null when the key is absent.
    this.userOptions = new UserOptions(4900, -1, false);
  }

  public RouteOptions(boolean withBranches, UserOptions userOptions) {
    this.withBranches = withBranches;
    this.userOptions = userOptions;
  }

  public RouteOptions(boolean includePath, boolean withBranches, UserOptions userOptions) {
    this.includePath = includePath;
    this.withBranches = withBranches;
    this.userOptions = userOptions;
  }

  public RouteOptions(JSONObject json) {

    // There is no null check, so json must not be null.
    try {
      byOsmId = json.getInt("by_osm_id") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      includePath = json.getInt("include_path") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      withParts = json.getInt("with_parts") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      withBranches = json.getInt("with_branches") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      // The value is taken as text and parsed into a new JSONObject for UserOptions.
      String txtJson = json.getString("user_options");
      if (txtJson != null) {
        userOptions = new UserOptions(new JSONObject(txtJson));
      }
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

  }

  public JSONObject toJson() {

    JSONObject json = new JSONObject();

    try {
      json.put("by_osm_id", byOsmId ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("include_path", includePath ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("with_parts", withParts ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("with_branches", withBranches ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    if (userOptions != null) {
      try {
        json.put("user_options", userOptions.toJson());
      } catch(JSONException ex) {
        ex.printStackTrace();
      }
    }

    return json;
  }
}

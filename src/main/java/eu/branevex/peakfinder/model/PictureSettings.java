/*
 * Holds picture settings, namely a simple flag, picture area, suggestion count and area, a summary
 * flag and two nested UserOptions, and converts them to and from JSON. Flags travel as integers:
 * only 1 is read as true, and 1 or 0 is written. The JSON constructor keeps each field's declared
 * default when its key is missing or unreadable, and toJson omits the nested options that are
 * null.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureSettings {
  public boolean simple = false;

  // Wielkość obrazka
  public int pictureArea = 2500;


  public int pictureSuggestionsCnt = 0;
  public int pictureSuggestionsArea = -1;


  public boolean getSummary = false;

  public UserOptions userOptions = null;
  public UserOptions pictureOwnerOptions = null;

  public PictureSettings(boolean simple) {
    this.simple = simple;
  }

  /**
   * Leaves simple false and pictureOwnerOptions null. PeakStats() calls this with -1, 0, -1,
   * false, null, which differs from the declared defaults only in pictureArea, -1 instead of 2500.
   */
  public PictureSettings(int pictureArea, int pictureSuggestionsCnt, int pictureSuggestionsArea, boolean getSummary, UserOptions userOptions) {
    this.pictureArea = pictureArea;
    this.pictureSuggestionsCnt = pictureSuggestionsCnt;
    this.pictureSuggestionsArea = pictureSuggestionsArea;
    this.getSummary = getSummary;
    this.userOptions = userOptions;
  }

  public PictureSettings() {
  }

  public PictureSettings(JSONObject json) {

    // A null object keeps every declared default, with both nested options null.
    if (json == null) {
      return;
    }

    try {
      simple = json.getInt("simple") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      pictureArea = json.getInt("picture_area");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      pictureSuggestionsCnt = json.getInt("picture_suggestions_cnt");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      pictureSuggestionsArea = json.getInt("picture_suggestions_area");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      getSummary = json.getInt("get_summary") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      // Nested objects are handed to UserOptions(JSONObject); a key that is absent or not an
      // object keeps the field null.
      userOptions = new UserOptions(json.getJSONObject("user_options"));
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      pictureOwnerOptions = new UserOptions(json.getJSONObject("picture_owner_options"));
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

  }

  public JSONObject toJson() {

    JSONObject json = new JSONObject();

    try {
      json.put("simple", simple ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("picture_area", pictureArea);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("picture_suggestions_cnt", pictureSuggestionsCnt);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("picture_suggestions_area", pictureSuggestionsArea);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("get_summary", getSummary ? 1 : 0);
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

    // The owner options are written only when set, so they appear in the output only after being
    // read from JSON or assigned directly.
    if (pictureOwnerOptions != null) {
      try {
        json.put("picture_owner_options", pictureOwnerOptions.toJson());
      } catch(JSONException ex) {
        ex.printStackTrace();
      }
    }

    return json;
  }
}

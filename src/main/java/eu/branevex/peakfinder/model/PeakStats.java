/*
 * Holds a track flag, like, comment and picture counts, a picture area and two nested option
 * objects, converting them to and from JSON with integer flags. The nested UserOptions and
 * PictureSettings are read and written through their own JSON constructors and toJson, under
 * "user_options" and "peak_options". Each key is read on its own, so a missing or unreadable key
 * keeps the field's current value and the rest still load.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PeakStats {
  public boolean withTrack = true;
  public int likesCount = 3;
  public int commentsCount = 2;
  public int picturesCount = 1;
  public int picturesArea = 90000;

  public UserOptions userOptions = null;
  public PictureSettings peakOptions = null;

  public PeakStats(boolean withTrack, int likesCount, int commentsCount, int picturesCount, int picturesArea, UserOptions userOptions, PictureSettings peakOptions) {
    this.withTrack = withTrack;
    this.likesCount = likesCount;
    this.commentsCount = commentsCount;
    this.picturesCount = picturesCount;
    this.picturesArea = picturesArea;
    this.userOptions = userOptions;
    this.peakOptions = peakOptions;
  }

  /**
   * Fills both nested options: a profile picture area of 22500 with a background area of -1, and a
   * picture area of -1 with zero suggestions of area -1. The scalar fields keep their declared
   * defaults.
   */
  public PeakStats() {
    this.userOptions = new UserOptions(false, 22500, -1, false);
    this.peakOptions = new PictureSettings(-1, 0, -1, false, null);
  }

  public PeakStats(JSONObject json) {

    // A null object leaves the declared defaults and, unlike the no-argument constructor, leaves
    // both nested options null.
    if (json == null) {
      return;
    }

    try {
      withTrack = json.getInt("with_track") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      likesCount = json.getInt("likes_cnt");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      commentsCount = json.getInt("comments_cnt");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      picturesCount = json.getInt("pictures_cnt");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      picturesArea = json.getInt("pictures_area");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      // A present "user_options" object replaces the null default; an absent one keeps it null.
      userOptions = new UserOptions(json.getJSONObject("user_options"));
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      peakOptions = new PictureSettings(json.getJSONObject("peak_options"));
     } catch(JSONException ex) {
      ex.printStackTrace();
    }

  }

  public JSONObject toJson() {

    JSONObject json = new JSONObject();

    try {
      json.put("with_track", withTrack ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("likes_cnt", likesCount);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("comments_cnt", commentsCount);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("pictures_cnt", picturesCount);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("pictures_area", picturesArea);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    // Null nested options are left out rather than written, so reading the result back leaves them
    // null.
    if (userOptions != null) {
      try {
        json.put("user_options", userOptions.toJson());
      } catch(JSONException ex) {
        ex.printStackTrace();
      }
    }

    if (peakOptions != null) {
      try {
        json.put("peak_options", peakOptions.toJson());
      } catch(JSONException ex) {
        ex.printStackTrace();
      }
    }

    return json;
  }
}

/*
 * Holds picture area and flag options used inside PeakStats, PictureSettings and RouteOptions,
 * converting them to and from JSON with integer flags. Only 1 reads as true, and toJson writes 1
 * or 0. Each key is read separately, so missing ones keep the declared defaults: no eagle eye, a
 * profile area of 4900, a background area of -1 and no summary.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserOptions {
  public boolean keepEagleEye = false;

  // Wielkość awatara/zdjęcia profilowego
  public int profilePictureArea = 4900;

  // Wielkość tła
  public int backgroundPictureArea = -1;

  public boolean getSummary = false;


  public UserOptions(boolean keepEagleEye, int profilePictureArea, int backgroundPictureArea, boolean getSummary) {
    this.keepEagleEye = keepEagleEye;
    this.profilePictureArea = profilePictureArea;
    this.backgroundPictureArea = backgroundPictureArea;
    this.getSummary = getSummary;
  }

  /**
   * Sets only the profile area; the flags stay false and the background area stays -1.
   */
  public UserOptions(int profilePictureArea) {
    this.profilePictureArea = profilePictureArea;
  }

  public UserOptions(int profilePictureArea, int backgroundPictureArea, boolean getSummary) {
    this.profilePictureArea = profilePictureArea;
    this.backgroundPictureArea = backgroundPictureArea;
    this.getSummary = getSummary;
  }

  public  UserOptions() {
  }

  public  UserOptions(JSONObject json) {

    // A null object keeps every declared default instead of throwing.
    if (json == null) {
      return;
    }

    try {
      // A value of 2 reads as false here, since only exactly 1 counts as true.
      keepEagleEye = json.getInt("keep_eagle_eye") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      profilePictureArea = json.getInt("profile_picture_area");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      backgroundPictureArea = json.getInt("background_picture_area");
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      getSummary = json.getInt("get_summary") == 1;
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

  }

  public JSONObject toJson() {

    JSONObject json = new JSONObject();

    try {
      json.put("keep_eagle_eye", keepEagleEye ? 1 : 0);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("profile_picture_area", profilePictureArea);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("background_picture_area", backgroundPictureArea);
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    try {
      json.put("get_summary", getSummary ? 1 : 0 );
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    return json;
  }

}

/*
 * Carries whether a friend request was accepted for a user, read from JSON and written back to
 * JSON.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonSerializable;
import app.model.JsonBuilder;

public class UserAcceptance implements JsonSerializable {
    public int userId = 0;
    public boolean accepted = false;

    /**
     * user.acceptFriendRequest gives {"user_id": int, "accepted": 1 or 0}. A missing key leaves
     * its default.
     */
    public UserAcceptance(JSONObject json) {
        userId = json.optInt("user_id", userId);
        accepted = json.optInt("accepted", 0) == 1;
    }
    
    @Override
    public JSONObject toJson() {
        // Each key is put in its own try block. accepted is written as a JSON boolean, while the
        // constructor reads it as the integer 1 or 0.
        JsonBuilder jSONObjectBuilder = new JsonBuilder();
        try {
            jSONObjectBuilder.put("user_id", this.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jSONObjectBuilder.put("accepted", this.accepted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObjectBuilder.getJson();
    }
}

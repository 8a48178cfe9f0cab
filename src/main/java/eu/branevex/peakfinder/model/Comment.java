/*
 * Models one comment with its id, author id, optional embedded author profile, text and date, and
 * converts it to and from JSON under the keys id, user_id, user, text and date.
 */
package eu.branevex.peakfinder.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.location.DateUtils2;
import app.model.JsonBuilder;
import eu.branevex.peakfinder.api.CacheableRequest;

public class Comment extends CacheableRequest  {
    public long id = 0;
    public int userId = 0;
    public UserProfile user = null;
    public String text = "";
    public Calendar date = Calendar.getInstance();

    public Comment() {
        super();
    }

    /**
     * Each key is read in its own try block, so a missing or mistyped key leaves only that field
     * at its default; for example, with no user key the user stays null while the text still
     * loads.
     */
    public Comment(JSONObject json) {
        super();

        try { this.id = json.getLong("id"); } catch (JSONException e) {}
        try { this.userId = json.getInt("user_id"); } catch (JSONException e) {}
        try { this.user = new UserProfile(json.getJSONObject("user")); } catch (JSONException e) {}
        try { this.text = json.getString("text"); } catch (JSONException e) {}
        try { this.date = DateUtils2.parseDate(json.getString("date")); } catch (JSONException e) {}

    }

    @Override
    public JSONObject toJson() {
        JsonBuilder json = new JsonBuilder();
        try { json.put("id", this.id); } catch (JSONException e) {}
        try { json.put("user_id", this.userId); } catch (JSONException e) {}
        try { json.put("user", this.user); } catch (JSONException e) {}
        try { json.put("text", this.text); } catch (JSONException e) {}
        try { json.put("date", this.date); } catch (JSONException e) {}

        return json.getJson();
    }
}

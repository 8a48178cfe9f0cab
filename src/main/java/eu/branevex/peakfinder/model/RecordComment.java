/*
 * A Comment tied to a record by its id, which adds record_id to the JSON reading and writing it
 * inherits.
 */
package eu.branevex.peakfinder.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonBuilder;

public class RecordComment extends Comment {
    public int recordId = 0;

    public RecordComment() {
    }

    public RecordComment(int userId, String text) {
        this.userId = userId;
        this.text = text;
    }

    public RecordComment(JSONObject jsonData) {
        super(jsonData);
        try {
            // A missing or non-integer record_id is logged and leaves recordId at 0, while the
            // fields read by the parent constructor are kept.
            recordId = jsonData.getInt("record_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        // Starts from the parent's JSON so the inherited fields stay in place and record_id is
        // added beside them.
        JsonBuilder b = new JsonBuilder(super.toJson());
        try {
            b.put("record_id", recordId);
        } catch (JSONException ignore) {
        }
        return b.getJson();
    }

    @Override
    public String toString() {
        return "PFRecordComment{" +
                "recordId=" + recordId +
                ", id=" + id +
                ", userId=" + userId +
                ", user=" + user +
                ", text='" + text + '\'' +
                ", date=" + date +
                '}';
    }
}

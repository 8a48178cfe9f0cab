package eu.branevex.peakfinder.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * A named list type for RecordComment entries. It adds no behaviour of its own.
 */
public class PointList extends ArrayList<RecordComment> {

    /**
     * record.comments.get gives a JSON array of comment objects. A malformed entry ends the loop;
     * the comments read before it are kept.
     */
    public PointList(JSONArray comments) {
        try {
            for (int i = 0; i < comments.length(); i++) {
                add(new RecordComment(comments.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

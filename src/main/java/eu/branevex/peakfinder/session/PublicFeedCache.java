/*
 * Loads the cached public feed from its own preferences file into this JSONArray. The first
 * element that isn't a JSON object stops loading, and earlier elements are kept.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class PublicFeedCache extends JSONArray {
    public PublicFeedCache(Context context) {
        String dataStr = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.publicFeed",
                Context.MODE_PRIVATE).getString("data", "[]");
        try {
            JSONArray jsonArray = new JSONArray(dataStr);
            for (int i = 0; i < jsonArray.length(); i++)
                put(jsonArray.getJSONObject(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

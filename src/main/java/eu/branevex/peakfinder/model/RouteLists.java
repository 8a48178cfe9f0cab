package eu.branevex.peakfinder.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.location.JsonListParser;

/**
 * Both getters return the live lists, so a caller's changes are seen here.
 */
public class RouteLists {
    private ArrayList<Peak> reverseItems = new ArrayList<>();

    /**
     * peak.check gives the peaks very close to the new one (nearby_peaks) and the farther ones
     * with a similar name (similar_peaks). A missing key leaves that list empty.
     */
    public RouteLists(JSONObject json) throws JSONException {
        reverseItems = JsonListParser.toListOrDefault(json.optJSONArray("nearby_peaks"), Peak.class, reverseItems);
        forwardItems = JsonListParser.toListOrDefault(json.optJSONArray("similar_peaks"), Peak.class, forwardItems);
    }

    public ArrayList<Peak> getNearbyPeaks() {
        return reverseItems;
    }
    private ArrayList<Peak> forwardItems = new ArrayList<>();

    public ArrayList<Peak> getSimilarPeaks() {
        return forwardItems;
    }
}

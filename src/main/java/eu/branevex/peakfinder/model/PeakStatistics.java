package eu.branevex.peakfinder.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.location.JsonArrayParser;
import app.location.JsonListParser;

/**
 * A user's ascent statistics, one YearStatistics per year, as user.getStats returns them: a JSON
 * array of year objects, oldest first.
 */
public class PeakStatistics extends ArrayList<PeakStatistics.YearStatistics> {

    public PeakStatistics() {
    }

    /**
     * A malformed year ends the loop; the years read before it are kept.
     */
    public PeakStatistics(JSONArray years) {
        try {
            for (int i = 0; i < years.length(); i++) {
                add(new YearStatistics(years.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One year: the highest peak, the ascents per elevation band and the ascents per country.
     */
    public static class YearStatistics {
        public int year = 0;
        public Peak highestPeak = null;
        /**
         * Counts per elevation band (nine bands, as in the user summary): ascended, summited,
         * ascended verified and summited verified.
         */
        public int[] firstGroupCount = new int[]{0,0,0,0,0,0,0,0,0};
        public int[] secondGroupCount = new int[]{0,0,0,0,0,0,0,0,0};
        public int[] thirdGroupCount = new int[]{0,0,0,0,0,0,0,0,0};
        public int[] fourthGroupCount = new int[]{0,0,0,0,0,0,0,0,0};
        /**
         * Ascents per country ISO code.
         */
        public LinkedHashMap<String, Integer> countryCounts = new LinkedHashMap<>();
        private ArrayList<Peak> ascendedPeaks = new ArrayList<>();

        public YearStatistics() {
        }

        /**
         * Each key is read on its own, so a missing key keeps its default.
         */
        public YearStatistics(JSONObject json) {
            try {
                year = json.getInt("year");
            } catch (JSONException e) {
            }
            try {
                highestPeak = new Peak(json.getJSONObject("highest_peak"));
            } catch (JSONException e) {
            }
            try {
                firstGroupCount = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_ascended"), int[].class, firstGroupCount);
            } catch (JSONException e) {
            }
            try {
                secondGroupCount = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_summited"), int[].class, secondGroupCount);
            } catch (JSONException e) {
            }
            try {
                thirdGroupCount = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_ascended_verified"), int[].class, thirdGroupCount);
            } catch (JSONException e) {
            }
            try {
                fourthGroupCount = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_summited_verified"), int[].class, fourthGroupCount);
            } catch (JSONException e) {
            }
            try {
                JSONObject countries = json.getJSONObject("country_counts");
                Iterator<String> keys = countries.keys();
                while (keys.hasNext()) {
                    String iso = keys.next();
                    countryCounts.put(iso, countries.getInt(iso));
                }
            } catch (JSONException e) {
            }
            try {
                ascendedPeaks = JsonListParser.toListOrDefault(json.getJSONArray("peaks"), Peak.class, ascendedPeaks);
            } catch (JSONException e) {
            }
        }

        /**
         * The peaks ascended in this year; never null.
         */
        public ArrayList<Peak> getAscendedPeaks() {
            return ascendedPeaks;
        }
    }
}

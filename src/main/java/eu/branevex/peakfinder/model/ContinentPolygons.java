/*
 * Loads continent outlines from a bundled raw JSON resource and turns them into map polygons.
 * ContinentsLoadTask reads the whole resource into a string in its constructor, on the thread that
 * creates it. doInBackground then passes that string to parseContinents off the main thread, and
 * onPostExecute hands the result to the callback on the main thread. The parser maps each feature
 * to one NamedList named after its continent, each polygon to one PeakCollection, and each ring to
 * a LatLngPolygon.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of continents, one NamedList per feature, kept in the order the features appear in the
 * source.
 */
public class ContinentPolygons extends ArrayList<NamedList> {

    /**
     * Expects an object with a features array whose geometry coordinates nest four deep: polygons,
     * then rings, then points, then a longitude and latitude pair. Any JSONException stops the
     * rest of the parse. Features already finished are still returned, but the feature being read
     * is dropped, because it is only added after all its polygons.
     */
    private static ContinentPolygons parseContinents(String jsonString) {

        ContinentPolygons parsedPolygons = new ContinentPolygons();

        try {

            JSONObject jObj = new JSONObject(jsonString);

            JSONArray features = jObj.getJSONArray("features");

            for (int i = 0; i < features.length(); i++) {

                JSONObject continentObj = features.getJSONObject(i);

                String continentName = continentObj.getJSONObject("properties").getString("continent");
                JSONArray coords = continentObj.getJSONObject("geometry").getJSONArray("coordinates");
                continentObj.getJSONObject("geometry").getString("type");

                NamedList points = new NamedList(continentName);

                for (int j = 0; j < coords.length(); j++) {

                    PeakCollection jsonLatLngPoints = new PeakCollection();
                    // Each entry of coords is one polygon, given as a list of rings.
                    JSONArray jsonArray = coords.getJSONArray(j);

                    String message = "";

                    // One ring is a plain outline and more than one is an outline plus holes. An
                    // empty ring list is logged and skipped, so it adds no PeakCollection.
                    if (jsonArray.length() == 1)
                        message = "Polygon without holes";
                    else if (jsonArray.length() > 1)
                        message = "Polygon with holes";
                    else {
                        Log.e("ContinentsParser", "Polygon empty");
                        continue;
                    }

                    Log.w("ContinentsParser", message);

                    for (int k = 0; k < jsonArray.length(); k++) {

                        JSONArray jsonPoint = jsonArray.getJSONArray(k);
                        LatLngPolygon polygon = new LatLngPolygon();

                        for (int l = 0; l < jsonPoint.length(); l++) {

                            JSONArray jsonLngLat = jsonPoint.getJSONArray(l);

                            // Coordinates are stored longitude first, so [7.5, 46.0] becomes
                            // LatLng(46.0, 7.5).
                            double latitude = jsonLngLat.getDouble(1);
                            double longitude = jsonLngLat.getDouble(0);

                            polygon.add(new LatLng(latitude, longitude));
                        }

                        // first ring is the outline, the following ones are holes
                        if (k == 0) {
                            jsonLatLngPoints.outline = polygon;
                        } else {
                            jsonLatLngPoints.holes.add(polygon);
                        }
                    }

                    points.add(jsonLatLngPoints);
                }

                parsedPolygons.add(points);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parsedPolygons;
    }

    public static class ContinentsLoadTask extends AsyncTask<Integer, Integer, ContinentPolygons> {

        private String jsonString;
        private ContinentsCallback callback;

        public ContinentsLoadTask(Context context, ContinentsCallback listener) {

            // Reading happens here in the constructor, on the calling thread, and only the parsing
            // runs in the background.
            InputStream inputStream = context.getResources().openRawResource(R.raw.continent_polygons);

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder jsonStringBuilder = new StringBuilder();
            try {

                String jsonLine = "";
                // readLine strips line breaks, which JSON tolerates because raw line breaks may
                // only appear as whitespace between tokens.
                while ((jsonLine = in.readLine()) != null) {
                    jsonStringBuilder.append(jsonLine);
                }
                in.close();
                inputStream.close();

            } catch (Exception e) {
                // A read failure is only printed, and the task then parses whatever text was read;
                // an empty string makes the parser return an empty list.
                e.printStackTrace();
            }

            jsonString = jsonStringBuilder.toString();
            callback = listener;
        }

        @Override
        protected ContinentPolygons doInBackground(Integer... integers) {

            return parseContinents(jsonString);
        }

        @Override
        protected void onPostExecute(ContinentPolygons continents) {
            // The callback is optional, and with none set the parsed result is discarded.
            super.onPostExecute(continents);

            if (callback != null)
                callback.onContinentsLoaded(continents);
        }

        /**
         * Receives the parsed continents on the main thread once loading finishes.
         */
        public interface ContinentsCallback {

            void onContinentsLoaded(ContinentPolygons continents);
        }
    }
}

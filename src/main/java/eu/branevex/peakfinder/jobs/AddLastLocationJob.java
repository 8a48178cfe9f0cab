/*
 * Sends the last known position to the server's add-last-location endpoint as a form-encoded HTTP
 * POST. The work runs only if all four coordinate extras are present, the point lies inside the
 * stored zones, and a user is logged in. Each failed check just logs and returns. The JSON reply's
 * resultCode decides whether success or the server's message is logged. Errors are printed and
 * nothing is retried.
 */
package eu.branevex.peakfinder.jobs;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.utils.ApiClient;
import eu.branevex.peakfinder.utils.EagleEyeSettings;
import eu.branevex.peakfinder.utils.UserSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddLastLocationJob extends JobIntentService {

    /**
     * Uses job id 2. Accuracy arrives as a double, so a float accuracy from a Location is widened
     * by the caller's argument.
     */
    public static void enqueueUpload(Context context, double lat, double lon, double alt, double accuracy) {
        Intent intent = new Intent(context, AddLastLocationJob.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("alt", alt);
        intent.putExtra("accuracy", accuracy);
        enqueueWork(context, AddLastLocationJob.class, 2, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.w(this.getClass().getSimpleName(), "on handle work");

        // All four extras must be present. The 0 defaults below are never used for a missing key.
        if (!intent.hasExtra("lat") || !intent.hasExtra("lon") || !intent.hasExtra("alt") || !intent.hasExtra("accuracy")) {
            Log.w(this.getClass().getSimpleName(), "missing extras");
            return;
        }

        double lat = intent.getDoubleExtra("lat", 0);
        double lon = intent.getDoubleExtra("lon", 0);
        double alt = intent.getDoubleExtra("alt", 0);
        double accuracy = intent.getDoubleExtra("accuracy", 0);

        Log.w(this.getClass().getSimpleName(), "Uploading last location: " + lat + ", " + lon);

        {
            // A point outside every stored zone is not uploaded, even for a logged-in user.
            EagleEyeSettings.EagleEyeZones zones = new EagleEyeSettings.EagleEyeZones(getApplicationContext());
            if (!zones.contains(new LatLng(lat, lon))) {
                Log.w(this.getClass().getSimpleName(), "Location outside defined zones");
                return;
            }
        }

        // Checked here as well as by the caller because login state may change while the job waits
        // in the queue.
        if (!UserSession.isLoggedIn(getApplicationContext())) {
            Log.w(this.getClass().getSimpleName(), "User not logged");
            return;
        }


        // Default parameters go in first; put then overwrites any default that uses the same key
        // as a coordinate.
        Map<String, String> params = new HashMap<>();
        ((ApiClient.ApiParams) null).addDefaultParams(params, getApplicationContext());
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        params.put("alt", String.valueOf(alt));
        params.put("accuracy", String.valueOf(accuracy));

        Log.w(this.getClass().getSimpleName(), "--------------------------------------");
        Log.w(this.getClass().getSimpleName(), "Url: " + ApiClient.ADD_LAST_LOCATION_URL);


        Log.w(this.getClass().getSimpleName(), "Starting HTTP POST");

        HttpURLConnection conn = null;
        try {
            URL url = new URL(ApiClient.ADD_LAST_LOCATION_URL);
            conn = (HttpURLConnection) url.openConnection();
            // Reads wait at most 10 s and connecting at most 15 s; a timeout raises an exception
            // handled by the catch below.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            StringBuilder sb = new StringBuilder();

            // Pairs are URL-encoded in UTF-8 and joined with '&', for example "lat=46.5&lon=13.8".
            // Order follows HashMap iteration, so it is unspecified.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() != 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream())) {
                writer.write(sb.toString());
                writer.flush();
                writer.close();
            }


            // Only HTTP 200 reads a body; any other status just logs the code and message.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.w(this.getClass().getSimpleName(), "Response code: " + conn.getResponseCode());
                Log.w(this.getClass().getSimpleName(), "Response message: " + conn.getResponseMessage());


                StringBuilder sb2 = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb2.append(line).append("\n");
                    }
                }
                String response = sb2.toString().trim();
                conn.disconnect();

                // The body must be a JSON object with an int resultCode; 1 means success, and any
                // other value must carry a message string.
                JSONObject result = new JSONObject(response);
                if (result.getInt("resultCode") == 1) {
                    Log.w(this.getClass().getSimpleName(), "last location added");
                } else {
                    Log.e(this.getClass().getSimpleName(), result.getString("message"));
                }
            } else {
                Log.e(this.getClass().getSimpleName(), "Response code: " + conn.getResponseCode());
                Log.e(this.getClass().getSimpleName(), "Response message: " + conn.getResponseMessage());

                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(this.getClass().getSimpleName(), "on destroy");
    }

}

/*
 * Uploads one location to the server as a form-encoded POST, run as queued background work.
 * enqueueLastLocation packs the coordinates, altitude, accuracy and a formatted date into the
 * intent. onHandleWork checks the extras, the allowed zones and the login, then adds the common
 * request parameters and the "user.addLastLocation" action. It sends the request and logs the JSON
 * result. Failures are only logged: nothing in this class retries or reports back to the caller.
 */
package eu.branevex.peakfinder.job;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddLastLocationJob extends JobIntentService {

    public static void enqueueLastLocation(Context context, double lat, double lon, double alt, double accuracy, Calendar date) {

        Intent intent = new Intent(context, AddLastLocationJob.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("alt", alt);
        intent.putExtra("accuracy", accuracy);
        // The date travels as text formatted with MainActivity.isoDateTimeFormat and is sent to
        // the server as is.
        intent.putExtra("date", MainActivity.isoDateTimeFormat.format(date.getTime()));

        // Job id 2 ties this work to this service class in JobIntentService.
        JobIntentService.enqueueWork(context, AddLastLocationJob.class, 2, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.w(getClass().getSimpleName(), "on handle work");

        // All five extras must be present, so the zero defaults in the reads below are never used.
        if (!intent.hasExtra("lat") || !intent.hasExtra("lon") || !intent.hasExtra("alt") || !intent.hasExtra("accuracy") || !intent.hasExtra("date")) {
            Log.w(getClass().getSimpleName(), "missing extras");
            return;
        }

        double lat = intent.getDoubleExtra("lat", 0);
        double lon = intent.getDoubleExtra("lon", 0);
        double alt = intent.getDoubleExtra("alt", 0);
        double accuracy = intent.getDoubleExtra("accuracy", 0);
        String date = intent.getStringExtra("date");

        Log.w(getClass().getSimpleName(), "Uploading last location: " + lat + ", " + lon);

        // Points outside the zones held by OfflineContent.EagleEyeZones are dropped before any
        // login check or network use.
        if (!new OfflineContent.EagleEyeZones(getApplicationContext()).isPointAllowed(new LatLng(lat, lon))) {
            Log.w(getClass().getSimpleName(), "Location outside defined zones");
            return;
        }

        // Login is checked again here, when the job runs, and not only when it was enqueued.
        if (!LoggedUser.isLoggedIn(getApplicationContext())) {
            Log.w(getClass().getSimpleName(), "User not logged");
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The common parameters go in first, so the action and location keys written after them
        // win on any key clash.
        BaseRequest.addCommonParams(getApplicationContext(), params);
        params.put("request_action", "user.addLastLocation");
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        params.put("alt", String.valueOf(alt));
        params.put("accuracy", String.valueOf(accuracy));
        params.put("date", date);

        Log.w(getClass().getSimpleName(), "--------------------------------------");
        Log.w(getClass().getSimpleName(), "Url: " + BaseRequest.REQUEST_URL);
        Log.w(getClass().getSimpleName(), "Starting HTTP POST");
        HttpURLConnection conn = null;
        try {

            URL url = new URL(BaseRequest.REQUEST_URL);
            conn = (HttpURLConnection) url.openConnection();
            // A connect or read timeout throws an exception, which lands in the generic catch and
            // is only printed.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            StringBuilder result = new StringBuilder();
            String responseString;

            // Builds the form body from UTF-8 percent-encoded key=value pairs joined by "&".
            // HashMap order is unspecified, so for lat 46.5 and lon 14.25 the pairs "lat=46.5" and
            // "lon=14.25" appear in no fixed position.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (result.length() != 0) {
                    result.append("&");
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            // The body is written and the stream closed before getResponseCode reads the reply.
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(result.toString());
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            // Only the body of an HTTP 200 response is read; any other code is logged with its
            // message and the body is ignored.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                Log.w(getClass().getSimpleName(), "Response code: " + conn.getResponseCode());
                Log.w(getClass().getSimpleName(), "Response message: " + conn.getResponseMessage());

                StringBuilder builder = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                } finally {
                    reader.close();
                }

                responseString = builder.toString().trim();
                conn.disconnect();

                // The body must be a JSON object with a resultCode: 1 means the location was
                // stored, and any other value logs the server's message. A non-JSON body or a
                // missing field throws and is caught below.
                JSONObject jsonObject = new JSONObject(responseString);
                if (jsonObject.getInt("resultCode") == 1) {
                    Log.w(getClass().getSimpleName(), "last location added");
                } else {
                    Log.e(getClass().getSimpleName(), jsonObject.getString("message"));
                }

            }

            else {
                Log.e(getClass().getSimpleName(), "Response code: " + conn.getResponseCode());
                Log.e(getClass().getSimpleName(), "Response message: " + conn.getResponseMessage());
                conn.disconnect();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Disconnects on every path, including an exception thrown before any response
            // arrived.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w(getClass().getSimpleName(), "on destroy");
    }
}

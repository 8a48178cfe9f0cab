/*
 * Fetches peaks and trails around a position from the offline-peaks endpoint and stores them with
 * their bounding box as the local offline data. The download is skipped when the stored region
 * already covers the position at the given ratio. Every outcome goes through notifyResult, which
 * sends an optional ResultReceiver a withinRatio/saved/message bundle and can then queue
 * CheckLocationForSummitJob. That way a summit check can still run on the stored data when the
 * download is skipped or fails.
 */
package eu.branevex.peakfinder.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import eu.branevex.peakfinder.models.Peak;
import eu.branevex.peakfinder.models.Trail;
import eu.branevex.peakfinder.utils.ApiClient;
import eu.branevex.peakfinder.utils.DistanceFormat;
import eu.branevex.peakfinder.utils.PeakData;
import geo.util.bounds.BoundingBox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadOfflinePeaksJob extends JobIntentService {

    /**
     * Set per work item from the intent and read by notifyResult; it is null when the caller gave
     * no receiver.
     */
    private ResultReceiver resultReceiver;

    /**
     * cancelRatio is stored under "ratio" and checkLocationForPeak under "checkLocationForSummit";
     * onHandleWork reads those keys. The job id is 4.
     */
    public static void enqueueDownload(Context context, double lat, double lon, int radius,
                                       double cancelRatio, boolean checkLocationForPeak,
                                       OfflinePeaksReceiver resultReceiver) {
        Intent intent = new Intent(context, DownloadOfflinePeaksJob.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("radius", radius);
        intent.putExtra("checkLocationForSummit", checkLocationForPeak);
        intent.putExtra("ratio", cancelRatio);

        if (resultReceiver != null) {

            intent.putExtra("resultReceiver", resultReceiver);
        }

        enqueueWork(context, DownloadOfflinePeaksJob.class, 4, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.w(this.getClass().getSimpleName(), "on handle woirk");

        // Reset first so a receiver from an earlier work item on this instance is not reused.
        resultReceiver = null;
        if (intent.hasExtra("resultReceiver")) {
            resultReceiver = intent.getParcelableExtra("resultReceiver");
        }

        // This path passes false for the summit check, so missing coordinates never queue
        // CheckLocationForSummitJob.
        if (!intent.hasExtra("lat") || !intent.hasExtra("lon") || !intent.hasExtra("radius")) {
            Log.w(this.getClass().getSimpleName(), "missing extras");
            notifyResult(false, false, "missing extras", false, 0, 0);
            return;
        }

        double lat = intent.getDoubleExtra("lat", 0);
        double lon = intent.getDoubleExtra("lon", 0);
        int radius = intent.getIntExtra("radius", 1000);
        boolean checkLocationForSummit = intent.getBooleanExtra("checkLocationForSummit", false);
        double ratio = intent.getDoubleExtra("ratio", 0.4);

        // The box spans radius around the point; its corners become the request parameters and are
        // saved with the result.
        BoundingBox boundingBox = new BoundingBox(lat, lon, radius);

        {
            PeakData.PeakSaver saver = new PeakData.PeakSaver(getApplicationContext());

            // A null region means there is no stored offline data yet; the stats below need it.
            if (saver.region == null) {
                Log.w(this.getClass().getSimpleName(), "no data available");
            } else {
                // The size is character count over 1024 with integer division, for example (3000 +
                // 2200) / 1024 = 5 kB.
                Log.w(this.getClass().getSimpleName(), "offline peaks contain: " + saver.getPeaks(true, true).size() + " peaks ( "+( saver.peaksData.toString().length()+ saver.trailsData.toString().length()  )/1024+"kB )");
                Log.w(this.getClass().getSimpleName(), "within region: " + saver.region.toString());
                Log.w(this.getClass().getSimpleName(), "location distance from offline peaks region center: " + DistanceFormat.fromMeters((int) saver.distanceFromCenter(lat, lon)).format(getApplicationContext(),1));
            }

            // Skip the download while the stored region still covers the location
            if (ratio > 0 && saver.isWithinRatio(lat, lon, ratio)) {
                Log.w(this.getClass().getSimpleName(), "location within ratio: " + ratio);
                Log.w(this.getClass().getSimpleName(), "canceling download");

                // A ratio of 0 or less always downloads. When the download is skipped, the summit
                // check is still queued if requested, using the data already stored.
                notifyResult(true, false, "location within ratio: " + ratio, checkLocationForSummit, lat, lon);
                return;
            }
        }


        // Defaults first, then the four box corners overwrite any default with the same key.
        Map<String, String> params = new HashMap<>();

        ((ApiClient.ApiParams) null).addDefaultParams(params, getApplicationContext());

        params.put("lat_min", String.valueOf(boundingBox.getLatMin()));
        params.put("lon_min", String.valueOf(boundingBox.getLonMin()));
        params.put("lat_max", String.valueOf(boundingBox.getLatMax()));
        params.put("lon_max", String.valueOf(boundingBox.getLonMax()));

        Log.w(this.getClass().getSimpleName(), "--------------------------------------");
        Log.w(this.getClass().getSimpleName(), "Url: " + ApiClient.OFFLINE_PEAKS_URL);

        Log.w(this.getClass().getSimpleName(), "Starting HTTP POST");

        try {
            URL url = new URL(ApiClient.OFFLINE_PEAKS_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);


            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() != 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            // The form body is written before getResponseCode, which sends the request.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
            writer.close();


            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.w(this.getClass().getSimpleName(), "Response code: " + conn.getResponseCode());
                Log.w(this.getClass().getSimpleName(), "Response message: " + conn.getResponseMessage());


                StringBuilder sb2 = new StringBuilder();
                // The finally block closes the reader and disconnects before parsing, even if
                // reading fails partway.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        sb2.append(line).append("\n");
                    }
                } finally {
                    in.close();
                    conn.disconnect();
                }
                String response = sb2.toString().trim();

                JSONObject result = new JSONObject(response);
                // A resultCode of 1 requires a "result" object holding "peaks" and "trails"
                // arrays; a missing key throws and lands in the catch.
                if (result.getInt("resultCode") == 1) {

                    JSONObject resultBody = result.getJSONObject("result");
                    JSONArray peaksData = resultBody.getJSONArray("peaks");
                    JSONArray trailsData = resultBody.getJSONArray("trails");
                    ArrayList<Peak> peaks = Peak.fromJson(peaksData);
                    ArrayList<Trail> trails = Trail.fromJson(trailsData);

                    // Stores the new box, peaks and trails together; the ratio check uses what is
                    // saved here on later runs.
                    boolean saved = PeakData.PeakSaver.save(getApplicationContext(), boundingBox, peaks, trails);

                    if (saved) {
                        Log.w(this.getClass().getSimpleName(), "peaks saved");
                    } else {
                        Log.e(this.getClass().getSimpleName(), "peaks not saved");
                    }
                    // The saved flag carries the outcome; on success the message is the literal
                    // text "message".
                    notifyResult(false, saved, "message", checkLocationForSummit, lat, lon);
                } else {
                    Log.w(this.getClass().getSimpleName(), result.getString("message"));
                    notifyResult(false, false, result.getString("message"), checkLocationForSummit, lat, lon);
                }
            } else {
                Log.e(this.getClass().getSimpleName(), "Response code: " + conn.getResponseCode());
                Log.e(this.getClass().getSimpleName(), "Response message: " + conn.getResponseMessage());

                notifyResult(false, false, conn.getResponseMessage(), checkLocationForSummit, lat, lon);
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any exception still calls notifyResult, so the receiver hears back and the summit
            // check is still queued.
            e.printStackTrace();
            notifyResult(false, false, e.getMessage(), checkLocationForSummit, lat, lon);
        }

    }

    /**
     * The single exit for every outcome of onHandleWork: it reports to the receiver, then
     * optionally queues the summit check.
     */
    public void notifyResult(boolean isWithinRatio, boolean dataSaved, String message, boolean checkLocationForSummit, double lat, double lon) {

        if (resultReceiver != null) {
            Bundle data = new Bundle();
            data.putBoolean("withinRatio", isWithinRatio);
            data.putBoolean("saved", dataSaved);
            data.putString("message", message);

            // The result code is RESULT_OK for success and failure alike; receivers must read
            // "saved" and "withinRatio" from the bundle.
            resultReceiver.send(Activity.RESULT_OK, data);
        }

        // Queued after the download attempt so the summit check sees any newly saved peaks.
        if (checkLocationForSummit) {
            CheckLocationForSummitJob.enqueue(getApplicationContext(), lat, lon);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(this.getClass().getSimpleName(), "on destroy");
    }

    /**
     * A ResultReceiver built with a null Handler, so onReceiveResult is called on an arbitrary
     * thread rather than on a looper.
     */
    public static class OfflinePeaksReceiver extends ResultReceiver {

        /**
         * The protected constructor means callers outside this package create instances through a
         * subclass.
         */
        protected OfflinePeaksReceiver() {
            super(null);
        }
    }
}

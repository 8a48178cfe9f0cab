/*
 * Downloads offline map data for the area around a position and reports the outcome.
 * enqueueMapDownload packs the position, radius, ratio, a summit-check flag and an optional
 * ResultCallback into the intent. onHandleWork skips the download when OfflineMapData.isNear
 * accepts the position for the given ratio. Otherwise it posts a "map.getOffline" request for the
 * bounds, parses the answer into a PeakTrip, saves it and broadcasts OfflineMapDetailsMessage on
 * success. Each handled outcome ends in reportResult, which sends a Bundle to the callback if one
 * was given and may enqueue CheckLocationForSummitJob.
 */
package eu.branevex.peakfinder.job;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.location.HttpPostRequest;
import app.model.GeoBounds;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.broadcast.OfflineMapDetailsMessage;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.session.FileStorage;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadOfflineMapJob extends JobIntentService {

    /**
     * Set from the intent at the start of each run, or cleared, so a callback from an earlier run
     * is not reused.
     */
    private ResultReceiver resultReceiver;

    /**
     * A ResultReceiver built with a null Handler, so results are not posted to any Looper; because
     * the constructor is protected, instances come from subclasses or from this package.
     */
    public static class ResultCallback extends ResultReceiver {
        protected ResultCallback() {
            super(null);
        }
    }

    public static void enqueueMapDownload(Context context, double lat, double lon, int radius, double withinRatio, boolean checkLocationForSummit, ResultCallback resultCallback) {

        Intent intent = new Intent(context, DownloadOfflineMapJob.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("radius", radius);
        intent.putExtra("checkLocationForSummit", checkLocationForSummit);
        intent.putExtra("ratio", withinRatio);

        if (resultCallback != null) {
            // The callback is optional; without one, reportResult only handles the summit check.
            intent.putExtra("resultReceiver", resultCallback);
        }

        // Job id 4 ties this work to this service class in JobIntentService.
        JobIntentService.enqueueWork(context, DownloadOfflineMapJob.class, 4, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.w(getClass().getSimpleName(), "on handle woirk");

        if (intent.hasExtra("resultReceiver")) {
            resultReceiver = intent.getParcelableExtra("resultReceiver");
        } else {
            resultReceiver = null;
        }

        String errorMsg = "";
        boolean checkForSummit = false;
        double summitCheckLat = 0;
        double summitCheckLon = 0;

        do {
            if (!intent.hasExtra("lat") || !intent.hasExtra("lon") || !intent.hasExtra("radius")) {
                Log.w(getClass().getSimpleName(), "missing extras");
                errorMsg = "missing extras";
                // checkForSummit is still false at this point, so missing extras never lead to a
                // summit check.
                break;
            }

            double lat = intent.getDoubleExtra("lat", 0);
            double lon = intent.getDoubleExtra("lon", 0);
            // The radius default of 1000 is never used, because the extra's presence was checked
            // above; the ratio falls back to 0.4 when absent.
            int radius = intent.getIntExtra("radius", 1000);
            checkForSummit = intent.getBooleanExtra("checkLocationForSummit", false);
            double withinRatio = intent.getDoubleExtra("ratio", 0.4);

            GeoBounds bounds = new GeoBounds(lat, lon, radius);
            FileStorage.OfflineMapData mapData = new FileStorage.OfflineMapData(getApplicationContext());

            // A ratio of 0 or below disables this check and forces a download. A skipped download
            // is reported as withinRatio true and saved false.
            if (withinRatio > 0 && mapData.isNear(lat, lon, withinRatio)) {
                Log.w(getClass().getSimpleName(), "location within ratio: " + withinRatio);
                Log.w(getClass().getSimpleName(), "canceling download");
                errorMsg = "location within ratio: " + withinRatio;
                reportResult(true, false, errorMsg, checkForSummit, lat, lon);
                return;
            }

            Map<String, String> params = new HashMap<>();
            BaseRequest.addCommonParams(getApplicationContext(), params);
            params.put("request_action", "map.getOffline");
            params.put("lat_min", String.valueOf(bounds.getMinLat()));
            params.put("lon_min", String.valueOf(bounds.getMinLng()));
            params.put("lat_max", String.valueOf(bounds.getMaxLat()));
            params.put("lon_max", String.valueOf(bounds.getMaxLng()));

            Log.w(getClass().getSimpleName(), "--------------------------------------");
            Log.w(getClass().getSimpleName(), "Url: " + BaseRequest.REQUEST_URL);
            Log.w(getClass().getSimpleName(), "Starting HTTP POST");
            HttpPostRequest request = new HttpPostRequest(BaseRequest.REQUEST_URL, "POST", params);

            try {
                String result = request.execute();

                Response response = new Response(new JSONObject(result));

                // A resultCode of 1 is the only success; any other value passes the server's
                // message into the report.
                boolean isSuccess = (response.resultCode == 1);
                boolean save = false;

                do {
                    if (!isSuccess) {
                        Log.w(getClass().getSimpleName(), response.message);
                        errorMsg = response.message;
                        break;
                    }

                    PeakTrip data = new PeakTrip(response.getResultJson());
                    // The broadcast goes out only when saveAutomatic returns true, and it carries
                    // the data date, the bounds, and the counts of peak summaries and trails.
                    save = FileStorage.OfflineMapData.saveAutomatic(getApplicationContext(), data);

                    if (save) {
                        Log.w(getClass().getSimpleName(), "Data saved");
                        sendBroadcast(new OfflineMapDetailsMessage(data.getDate(), data.getBounds(), data.getPeakSummaries().size(), data.getTrails().size()).toIntent());
                    }
                    else {
                        Log.e(getClass().getSimpleName(), "Data not saved");
                    }

                    errorMsg = "message";

                } while (false);

                reportResult(false, save, errorMsg, checkForSummit, lat, lon);
                return;
            } catch (IOException | ParseException | JSONException e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
                summitCheckLat = lat;
                summitCheckLon = lon;
            }

        } while (false);

        // Reached on missing extras, with coordinates 0 and checkForSummit false, or after a
        // caught exception, with the real position.
        reportResult(false, false, errorMsg, checkForSummit, summitCheckLat, summitCheckLon);
    }

    /**
     * Public, and it depends on the resultReceiver field set by onHandleWork, so it reports to the
     * current run's callback only.
     */
    public void reportResult(boolean withinRatio, boolean saved, String message, boolean checkForSummit, double summitCheckLat, double summitCheckLon) {
        if (resultReceiver != null) {
            Bundle result = new Bundle();
            result.putBoolean("withinRatio", withinRatio);
            result.putBoolean("saved", saved);
            result.putString("message", message);
            // RESULT_OK is sent on every outcome; receivers tell the cases apart by the
            // withinRatio, saved and message entries.
            resultReceiver.send(Activity.RESULT_OK, result);
        }

        if (checkForSummit) {
            CheckLocationForSummitJob.enqueueSummitCheck(getApplicationContext(), summitCheckLat, summitCheckLon);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w(getClass().getSimpleName(), "on destroy");
    }
}

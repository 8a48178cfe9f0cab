/*
 * Runs as a background job that waits for one GPS fix, then posts the corners of a region around
 * it to the peaks endpoint and stores the peaks and trails that come back. onHandleWork blocks its
 * worker thread on a one-count latch. Location callbacks arrive on a separate HandlerThread, while
 * a Timer checks every 100 ms whether timeoutMs has passed. The locationReceived flag, read and
 * set under the service's monitor, lets only one of the two paths proceed: the fetch or the
 * timeout. Each path ends by counting the latch down, so onHandleWork can return and stop the
 * looper.
 */
package eu.branevex.peakfinder.jobs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.models.Peak;
import eu.branevex.peakfinder.models.Trail;
import eu.branevex.peakfinder.utils.ApiClient;
import eu.branevex.peakfinder.utils.PeakData;
import geo.location.bounds.BoundingBox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPeaksInMyRegionJob extends JobIntentService implements LocationListener {

    /**
     * Obtained in onHandleWork; both the fix path and the timeout path use it to unregister this
     * listener.
     */
    private LocationManager locationManager;
    /**
     * Created fresh for each work item with a count of one; whichever path finishes the job counts
     * it down.
     */
    private CountDownLatch latch;
    /**
     * Set under the monitor by whichever of onLocationChanged or the timer task claims the job
     * first; later callers see true and do nothing.
     */
    private volatile boolean locationReceived = false;
    private Timer timer;
    private long startTime = 0;
    /**
     * Replaced by the intent's "timeout" extra when present, and compared against the time elapsed
     * since startTime.
     */
    private int timeoutMs = 30000;

    /**
     * Runs synchronously on the HandlerThread from onLocationChanged, so the network call blocks
     * that looper, not the main thread. The latch is counted down after the finally block on every
     * outcome, including HTTP errors, JSON errors and failed saves.
     */
    private void fetchPeaksForLocation(Location location) {

        Log.d(getClass().getSimpleName(), "location acquired: " + location.getLatitude() + ", " + location.getLongitude());

        // The box is built from the fix with 80000 as its extent argument; its four bounds become
        // request parameters and the same box is passed to the saver.
        BoundingBox bb = new BoundingBox(location.getLatitude(), location.getLongitude(), 80000);

        Map<String, String> params = new HashMap<>();

        // Defaults go in first, so the four bound keys below overwrite any defaults with the same
        // names.
        ApiClient.ApiParams.addDefaultParams(params, getApplicationContext());

        params.put("lat_min", bb.getMinLatitude()+"");
        params.put("lon_min", bb.getMinLongitude()+"");
        params.put("lat_max", bb.getMaxLatitude()+"");
        params.put("lon_max", bb.getMaxLongitude()+"");

        HttpURLConnection conn = null;
        try {

            Log.w(getClass().getSimpleName(), "--------------------------------------");

            String url = ApiClient.PEAKS_IN_REGION_URL;

            Log.w(getClass().getSimpleName(), "Url: " + url);


            Log.w(getClass().getSimpleName(), "Starting HTTP POST");
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);


            StringBuilder result = new StringBuilder();

            StringBuilder sb = new StringBuilder();
            // Form-encodes the map as key=value pairs joined by &, with both sides URL-encoded as
            // UTF-8; HashMap iteration order decides the pair order. Example: lat_min 45.1 becomes
            // "lat_min=45.1".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() != 0)
                    sb.append("&");
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }


            // The body is written and closed before getResponseCode, which is the call that sends
            // the request and reads the status.
            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
            osw.write(sb.toString());
            osw.flush();
            osw.close();


            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.w(getClass().getSimpleName(), "Response code: "+conn.getResponseCode());
                Log.w(getClass().getSimpleName(), "Response message: "+conn.getResponseMessage());
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                try {
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                        result.append("\n");
                    }
                } finally {
                    br.close();
                }

                // Lines are joined with newlines and trimmed before the JSON is parsed.
                String response = result.toString().trim();
                conn.disconnect();


                // parse the response
                JSONObject responseObj = new JSONObject(response);
                // A resultCode of 1 means success; any other value only logs the server's message.
                // A missing key throws JSONException, which the outer catch absorbs.
                if(responseObj.getInt("resultCode") == 1) {
                    JSONObject resObj = responseObj.getJSONObject("result");
                    JSONArray peaksArr = resObj.getJSONArray("peaks");
                    JSONArray trails = resObj.getJSONArray("trails");
                    ArrayList<Peak> peaks = Peak.fromJsonArray(peaksArr);
                    ArrayList<Trail> trails_ = Trail.fromJsonArray(trails);

                    // The saver reports success as a boolean; a false result is only logged.
                    if(!PeakData.PeakSaver.savePeaksAndTrails(getApplicationContext(), bb, peaks, trails_)){
                        Log.e(getClass().getSimpleName(), "peaks not saved");
                    }
                    else{
                        Log.w(getClass().getSimpleName(), "peaks saved");
                    }
                }
                else{
                    Log.w(getClass().getSimpleName(), responseObj.getString("message"));
                }
            } else {
                Log.e(getClass().getSimpleName(), "Response code: "+conn.getResponseCode());
                Log.e(getClass().getSimpleName(), "Response message: "+conn.getResponseMessage());
                conn.disconnect();
            }



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after the explicit disconnect calls in both response branches.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Every exception in the try is caught, so this line is reached after each fetch; without
        // it onHandleWork would never return once a fix arrived, because the timer no longer fires
        // after locationReceived is set.
        latch.countDown();

    }

    /**
     * Called from the timer thread after it has claimed the job; it unregisters the listener so a
     * late fix starts no fetch, then releases onHandleWork.
     */
    private void onLocationTimeout(){
        Log.d(getClass().getSimpleName(), "location timed out: " + timeoutMs/1000.0 + "s");
        locationManager.removeUpdates(this);
        latch.countDown();
    }



    @Override
    protected void onHandleWork(Intent intent) {

        Log.w(getClass().getSimpleName(), "on handle work");

        // Without the extra the field keeps its current value; when the key exists, getIntExtra's
        // default of 20000 is not used.
        if(intent.hasExtra("timeout")){
            timeoutMs = intent.getIntExtra("timeout", 20000);
        }

        // Both are reset for each work item because the same service instance can handle several
        // intents.
        latch = new CountDownLatch(1);
        locationReceived = false;

        // Both fine and coarse permissions are required; if either is missing the job returns at
        // once, before any latch wait or location request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(getClass().getSimpleName(), "permissions not granted");
            // The worker thread has no looper, so the toast is shown from the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.Missing_permissions), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A dedicated looper thread receives location callbacks, since the worker thread is about
        // to block on the latch.
        HandlerThread t = new HandlerThread("HandlerThread");
        t.start();
        Looper lo = t.getLooper();

        Log.d(getClass().getSimpleName(), "acquiring location");
        startTime = System.currentTimeMillis();
        // Asks for GPS updates at most every 1000 ms or 1 m of movement, delivered on the
        // HandlerThread's looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this, lo);


        timer = new Timer();
        // Checks immediately and then every 100 ms. With timeoutMs 30000, the first check more
        // than 30 s after startTime claims the job, unless a fix has already set locationReceived.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long elapsedMS = System.currentTimeMillis() - startTime;
                boolean timedOut;
                synchronized (GetPeaksInMyRegionJob.this) {
                    timedOut = !locationReceived && elapsedMS > timeoutMs;
                    if (timedOut) locationReceived = true;
                }
                if(timedOut){
                    onLocationTimeout();
                    timer.cancel();
                }
            }
        }, 0, 100);


        try {
            // Waits until either the fetch or the timeout counts down; an interrupt also ends the
            // wait and falls through to stop the looper.
            this.latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // quitSafely lets messages already queued on the HandlerThread run before it exits.
        t.quitSafely();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(getClass().getSimpleName(), "on destroy");
    }

    @Override
    public void onLocationChanged(Location location) {
        // This check-and-set is atomic with the timer's, so a fix arriving after the timeout is
        // ignored and a second fix cannot start a second fetch.
        synchronized (this) {
            if(locationReceived)return;
            // Set before the fetch, which runs synchronously on the HandlerThread, so the timer
            // no longer reports a timeout while it runs.
            locationReceived = true;
        }
        fetchPeaksForLocation(location);
        // Updates are removed and the timer cancelled only after the fetch returns, because the
        // fetch runs on this same thread.
        locationManager.removeUpdates(this);
        timer.cancel();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}

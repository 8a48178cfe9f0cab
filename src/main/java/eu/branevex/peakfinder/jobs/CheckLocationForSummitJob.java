/*
 * Checks whether a reported position counts as reaching the nearest stored peak and, if so,
 * records it once and tells the user. The nearest peak from the offline peak store must lie within
 * 150 m. The summit store then decides whether the summit is new and must save it. Only then is a
 * newOfflineSummit broadcast sent and a notification shown.
 */
package eu.branevex.peakfinder.jobs;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.models.NearbyPeak;
import eu.branevex.peakfinder.models.SummitNotification;
import eu.branevex.peakfinder.utils.DensityUtils;
import eu.branevex.peakfinder.utils.DistanceFormat;
import eu.branevex.peakfinder.utils.PeakData;
import eu.branevex.peakfinder.utils.SummitStore;

import java.util.Calendar;

public class CheckLocationForSummitJob extends JobIntentService {

    /**
     * Uses job id 3; DownloadOfflinePeaksJob queues this after it finishes when asked to.
     */
    public static void enqueue(Context context, double lat, double lon) {
        Intent intent = new Intent(context, CheckLocationForSummitJob.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        enqueueWork(context, CheckLocationForSummitJob.class, 3, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.w("CheckLocationForSummitJ", "on handle work");

        if (!intent.hasExtra("lat") || !intent.hasExtra("lon")) {
            Log.w("CheckLocationForSummitJ", "missing extras");
            return;
        }

        double lat = intent.getDoubleExtra("lat", 0);
        double lon = intent.getDoubleExtra("lon", 0);

        Log.w("CheckLocationForSummitJ", "Location: " + lat + ", " + lon);


        PeakData.PeakSaver peakSaver = new PeakData.PeakSaver(getApplicationContext());
        SummitStore store = new SummitStore(getApplicationContext());

        // Searches only the locally stored peaks, so with no offline data nothing is found and it
        // just logs.
        NearbyPeak nearbyPeak = peakSaver.getNearestPeak(lat, lon);
        if (nearbyPeak != null) {
            double distance = DensityUtils.GeoUtils.distance(lat, lon, nearbyPeak.latitude, nearbyPeak.longitude);

            Log.w("CheckLocationForSummitJ", "Nearest peak found: " + nearbyPeak.getName(getApplicationContext()) + ", distance: " + DistanceFormat.fromMeters((int) distance).format(getApplicationContext(),1));

            // Example: a peak 149.7 m away continues; 150.2 m returns here.
            if (distance > 150) {
                // Math.round yields a long and dividing by 10 is integer division, so 163.47 m
                // logs as 1635 / 10 = 163.
                Log.d("CheckLocationForSummitJ", "Peak too far: " + Math.round(distance * 10) / 10 + "m");
                return;
            }
            Calendar calendar = Calendar.getInstance();


            Log.d("CheckLocationForSummitJ", "Summited peak " + nearbyPeak.getName(getApplicationContext()));
            // When addSummit reports this summit as not new, the job stops here with nothing
            // saved, broadcast or notified.
            boolean isNewSummit = store.addSummit(nearbyPeak, calendar, distance);
            if (!isNewSummit) {
                return;
            }

            // The broadcast and notification follow only a successful save.
            boolean isSaved = store.save(true);
            Log.d("CheckLocationForSummitJ", isSaved ? "Offline summited saved" : "Unable to add to offline summited");

            if (!isSaved) {
                return;
            }

            // The peak travels as its toString text and the date as formatted text; the distance
            // is a double extra.
            Intent broadcastIntent = new Intent("eu.branevex.peakfinder.broadcast.newOfflineSummit");
            broadcastIntent.putExtra("peak", nearbyPeak.toString());
            broadcastIntent.putExtra("date", MainActivity.ThemeMode.format(calendar.getTime()));
            broadcastIntent.putExtra("distance", distance);
            sendBroadcast(broadcastIntent);

            MainActivity.showSummitNotification(getApplicationContext(), new SummitNotification(nearbyPeak, calendar, distance));
            Log.d("CheckLocationForSummitJ", "Notification shown");



        } else {
            Log.w("CheckLocationForSummitJ", "Nearest peak not found");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("CheckLocationForSummitJ", "on destroy");
    }

}

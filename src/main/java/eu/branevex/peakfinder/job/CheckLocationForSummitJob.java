/*
 * Records a summit when a position lies within 150 of the nearest peak in the offline map data.
 * onHandleWork reads the coordinates and finds the nearest stored peak. If it is close enough, the
 * peak is added to SummitedPeaks with the current time and distance and saved, then an
 * OfflineSummitNewMessage is broadcast and a notification is shown. The nested do-while(false)
 * blocks serve as breakable scopes, so the far-peak and success outcomes both end at the single
 * log line at the bottom.
 */
package eu.branevex.peakfinder.job;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import eu.branevex.peakfinder.broadcast.OfflineSummitNewMessage;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.OfflineNotifications;
import eu.branevex.peakfinder.session.SummitedPeaks;

import java.util.Calendar;

public class CheckLocationForSummitJob extends JobIntentService {

    public static void enqueueSummitCheck(Context context, double lat, double lon) {
        Intent intent = new Intent(context, CheckLocationForSummitJob.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);

        // Job id 3 ties this work to this service class in JobIntentService.
        JobIntentService.enqueueWork(context, CheckLocationForSummitJob.class, 3, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.w("CheckLocationForSummitJ", "on handle work");

        String message = "";

        do {
            if (!intent.hasExtra("lat") || !intent.hasExtra("lon")) {
                Log.w("CheckLocationForSummitJ", "missing extras");
                return;
            }

            double lat = intent.getDoubleExtra("lat", 0);
            double lon = intent.getDoubleExtra("lon", 0);

            Log.w("CheckLocationForSummitJ", "Location: " + lat + ", " + lon);

            FileStorage.OfflineMapData offlineMapData = new FileStorage.OfflineMapData(getApplicationContext());
            SummitedPeaks summitedPeaks = new SummitedPeaks(getApplicationContext());

            // The search uses only data already stored on the device; with no stored peak the job
            // returns without logging a final message.
            Peak peak = offlineMapData.findNearestPeak(lat, lon);

            if (peak == null) {
                Log.w("CheckLocationForSummitJ", "Nearest peak not found");
                return;
            }

            double distance = DisplayUtils.GeoUtils.distance(lat, lon, peak.lat, peak.lon);

            Log.w("CheckLocationForSummitJ", "Nearest peak found: " + peak.getDisplayName(getApplicationContext()) +
                                            ", distance: " + Distance.of((int) distance).format(getApplicationContext(), 1));

            // A position more than 150 from the peak (metres, as the message labels them) breaks
            // out of the outer block. The rounding keeps whole metres: 234.56 gives round(2345.6)
            // = 2346, and long division by 10 yields 234.
            if (distance > 150) {
                message = "Peak too far: " + (Math.round(distance * 10) / 10) + "m";
                break;
            }

            Calendar currentDate = Calendar.getInstance();

            do {
                Log.d("CheckLocationForSummitJ", "Summited peak " + peak.getDisplayName(getApplicationContext()));

                // When addPeak returns false, nothing is saved, broadcast or shown, and the job
                // returns without a final log.
                if (!summitedPeaks.addPeak(peak, currentDate, distance))
                    return;

                boolean save = summitedPeaks.save(true);

                Log.d("CheckLocationForSummitJ", save ? "Offline summited saved" : "Unable to add to offline summited");

                if (!save)
                    return;

                // The broadcast and notification come only after a successful save, so they refer
                // to a summit that is already in storage.
                sendBroadcast(new OfflineSummitNewMessage(peak, currentDate, distance).toIntent());
                OfflineNotifications.showOfflineSummitNotification(getApplicationContext(), new PeakDate(peak, currentDate, distance));

                message = "Notification shown";

            } while (false);

        } while (false);

        Log.d("CheckLocationForSummitJ", message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w("CheckLocationForSummitJ", "on destroy");
    }
}

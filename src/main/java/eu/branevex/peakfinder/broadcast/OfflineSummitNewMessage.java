/*
 * Announces a summit reached while offline, carrying the peak as JSON text, the summit time in
 * milliseconds and a distance. The Intent constructor throws on input it cannot use. toSummit
 * pairs the peak with its time as a PeakDate.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PeakDate;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineSummitNewMessage extends BroadcastMessage {
    private Peak2 peak;
    private Calendar date;

    private double distance = 0.d;



    public OfflineSummitNewMessage(Intent intent) throws Exception {
        super();

        setAction("eu.branevex.peakfinder.broadcast.offlineSummit.new");

        try {
            peak = new Peak2(new JSONObject(intent.getStringExtra("peak")));
        } catch (JSONException e) {
            e.printStackTrace();
            // Wrapping the parse error in a plain Exception lets fromIntent treat it like any
            // other failure and return null.
            throw new Exception("Error parsing peak content");
        }

        long dateMillis = intent.getLongExtra("date", 0L);


        // Zero doubles as the missing marker, so a summit time of exactly the epoch is rejected
        // too.
        if (dateMillis == 0L) {
            throw new Exception("Missing summit time");
        }

        this.date = Calendar.getInstance();
        this.date.setTimeInMillis(dateMillis);

        this.distance = intent.getDoubleExtra("distance", this.distance);
    }

    public OfflineSummitNewMessage(Peak2 peak, Calendar date, double distance) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.offlineSummit.new");

        this.peak = peak;
        this.date = date;
        this.distance = distance;
    }

    public PeakDate toSummit() {
        return new PeakDate(peak, date);
    }


    /**
     * peak and date must be non-null here, as both are dereferenced without checks.
     */
    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("peak", peak.toJson().toString());
        intent.putExtra("date", date.getTimeInMillis());
        intent.putExtra("distance", distance);

        return intent;
    }
}

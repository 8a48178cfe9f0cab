/*
 * Announces that an offline summit has been uploaded, carrying the peak as JSON text and the
 * summit time in milliseconds. It matches OfflineSummitNewMessage without the distance. Decoding
 * throws on bad peak JSON or a zero time, which BroadcastMessage.fromIntent turns into a null
 * result.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PeakDate;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineSummitUploadedMessage extends BroadcastMessage {
    private Peak2 peak;
    private Calendar date;

    public OfflineSummitUploadedMessage(Intent intent) throws Exception {
        super();

        setAction("eu.branevex.peakfinder.broadcast.offlineSummit.uploaded");

        try {
            peak = new Peak2(new JSONObject(intent.getStringExtra("peak")));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception("Error parsing peak content");
        }

        long dateMillis = intent.getLongExtra("date", 0L);


        // A "date" extra of 0 and no "date" extra at all both give 0 here and are rejected alike.
        if (dateMillis == 0L) {
            throw new Exception("Missing summit time");
        }

        this.date = Calendar.getInstance();
        this.date.setTimeInMillis(dateMillis);
    }

    public OfflineSummitUploadedMessage(Peak2 peak, Calendar date) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.offlineSummit.uploaded");

        this.peak = peak;
        this.date = date;
    }

    public PeakDate toSummit() {
        return new PeakDate(peak, date);
    }


    /**
     * Both peak and date are dereferenced, so the two-argument constructor must be given non-null
     * values.
     */
    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("peak", peak.toJson().toString());
        intent.putExtra("date", date.getTimeInMillis());

        return intent;
    }
}

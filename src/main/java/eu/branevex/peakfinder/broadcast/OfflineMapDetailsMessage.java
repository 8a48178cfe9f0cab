/*
 * Reports details of a downloaded offline map: an optional date, optional geographic bounds, and
 * peak and trail counts. Bounds travel as the JSON array text produced by GeoBounds.toJson and are
 * parsed back with the GeoBounds constructor. The date travels as milliseconds.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

import app.model.GeoBounds;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class OfflineMapDetailsMessage extends BroadcastMessage {
    private Calendar date = null;
    private GeoBounds bounds = null;
    private int peaksCount = 0;
    private int trailsCount = 0;

    public OfflineMapDetailsMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.offlineMap.details");

        // The date is only created when the extra exists, so a sender with a null date yields a
        // receiver with a null date rather than the epoch.
        if (intent.hasExtra("date")) {
            this.date = Calendar.getInstance();
            this.date.setTimeInMillis(intent.getLongExtra("date", 0L));
        }


        // A missing or unparsable bounds string leaves bounds null, so callers of getBounds must
        // handle null.
        if (intent.hasExtra("bounds")) {
            try {
                bounds = new GeoBounds(new JSONArray(intent.getStringExtra("bounds")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.peaksCount = intent.getIntExtra("peaksCount", this.peaksCount);
        this.trailsCount = intent.getIntExtra("trailsCount", this.trailsCount);
    }

    public OfflineMapDetailsMessage(Calendar date, GeoBounds bounds, int peaksCount, int trailsCount) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.offlineMap.details");

        this.date = date;
        this.bounds = bounds;
        this.peaksCount = peaksCount;
        this.trailsCount = trailsCount;
    }

    public GeoBounds getBounds() {
        return bounds;
    }

    public Calendar getDate() {
        return date;
    }

    public int getPeaksCount() {
        return peaksCount;
    }

    public int getTrailsCount() {
        return trailsCount;
    }


    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        // Null date and bounds are left out rather than written, which is what makes the hasExtra
        // checks in the Intent constructor detect them.
        if (this.date != null) {
            intent.putExtra("date", this.date.getTimeInMillis());
        }

        if (this.bounds != null) {
            intent.putExtra("bounds", this.bounds.toJson().toString());
        }

        intent.putExtra("peaksCount", this.peaksCount);
        intent.putExtra("trailsCount", this.trailsCount);


        return intent;
    }
}

/*
 * Keeps the user's summited peaks as a list of PeakDate loaded from a private preferences file,
 * dropping invalid or undated entries and sorting newest first. Lookups match a summit by peak id
 * and the nearest date within seven hours. addPeak uses that match to merge a repeat visit instead
 * of adding a duplicate. Changes stay in memory until save writes the whole list back, which needs
 * the context set by the loading constructor.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PeakDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.location.DateUtils2;

public class SummitedPeaks extends ArrayList<PeakDate> {
    private ContextWrapper context;

    /**
     * Starts an empty list with no context; only the Context constructor sets the context that
     * save uses.
     */
    public SummitedPeaks() {

    }

    public SummitedPeaks(Context context) {
        this.context = new ContextWrapper(context);
        String dataStr = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.summitedPeaks",
                Context.MODE_PRIVATE).getString("data", "[]");
        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray = new JSONArray(dataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each element has its own try, so a bad one is skipped and the rest still load.
        for (int i = 0; i < jsonArray.length(); i++)
            try {
                JSONObject parsedPeak = jsonArray.getJSONObject(i);
                PeakDate peak = new PeakDate(parsedPeak);
                if(!peak.isInvalid() && peak.getDate()!=null)
                    add(peak);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // Newest summits first
        Collections.sort(this, new Comparator<PeakDate>() {
            @Override
            public int compare(PeakDate peakDate, PeakDate t1) {
                Calendar cal1 = peakDate.getDateOrDefault(DateUtils2.fromMillis(0));
                Calendar cal2 = t1.getDateOrDefault(DateUtils2.fromMillis(0));
                // Comparing cal2 to cal1 reverses the natural order, which puts the latest date
                // first.
                return cal2.compareTo(cal1);
            }
        });
    }

    /**
     * A summit of the same peak within seven hours of date counts as the same visit. The saved
     * summit is kept unchanged when its distance is smaller; otherwise it takes the new date and
     * distance. For example, saved 50 and new 80 returns false, while saved 120 and new 80 updates
     * it. Equal distances also update. New summits are appended at the end, not placed in date
     * order.
     */
    public boolean addPeak(Peak2 peak, Calendar date, double distance) {
        PeakDate newPeak = new PeakDate(peak, date, distance);

        Log.d("OfflineCont/SummPeaks", "Add peak: " + newPeak.toString());

        PeakDate savedPeak = getPeak(peak.id, date);
        if (savedPeak != null) {
            Log.d("OfflineCont/SummPeaks", "Summited peak exists: " + savedPeak.toString());
            if (savedPeak.getDistance() < distance) {
                Log.d("OfflineCont/SummPeaks", "New summit is farther than saved one, skip");
                return false;
            } else {
                Log.d("OfflineCont/SummPeaks", "Update existing summit");
                savedPeak.setDate(date);
                savedPeak.setDistance(distance);
                return true;
            }
        }
        else {
            Log.d("OfflineCont/SummPeaks", "Summited peak does not exists, add");
            return this.add(newPeak);
        }
    }

    /**
     * Any date matches here, unlike the date-window lookups below.
     */
    public boolean hasPeak(int peakId) {
        for (PeakDate savedPeak : this)
            if (savedPeak.getPeakId() == peakId)
                return true;
        return false;
    }

    public PeakDate getPeak(int peakId, Calendar date) {
        int index = indexOfPeak(peakId, date);
        if (index >= 0 && index < this.size())
            return this.get(index);
        else
            return null;
    }

    public int indexOfPeak(int peakId, Calendar date) {
        // diff is in minutes. Only entries with the same peak id can win, and the closest of them
        // does.
        long dateMillis = DateUtils2.toUtcMillis(date);
        int minIndex = -1;
        double minDiff = Double.MAX_VALUE;
        for (PeakDate d : this) {
            double diff = Math.abs((DateUtils2.toUtcMillis(d.getDate()) - dateMillis) / 60000.0);
            if (d.getPeakId() == peakId && diff < minDiff) {
                minIndex = this.indexOf(d);
                minDiff = diff;
            }
        }
        // minDiff is turned back into milliseconds and compared with 25,200,000 ms, which is seven
        // hours. For example, a summit saved at 10:00 matches a query at 16:30 (23,400,000 ms) but
        // not one at 17:30 (27,000,000 ms).
        if(minIndex==-1)
            return -1;
        // Closest summit must be within 7 hours
        if(minDiff* 60000.0 < 2.52E07)
            return minIndex;
        return -1;
    }

    /**
     * Removes only the closest same-peak summit inside the window, and returns false when none
     * qualifies.
     */
    public boolean removePeak(int peakId, Calendar date) {
        int index = indexOfPeak(peakId, date);
        if (index != -1) {
            remove(index);
            return true;
        }
        return false;
    }

    public boolean removeSummit(PeakDate peakDate) {
        return removePeak(peakDate.getPeakId(), peakDate.getDate());
    }

    /**
     * Overwrites data with the full list, in its current order, using PeakDate.toJson for each
     * entry.
     */
    public boolean save(boolean isCommit) {
        JSONArray jsonArray = new JSONArray();
        for (PeakDate peak : this) {
            JSONObject parsedPeak = peak.toJson();
            jsonArray.put(parsedPeak);
        }

        SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.summitedPeaks",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("data", jsonArray.toString());

        if (isCommit)
            return editor.commit();
        else {
            editor.apply();
            return true;
        }
    }
}

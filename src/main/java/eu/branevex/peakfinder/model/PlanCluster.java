package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * The plans behind one map marker of the users' plans map: either all plans that visit one peak
 * (peakId set), or one trek plan at the start of its track (peakId 0).
 */
public class PlanCluster {
    public ArrayList<Record> records = new ArrayList<>();
    public int peakId = 0;

    public PlanCluster(Record plan) {
        records.add(plan);
    }

    public boolean isPeakCluster() {
        return peakId != 0;
    }

    /**
     * The cluster's peak as the first record that lists it holds it, or null.
     */
    public Peak getPeak() {
        for (Record record : records) {
            Peak peak = record.getPeak(peakId);
            if (peak != null) {
                return peak;
            }
        }
        return null;
    }

    /**
     * True when the first record, the one whose track is drawn, has a track.
     */
    public boolean hasTrack() {
        return records.size() > 0 && records.get(0).getTrack() != null;
    }
}

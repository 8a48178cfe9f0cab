/*
 * Smooths readings in place: each sample's filtered value becomes the mean of that sample's raw
 * values over a history of recent readings kept in this object. Mode 1 keeps the last windowSize
 * readings. Mode 2 keeps the readings whose whole-second age is at most windowSize, and ignores
 * readings that arrive too soon after the last kept one. Readings are fed to applySmoothing in
 * arrival order, getLast returns the newest kept reading, and clear empties the history.
 */
package app.model;

import java.util.ArrayList;

public class MovingAverageFilter {

    /**
     * Any value other than 1 or 2 leaves every sum at zero, so applySmoothing then sets each
     * filtered value to 0.
     */
    private int mode = 1;
    /**
     * A count of readings in mode 1 and a span in seconds in mode 2.
     */
    private int windowSize = 0;

    /**
     * Oldest reading is at index 0; mode 2 relies on timestamps rising along the list when it
     * stops at the first reading outside the window.
     */
    private final ArrayList<SensorReading> history = new ArrayList<>();


    public MovingAverageFilter(int mode, int windowSize) {
        this.mode = mode;
        this.windowSize = windowSize;
    }

    /**
     * Mode 1 with 50 readings, so each value becomes the mean of its last 50 raw values.
     */
    public static MovingAverageFilter createDefault() {
        return new MovingAverageFilter(1, 50);
    }

    public void applySmoothing(SensorReading reading) {
        // Sums start at zero with one slot per sample of the incoming reading; history readings
        // with another sample count are left out of the sums.
        float[] summary = new float[reading.getSamples().size()];
        if (mode == 1) {
            // Window holds the last windowSize readings
            history.add(reading);
            // With windowSize 3 and raw values 1, 2, 3, 4 fed in turn, the fourth call keeps 2, 3,
            // 4 and sets the filtered value to 3. A window of 0 empties the history, so every
            // value becomes 0/0, which is NaN.
            while (history.size() > windowSize) {
                history.remove(0);
            }
            int historySize = history.size();
            for (int i = 0; i < history.size(); i++) {
                SensorReading historyReading = history.get(i);
                if (historyReading.getSamples().size() == summary.length) {
                    for (int j = 0; j < summary.length; j++) {
                        summary[j] += historyReading.getSamples().get(j).getRaw();
                    }
                }
            }
            for (int i = 0; i < summary.length; i++) {
                summary[i] /= historySize;
            }
        } else if (mode == 2) {
            // Window holds the readings of the last windowSize seconds
            if (history.size() > 0) {
                // Only the newest kept reading sets the reference time, so skipped readings never
                // move it.
                SensorReading lastReading = history.get(history.size()-1);
                // The gap is windowSize / 500 seconds, so windowSize 50 gives 0.1 s and 1000
                // gives 2 s. A skipped reading keeps its filtered values.
                if (reading.getTimestamp() - lastReading.getTimestamp() < (long) ((double) windowSize / 500 * 1000000000L)) {
                    return;
                }
            }
            int historySize = 0;
            history.add(reading);
            for (int i = history.size() - 1; i >= 0; i--) {
                SensorReading historyReading = history.get(i);
                // Age is truncated to whole seconds: with windowSize 50, a reading 50.9 s old
                // gives 50 and stays, while one 51 s old is dropped along with every older one.
                if ((int) ((reading.getTimestamp() - historyReading.getTimestamp()) / 1E9) <= windowSize) {
                    if (historyReading.getSamples().size() == summary.length) {
                        for (int j = 0; j < summary.length; j++) {
                            summary[j] += historyReading.getSamples().get(j).getRaw();
                        }
                    }
                    historySize++;
                } else {
                    // Reached only when the new reading itself fails the test, which needs a
                    // negative windowSize.
                    if (i == history.size() - 1) {
                        history.clear();
                    } else {
                        // Drop the readings that fell out of the time window
                        history.subList(0, i + 1).clear();
                    }
                    break;
                }
            }
            for (int j = 0; j < summary.length; j++) {
                summary[j] /= historySize;
            }
        }

        // Only filtered values are overwritten; raw values stay as read, so later averages still
        // work from raw data.
        for (int i = 0; i < reading.getSamples().size(); i++) {
            reading.getSamples().get(i).setFiltered(summary[i]);
        }
    }

    public void clear() {
        history.clear();
    }

    /**
     * Returns the newest kept reading, or null when history is empty, as after clear.
     */
    public SensorReading getLast() {
        if (history.size() > 0) {
            return history.get(history.size()-1);
        }
        return null;
    }

    /**
     * Neither setter clears history, so readings kept under the old settings still feed the next
     * average.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }
}

/*
 * Holds one sensor event as a nanosecond timestamp plus one raw and filtered pair per event value,
 * in event order. A filter overwrites the filtered halves, and toFloatArray reads them back.
 */
package app.model;

import android.hardware.SensorEvent;

import java.util.ArrayList;

public class SensorReading {

    private long timestamp = 0;
    private final ArrayList<FilteredValue> samples = new ArrayList<>();

    /**
     * Leaves timestamp at 0 and samples empty.
     */
    public SensorReading() {
    }

    public SensorReading(SensorEvent event) {
        timestamp = event.timestamp;
        for (float value : event.values) {
            samples.add(new FilteredValue(value));
        }
    }

    public float[] toFloatArray() {
        float[] values = new float[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            values[i] = samples.get(i).getFiltered();
        }
        return values;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the live list, so changes made through it alter this reading.
     */
    public ArrayList<FilteredValue> getSamples() {
        return samples;
    }


    public static class FilteredValue {
        private float filtered = 0;
        private final float raw;

        public FilteredValue(float raw) {
            this.raw = raw;
            // Filtered starts equal to raw, so a reading no filter has touched reports its raw
            // values.
            this.filtered = raw;
        }

        public float getRaw() {
            return this.raw;
        }

        public float getFiltered() {
            return this.filtered;
        }

        public void setFiltered(float filtered) {
            this.filtered = filtered;
        }
    }
}

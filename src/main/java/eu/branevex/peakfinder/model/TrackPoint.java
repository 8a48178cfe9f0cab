/*
 * Represents one recorded track sample: position, accuracy, time and UTC offset, plus optional
 * pressure, temperature and humidity readings. PointFlags records which optional readings are
 * present. The same flags must be used to write and to read a point, because they decide both the
 * binary record size and the number of JSON array entries. Points are read from a little-endian
 * binary record with fixed-point scaling or from a positional JSON array, and written back as a
 * JSON array; readings not in the flags keep their field defaults.
 */
package eu.branevex.peakfinder.model;

import com.google.android.gms.maps.model.LatLng;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

import app.json.JsonArraySerializable;

/**
 * A point with position, time and optional sensor readings.
 */
public class TrackPoint implements JsonArraySerializable {

    /**
     * Latitude and longitude are decimal degrees as passed to LatLng; the binary form stores them
     * scaled by 10^7.
     */
    public double latitude = 0;
    public double longitude = 0;
    public float altitude = 0;
    public byte accuracy = 0;
    /**
     * Epoch milliseconds, as taken from Calendar.getTimeInMillis.
     */
    public long time = 0;

    /**
     * Offset in milliseconds; both serialised forms store it in whole minutes.
     */
    public long utcOffset = 0;

    /**
     * These defaults are kept whenever a point is read with the matching flag off.
     */
    public int pressure = Integer.MIN_VALUE;
    public float temperature = Float.MIN_VALUE;
    public float humidity = Float.MIN_VALUE;

    public TrackPoint() {
    }

    /**
     * accuracy is narrowed to a byte, so values above 127 wrap, for example 200 becomes -56.
     * utcOffset takes the zone's raw offset, which leaves out daylight saving.
     */
    public TrackPoint(double latitude, double longitude, float alt, int accuracy, Calendar calendar) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = alt;
        this.accuracy = (byte)accuracy;
        this.time = calendar.getTimeInMillis();
        this.utcOffset = calendar.getTimeZone().getRawOffset();
    }

    /**
     * Reads one record at the buffer's position and advances it by expectedSize(flags) bytes. The
     * buffer's byte order is set to little-endian and stays that way for the caller. If too few
     * bytes remain, it throws before consuming anything.
     */
    public TrackPoint(ByteBuffer bb, PointFlags flags) throws Exception {

        int expectedSize = expectedSize(flags);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        if (bb.remaining() < expectedSize) throw new Exception("Not enough input");

        // Coordinates are fixed-point with 7 decimals, so 465123456 becomes 46.5123456; altitude
        // has one decimal, so 12345 becomes 1234.5.
        latitude = (double) bb.getInt() / 10000000.0;
        longitude = (double)bb.getInt() / 10000000.0;
        altitude = (float)bb.getInt() / 10;
        accuracy = bb.get();
        time = bb.getLong();
        // The offset is stored as signed minutes, so 120 becomes 7200000 ms; even the largest
        // short times 60000 still fits in an int.
        utcOffset = bb.getShort() * 60000;
        if (flags.hasPressure) {

            // Pressure is a signed 16-bit value, read unscaled in the range -32768 to 32767.
            pressure = bb.getShort();
        }

        if (flags.hasTemperature) {

            // Temperature and humidity are stored in tenths, so 215 becomes 21.5.
            temperature = (float)((double)bb.getShort() / 10.0);
        }

        if (flags.hasHumidity) {

            humidity = (float)((double)bb.getShort() / 10.0);
        }
    }

    /**
     * Array layout is lat, lon, alt, accuracy, time, UTC offset in minutes, then the flagged
     * readings in the order pressure, temperature, humidity. Positions here are plain decimals,
     * not the scaled integers of the binary form. A missing required entry throws JSONException.
     */
    public TrackPoint(JSONArray jsonArray, PointFlags flags) throws JSONException {

        latitude = jsonArray.getDouble(0);
        longitude = jsonArray.getDouble(1);
        altitude = (float)jsonArray.getDouble(2);
        accuracy = (byte)jsonArray.getInt(3);
        time = jsonArray.getLong(4);
        // Multiplying by 60000L makes the product a long, so -300 becomes -18000000 ms.
        utcOffset = jsonArray.getInt(5) * 60000L;

        int nextIndex = 6;

        // the index only advances when the optional value was read
        if (flags.hasPressure) {

            try {
                pressure = jsonArray.getInt(nextIndex);
                nextIndex++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (flags.hasTemperature) {

            try {
                temperature = (float)jsonArray.getDouble(nextIndex);
                nextIndex++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (flags.hasHumidity) {

            try {
                // Humidity is the last entry, so the index is not advanced after it.
                humidity = (float)jsonArray.getDouble(nextIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Record size in bytes for the given flags: 23 with no optional readings and 29 with all
     * three.
     */
    public static int expectedSize(PointFlags flags) {

        // lat, lon, alt (3 x 4B) + accuracy (1B) + time (8B) + utc offset (2B)
        int expectedSize = 23;

        if (flags.hasPressure) {

            // + 2B
            expectedSize += 2;
        }

        if (flags.hasTemperature) {

            // + 2B
            expectedSize += 2;
        }

        if (flags.hasHumidity) {

            // + 2B
            expectedSize += 2;
        }

        return expectedSize;
    }

    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.getTimeZone().setRawOffset((int)utcOffset);

        return calendar;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Writes the same positional layout the JSON constructor reads, with only the flagged
     * readings. The offset is divided back to whole minutes, so 3600000 ms becomes 60, and any
     * leftover seconds are dropped by integer division.
     */
    public JSONArray toJsonArray(PointFlags flags) {

        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray.put(latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonArray.put(longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonArray.put(altitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The byte widens to an int, and JSONArray.put(int) declares no exception, so no try block
        // is needed here.
        jsonArray.put(accuracy);

        try {
            jsonArray.put(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            jsonArray.put(utcOffset / 60000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (flags.hasPressure) {
            jsonArray.put(pressure);
        }

        if (flags.hasTemperature) {
            try {
                jsonArray.put(temperature);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (flags.hasHumidity) {
            try {
                jsonArray.put(humidity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    @Override
    public JSONArray toJson() {

        // Includes every optional reading, so the array holds nine entries unless a NaN or
        // infinite value is rejected; unset readings appear as their default values.
        return toJsonArray(new PointFlags(true, true, true));
    }

    public static class PointFlags {

        boolean hasPressure = false;
        boolean hasTemperature = false;
        boolean hasHumidity = false;

        public PointFlags() {

        }

        /**
         * Reads an array of ints in the order pressure, temperature, humidity, where any value
         * above 0 means present. A shorter array leaves the remaining flags false, so [1] sets
         * only pressure.
         */
        public PointFlags(JSONArray jsonArray) {

            if (jsonArray.length() > 0) try {
                hasPressure = jsonArray.getInt(0) > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonArray.length() > 1) try {
                hasTemperature = jsonArray.getInt(1) > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonArray.length() > 2) try {
                hasHumidity = jsonArray.getInt(2) > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Bit 0 is pressure, bit 1 temperature and bit 2 humidity, so 0x05 sets pressure and
         * humidity; all other bits are ignored.
         */
        public PointFlags(byte b) {

            hasPressure = (b & 0x1) > 0;
            hasTemperature = (b & 0x2) > 0;
            hasHumidity = (b & 0x4) > 0;
        }

        public PointFlags(boolean hasPressure, boolean hasTemperature, boolean hasHumidity) {

            this.hasPressure = hasPressure;
            this.hasTemperature = hasTemperature;
            this.hasHumidity = hasHumidity;
        }

        /**
         * Reverses the array constructor, writing each flag as 1 or 0 in the same three positions.
         */
        public JSONArray toJsonArray() {

            JSONArray jsonArray = new JSONArray();

            jsonArray.put(hasPressure ? 1 : 0);
            jsonArray.put(hasTemperature ? 1 : 0);
            jsonArray.put(hasHumidity ? 1 : 0);

            return jsonArray;
        }
    }

    public String toString() {

        return "Point{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", accuracy=" + accuracy +
                ", time=" + time +
                ", utcOffset=" + utcOffset +
                ", pressure=" + pressure +
                ", temperature=" + temperature +
                ", humidity=" + humidity +
                '}';
    }
}

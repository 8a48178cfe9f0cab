/*
 * Holds an ordered list of map coordinates and converts it to and from two formats: a JSON array
 * of [lat, lon] pairs, and a compact binary record. toBytes writes the binary record as the string
 * prefix LLS, one flag byte from CoordFormat, the payload length encoded by VarInt, and then the
 * points as little-endian pairs. The ByteBuffer constructor reads the same layout back. The low
 * bit of CoordFormat chooses between 4-byte scaled ints and 8-byte doubles for each value.
 */
package eu.branevex.peakfinder.model;

import com.google.android.gms.maps.model.LatLng;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

import app.json.JsonArraySerializable;
import app.model.VarInt;

public class LatLngPath extends ArrayList<LatLng> implements JsonArraySerializable {

    public LatLngPath(ArrayList<LatLng> list) {
        super(list);
    }

    /**
     * Each element must itself be an array. Elements with fewer than two values are skipped, and
     * elements that fail to parse are logged and skipped while the loop goes on.
     */
    public LatLngPath(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONArray latLng = data.getJSONArray(i);
                if (latLng.length() >= 2) {
                    double lat = latLng.getDouble(0);
                    double lon = latLng.getDouble(1);
                    add(new LatLng(lat, lon));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (LatLng coord : this) {
            JSONArray pointArr = new JSONArray();
            try {
                pointArr.put(coord.latitude);
                pointArr.put(coord.longitude);
                json.put(pointArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public LatLngPath(ByteBuffer bb) {
        // The smallest valid input is the prefix plus the flag byte. When any check fails the
        // constructor returns with an empty path, but the bytes already read from bb stay
        // consumed.
        int minLength = "LLS".getBytes().length + 1;
        if (bb.remaining() < minLength) {
            return;
        }
        var prefixBytes = new byte["LLS".getBytes().length];
        bb.get(prefixBytes);
        if (!Objects.equals(new String(prefixBytes), "LLS")) {
            return;
        }
        CoordFormat coordFormat = new CoordFormat(bb.get());

        int length = 0;
        try {
            length = (int) VarInt.decode(bb, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (bb.remaining() < length) {
            return;
        }
        // Copying exactly length bytes into a separate buffer bounds the loop below, so any data
        // after this record in bb is left unread.
        var bytes = new byte[length];
        bb.get(bytes);
        var bytesBb = ByteBuffer.wrap(bytes);
        bytesBb.order(ByteOrder.LITTLE_ENDIAN);

        while (bytesBb.hasRemaining()) {
            double lat;
            double lon;
            if (coordFormat.intCoords) {
                // Int mode stores degrees times 1e7, so a stored 491234567 reads back as
                // 49.1234567.
                lat = (double) bytesBb.getInt() / 1e7;
                lon = (double) bytesBb.getInt() / 1e7;
            } else {
                lat = bytesBb.getDouble();
                lon = bytesBb.getDouble();
            }
            add(new LatLng(lat, lon));
        }
    }

    public int getByteLength(boolean intCoords) {
        if (intCoords) {
            // Each point has two values, 4 bytes each as ints or 8 bytes each as doubles, so 3
            // points give 24 or 48 bytes. The result covers only the payload, not the header.
            return size() * 4 * 2;
        }
        return size() * 8 * 2;
    }

    public byte[] toBytes(boolean intCoords) {

        CoordFormat coordFormat = new CoordFormat(intCoords);
        int l = getByteLength(intCoords);
        ByteOrder bo = ByteOrder.LITTLE_ENDIAN;
        byte[] vint = VarInt.encodeToBytes(l, bo);
        var bb = ByteBuffer.allocate("LLS".getBytes().length + 1 + vint.length + l).order(bo);
        bb.put("LLS".getBytes());
        bb.put(coordFormat.toByte());
        bb.put(vint);

        for (var point : this) {
            double lat = point.latitude;
            double lon = point.longitude;
            if (intCoords) {
                // The cast drops the fraction after scaling; 180 degrees becomes 1800000000, which
                // still fits in an int.
                bb.putInt((int) (lat * 1e7));
                bb.putInt((int) (lon * 1e7));
            } else {
                bb.putDouble(lat);
                bb.putDouble(lon);
            }
        }
        return bb.array();
    }

    public static class CoordFormat {
        public boolean intCoords = true;//coordinates are stored as ints by default

        public CoordFormat(boolean intCoords) {
            this.intCoords = intCoords;
        }

        public CoordFormat(byte flags) {
            // Only the last binary digit is used: flags 1 gives "1" and int mode, while flags 2
            // gives "10" and double mode.
            var flagsString = Integer.toString(flags, 2);
            intCoords = flagsString.charAt(flagsString.length() - 1) == "1".charAt(0);
        }


        public byte toByte() {
            // Produces 1 for int mode and 0 for double mode, which is what the byte constructor
            // reads.
            return (byte) Integer.parseInt("0000000" + (intCoords ? "1" : "0"), 2);
        }
    }
}

/*
 * Decodes a binary track into a list of GeoPoints and serializes it as a JSON array of point
 * arrays. The input starts with the tag "LLAS", a flags byte and a varint data length, followed by
 * the points. The flags choose one of three point layouts: delta-encoded, integer coordinates with
 * a 24-bit altitude, or doubles with a float altitude.
 */
package eu.branevex.peakfinder.model;

import com.google.android.gms.common.internal.Objects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import app.model.VarInt;

import org.json.JSONArray;

import app.json.JsonArraySerializable;

public class Track extends ArrayList<GeoPoint> implements JsonArraySerializable {

	public Track() {
		super();
	}

	public Track(ByteBuffer byteBuffer) throws Exception {
		if (byteBuffer == null) {
			throw new RuntimeException("ByteBuffer null");
		}
		// This changes the caller's buffer, and every later multi-byte read here is little-endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Five bytes are the minimum for the 4-byte tag plus the flags byte.
		if (byteBuffer.remaining() < 5) {
			throw new Exception("Not enough input");
		}
		byte[] headerBytes = new byte[4];
		byteBuffer.get(headerBytes);
		String tag = new String(headerBytes);
		if (!Objects.equal(tag, "LLAS")) {
			throw new Exception("Wrong tag: " + tag);
		}
		byte headerFlags = byteBuffer.get();
		TrackFlags trackFlags = new TrackFlags(headerFlags);
		long dataLength = 0;
		try {
			dataLength = VarInt.decode(byteBuffer, byteBuffer.order());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Failed to read data length");
		}
		// dataLength is used only for this size check; the loops below read until the buffer is
		// empty.
		if (byteBuffer.remaining() < (int) dataLength) {
			throw new Exception("Not enough input");
		}
		// Coordinates are integers in 1e-7 degrees and altitude in hundredths. For example, lat
		// 473000000 is 47.3, and a later latDelta of 100 gives 47.30001.
		if (trackFlags.deltaEncoded) { // first point in full, then 16-bit deltas
			int lat = byteBuffer.getInt();
			int lng = byteBuffer.getInt();
			// Altitude is scaled to integer hundredths so that deltas add exactly: 1234.56 becomes
			// 123456, and an altDelta of 50 gives 1235.06.
			int alt = (int) (GeoPoint.readCompressedCoordinate(byteBuffer) * 100);
			GeoPoint geoPoint = new GeoPoint(lat / 1e7, lng / 1e7, alt / 100.);
			this.add(geoPoint);
			// Each delta triple takes 6 bytes. A shorter tail makes getShort throw
			// BufferUnderflowException.
			while (byteBuffer.hasRemaining()) {
				short latDelta = byteBuffer.getShort();
				short lngDelta = byteBuffer.getShort();
				short altDelta = byteBuffer.getShort();
				lat += latDelta;
				lng += lngDelta;
				alt += altDelta;
				geoPoint = new GeoPoint(lat / 1e7, lng / 1e7, alt / 100.);
				this.add(geoPoint);
			}
		} else {
			// Each point takes 11 bytes with integer coordinates (4+4+3) and 20 bytes otherwise
			// (8+8+4).
			while (byteBuffer.hasRemaining()) {
				double lat = 0;
				double lng = 0;
				double alt = 0;
				if (trackFlags.intCoordinates) {
					lat = byteBuffer.getInt() / 1e7;
					lng = byteBuffer.getInt() / 1e7;
					alt = GeoPoint.readCompressedCoordinate(byteBuffer);
				} else {
					lat = byteBuffer.getDouble();
					lng = byteBuffer.getDouble();
					alt = byteBuffer.getFloat();
				}
				GeoPoint geoPoint = new GeoPoint(lat, lng, alt);
				this.add(geoPoint);
			}
		}
	}

	@Override
	public JSONArray toJson() {
		JSONArray ja = new JSONArray();
		for (GeoPoint geoPoint : this) {
			ja.put(geoPoint.toJson());
		}
		return ja;
	}


   public static class TrackFlags {

        public boolean intCoordinates = true; // if all coordinates are int (otherwise double)
        public boolean deltaEncoded = true;

        public TrackFlags(byte headerFlags) {
            // Bit 0 selects integer coordinates and bit 1 delta encoding. For example, 0x03 sets
            // both, and 0x02 takes the delta branch, which reads integers anyway.
            this.intCoordinates = (headerFlags & 0x01) > 0;
            this.deltaEncoded = (headerFlags & 0x02) > 0;
        }
    }
}

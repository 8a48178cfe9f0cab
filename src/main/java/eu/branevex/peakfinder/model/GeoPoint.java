/*
 * A latitude, longitude and altitude point that converts to a Maps LatLng and to and from a JSON
 * array [lat, lng, alt]. It also decodes the 3-byte compressed values that Track reads.
 */
package eu.branevex.peakfinder.model;

import com.google.android.gms.maps.model.LatLng;

import java.nio.ByteBuffer;

import app.model.VarInt;
import app.json.JsonArraySerializable;

import org.json.JSONArray;
import org.json.JSONException;

public class GeoPoint implements JsonArraySerializable {

	public double lat = 0;
	public double lng = 0;
	public double alt = 0;

	public GeoPoint() {

	}

	public GeoPoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

		public GeoPoint(double lat, double lng, double alt) {
		this.lat = lat;
		this.lng = lng;
		this.alt = alt;
	}

	public GeoPoint(GeoPoint geoPoint) {
		this.lat = geoPoint.lat;
		this.lng = geoPoint.lng;
		this.alt = geoPoint.alt;
	}

	/**
	 * An array with fewer than two elements leaves all three fields at 0, and the third element is
	 * optional. Each element is read separately.
	 */
	public GeoPoint(JSONArray a) {
		if(a.length() >= 2) {
			try {
				this.lat = a.getDouble(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				this.lng = a.getDouble(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (a.length() >= 3) {
				try {
					this.alt = a.getDouble(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// reads a 24-bit little-endian zigzag-encoded value in hundredths
	public static double readCompressedCoordinate(ByteBuffer byteBuffer) throws Exception {
		// The size check comes before any read, so on failure the buffer position is unchanged.
		if (byteBuffer.remaining() < 3) {
			throw new Exception("Not enougn input");
		}
		byte[] bytes = new byte[3]; // 24bit
		byteBuffer.get(bytes);
		// The three bytes are reversed under a zero top byte, and getInt on this fresh wrap reads
		// big-endian. So bytes 2A 01 00 become 0x00012A = 298 whatever the source buffer's order,
		// before zigZagDecode and division by 100.
		byte[] bytesLittle = new byte[4];
		bytesLittle[0] = (byte) 0;
		bytesLittle[1] = bytes[2];
		bytesLittle[2] = bytes[1];
		bytesLittle[3] = bytes[0];
		ByteBuffer byteBufferLittle = ByteBuffer.wrap(bytesLittle);
		int zigZagEncodedValue = byteBufferLittle.getInt();
		double compressedCoord = VarInt.zigZagDecode(zigZagEncodedValue) / 100.;
		return compressedCoord;
	}

	public LatLng toLatLng() {
		return new LatLng(lat, lng);
	}

	@Override
	public JSONArray toJson() {
		JSONArray ja = new JSONArray();
		try {
			ja.put(lat);
			ja.put(lng);
			ja.put(alt);
		} catch (JSONException e) {
			e.printStackTrace();
			ja = new JSONArray();
		}
		return ja;
	}

	@Override
	public String toString() {
		// Formats as "lat, lng: alt", for example "47.3, 11.4: 1200.0".
		return lat + ", " + lng + ": " + alt;
	}
}

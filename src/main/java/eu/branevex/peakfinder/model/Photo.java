/*
 * Pairs a server-relative path with a bitmap and serializes the pair as a two-element JSON array
 * [path, base64 JPEG].
 */
package eu.branevex.peakfinder.model;

import android.graphics.Bitmap;

import app.location.BitmapUtils;
import app.json.JsonArraySerializable;
import eu.branevex.peakfinder.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Photo model
 * A photo is defined by its path and its bitmap
 */

public class Photo implements JsonArraySerializable {
	public String path = "";
	public Bitmap bitmap = null;

	public Photo() {

	}

	public Photo(String path, Bitmap bitmap) {
		this.path = path;
		this.bitmap = bitmap;
	}

	/**
	 * A missing element leaves its default silently, with no stack trace: path stays empty and
	 * bitmap stays null.
	 */
	public Photo(JSONArray a) {
		try {
			path = a.getString(0);
		} catch (JSONException e) {
		}
		try {
			bitmap = BitmapUtils.decodeBase64Bitmap(a.getString(1));
		} catch (JSONException e) {
		}
	}

	/**
	 * String.split drops trailing empty strings, so a/b/c.jpg gives c.jpg and a/b/ gives b.
	 */
	public String getFileName() {
		String[] fields = path.split("/");
		String fileName = "";
		if (fields.length > 0) {
			fileName = fields[fields.length - 1];
		}
		return fileName;
	}

	public String getFullPath() {
		// No separator is inserted, so path must start in the form that baseUrl expects.
		return MainActivity.baseUrl + path;
	}

	@Override
	public JSONArray toJson() {
		JSONArray ja = new JSONArray();
		ja.put(path);
		// The bitmap is re-encoded as JPEG on every call.
		ja.put(BitmapUtils.toBase64WithFormat(bitmap, Bitmap.CompressFormat.JPEG));
		return ja;
	}

	@Override
	public String toString() {
		return path;
	}
}

// Part of the replacement for the app's own server (which cannot be had here): geometry.
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

/** Distances, bounds and path figures over [lat, lon, alt] point arrays. */
public class Geo {

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distance(JSONArray p, JSONArray q) {
        return distance(p.optDouble(0), p.optDouble(1), q.optDouble(0), q.optDouble(1));
    }

    public static boolean inBounds(double lat, double lon, double[] b) {
        return lat >= b[0] && lat <= b[1] && lon >= b[2] && lon <= b[3];
    }

    /** {lat_min, lat_max, lon_min, lon_max} from the request, as the app sends them. */
    public static double[] bounds(Call c) {
        return new double[]{c.dbl("lat_min"), c.dbl("lat_max"), c.dbl("lon_min"), c.dbl("lon_max")};
    }

    /** Walking time in seconds for one step (Tobler's hiking function). */
    public static double seconds(double metres, double climb) {
        double slope = metres > 0 ? climb / metres : 0;
        double kmh = 6 * Math.exp(-3.5 * Math.abs(slope + 0.05));
        return Math.sqrt(metres * metres + climb * climb) / (kmh / 3.6);
    }

    /** Writes length, durations, elevation figures and bounds of a point array into row. */
    public static void pathStats(JSONArray path, JSONObject row) {
        double length = 0, there = 0, back = 0, gain = 0, loss = 0;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        double[] b = {90, -90, 180, -180};
        for (int i = 0; i < path.length(); i++) {
            JSONArray p = path.optJSONArray(i);
            double lat = p.optDouble(0), lon = p.optDouble(1), alt = p.optDouble(2, 0);
            b[0] = Math.min(b[0], lat); b[1] = Math.max(b[1], lat);
            b[2] = Math.min(b[2], lon); b[3] = Math.max(b[3], lon);
            min = Math.min(min, alt);
            max = Math.max(max, alt);
            if (i > 0) {
                JSONArray q = path.optJSONArray(i - 1);
                double d = distance(q, p), climb = alt - q.optDouble(2, 0);
                length += d;
                there += seconds(d, climb);
                back += seconds(d, -climb);
                if (climb > 0) gain += climb; else loss -= climb;
            }
        }
        if (path.length() == 0) {
            min = max = 0;
            b = new double[4];
        }
        Store.put(row, "length", (int) Math.round(length));
        Store.put(row, "duration_there", (int) Math.round(there));
        Store.put(row, "duration_back", (int) Math.round(back));
        Store.put(row, "elevation_gain", (int) Math.round(gain));
        Store.put(row, "elevation_loss", (int) Math.round(loss));
        Store.put(row, "elevation_min", (int) Math.round(min));
        Store.put(row, "elevation_max", (int) Math.round(max));
        Store.put(row, "lat_min", b[0]);
        Store.put(row, "lat_max", b[1]);
        Store.put(row, "lon_min", b[2]);
        Store.put(row, "lon_max", b[3]);
    }

    /** Smallest distance from a point to any vertex of a path, in metres. */
    public static double distanceToPath(double lat, double lon, JSONArray path) {
        double best = Double.MAX_VALUE;
        for (int i = 0; path != null && i < path.length(); i++) {
            JSONArray p = path.optJSONArray(i);
            best = Math.min(best, distance(lat, lon, p.optDouble(0), p.optDouble(1)));
        }
        return best;
    }

    /** All [lat, lon, alt, acc, time, utcOffsetMin, …] points of an app track (segments, flags first). */
    public static JSONArray trackPoints(JSONArray track) {
        JSONArray points = new JSONArray();
        for (int s = 0; track != null && s < track.length(); s++) {
            JSONArray segment = track.optJSONArray(s);
            for (int i = 1; segment != null && i < segment.length(); i++)
                points.put(segment.optJSONArray(i));
        }
        return points;
    }
}

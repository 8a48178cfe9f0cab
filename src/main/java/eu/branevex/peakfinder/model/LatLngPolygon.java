/*
 * Represents a closed polygon as an ordered list of map coordinates, with the last point joined
 * back to the first. It can be built from rectangular bounds, from a list, or from a JSON array of
 * [lat, lon] pairs. Point-in-polygon and self-intersection queries turn the vertices into Geometry
 * edges, using latitude and longitude as plain planar coordinates.
 */
package eu.branevex.peakfinder.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.model.GeoBounds;
import eu.branevex.peakfinder.session.DisplayUtils.Geometry;

public class LatLngPolygon extends ArrayList<LatLng> {

    /**
     * Adds the corners in walking order, southwest, southeast, northeast and northwest, so
     * consecutive points form the sides of the rectangle rather than its diagonals.
     */
    public LatLngPolygon(LatLngBounds bounds) {
        add(new LatLng(bounds.southwest.latitude, bounds.southwest.longitude));
        add(new LatLng(bounds.southwest.latitude, bounds.northeast.longitude));
        add(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude));
        add(new LatLng(bounds.northeast.latitude, bounds.southwest.longitude));
    }

    public LatLngPolygon() {
    }

    public LatLngPolygon(ArrayList<LatLng> list) {
        addAll(list);
    }

    public LatLngPolygon(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONArray latLng = data.getJSONArray(i);
                // An entry with fewer than two numbers throws here and is logged and skipped.
                add(new LatLng(latLng.getDouble(0), latLng.getDouble(1)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public GeoBounds toPolygon() {
        return new GeoBounds(this);
    }

    /**
     * Uses ray casting: an eastward ray at the point's latitude crosses the boundary an odd number
     * of times only when the point is inside. For a square with the point in its middle, the ray
     * crosses only the east side, which is one crossing, so the result is true.
     */
    public boolean containsPoint(LatLng point) {
        if (size() < 3) return false; // Not enough points to form a polygon

        // Create a ray going to the right (east) from the point
        Geometry.Edge ray = new Geometry.Edge(
                new Geometry.Point2(point.latitude, point.longitude),
                new Geometry.Point2(point.latitude, 180.0) // Go to longitude 180 degrees (east)
        );

        ArrayList<Geometry.Point2> polyPoints = new ArrayList<>();
        for (LatLng p : this) {
            polyPoints.add(new Geometry.Point2(p.latitude, p.longitude));
        }

        ArrayList<Geometry.Edge> polyEdges = new ArrayList<>();

        for (int i = 0; i < polyPoints.size() - 1; i++) {
            polyEdges.add(new Geometry.Edge(polyPoints.get(i), polyPoints.get(i + 1)));
        }
        // Close the polygon loop
        if (polyPoints.size() > 2) {
            polyEdges.add(new Geometry.Edge(polyPoints.get(polyPoints.size() - 1), polyPoints.get(0)));
        }

        int intersectionCount = Geometry.countIntersections(ray, polyEdges);
        return intersectionCount % 2 != 0;
    }

    /**
     * Any triangle gives false, because in a triangle every pair of edges is adjacent and so no
     * pair is ever compared.
     */
    public boolean isSelfIntersecting() {
        if (size() < 3) return false; // Not enough points to form a polygon

        ArrayList<Geometry.Point2> polyPoints = new ArrayList<>();
        for (LatLng p : this) {
            polyPoints.add(new Geometry.Point2(p.latitude, p.longitude));
        }

        ArrayList<Geometry.Edge> polyEdges = new ArrayList<>();

        for (int i = 0; i < polyPoints.size() - 1; i++) {
            polyEdges.add(new Geometry.Edge(polyPoints.get(i), polyPoints.get(i + 1)));
        }
        // Close the polygon loop
        if (polyPoints.size() > 2) {
            polyEdges.add(new Geometry.Edge(polyPoints.get(polyPoints.size() - 1), polyPoints.get(0)));
        }


        for (int i = 0; i < polyEdges.size(); i++) {
            for (int j = 0; j < polyEdges.size(); j++) {
                // previous edges wrap around to the last edge
                int prevI = i - 1;
                int prevJ = j - 1;
                if (prevI < 0) prevI = polyEdges.size() - 1;
                if (prevJ < 0) prevJ = polyEdges.size() - 1;
                // Adjacent edges share a vertex and would always count as touching. With four
                // edges, edge 0 is compared only with edge 2 and edge 1 only with edge 3, and each
                // pair is checked in both orders.
                if ((i == j) || (j == prevI) || (i == prevJ)) {
                    continue; // Skip comparing with itself, previous, and next edge
                }
                if (Geometry.segmentsIntersect(polyEdges.get(i), polyEdges.get(j))) {
                    return true; // Self-intersection found
                }
            }
        }

        return false; // No self-intersection
    }

    public JSONArray toJsonArray() {
        // Writes the same [[lat, lon], ...] shape that the JSONArray constructor reads.
        JSONArray json = new JSONArray();
        for (LatLng point : this) {
            try {
                JSONArray latLng = new JSONArray();
                latLng.put(point.latitude);
                latLng.put(point.longitude);
                json.put(latLng);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}

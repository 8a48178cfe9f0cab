// Part of the replacement for the app's own server (which cannot be had here): route finding.
package replacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shortest (mode 1: metres) or fastest (mode 2: walking seconds) way along the stored trails.
 * Trail points closer than JOIN metres are one graph node, so trails that meet form junctions;
 * the start and end ("trailId:position" or "trailId:lat,lon", as Trail.TrailPoint.toString writes
 * them) are placed on their trails, and Dijkstra's algorithm finds the way between them.
 */
public class Routing {

    static final double JOIN = 15;

    static class Edge {
        final int to, trail;
        final double w;

        Edge(int to, int trail, double w) {
            this.to = to;
            this.trail = trail;
            this.w = w;
        }
    }

    private final List<double[]> nodes = new ArrayList<>();
    private final List<List<Edge>> edges = new ArrayList<>();
    private final boolean fastest;
    private final Store store;

    public Routing(Store store, int mode) {
        this.store = store;
        this.fastest = mode == 2;
        for (JSONObject t : store.trails.values()) {
            if (t.optInt("approved") != 1) continue;
            JSONArray path = t.optJSONArray("path");
            int prev = -1;
            for (int i = 0; i < path.length(); i++) {
                JSONArray p = path.optJSONArray(i);
                int n = node(p.optDouble(0), p.optDouble(1), p.optDouble(2, 0), true);
                if (prev >= 0 && prev != n) link(prev, n, t.optInt("id"));
                prev = n;
            }
        }
    }

    private int node(double lat, double lon, double alt, boolean join) {
        if (join)
            for (int i = 0; i < nodes.size(); i++)
                if (Geo.distance(lat, lon, nodes.get(i)[0], nodes.get(i)[1]) < JOIN) return i;
        nodes.add(new double[]{lat, lon, alt});
        edges.add(new ArrayList<>());
        return nodes.size() - 1;
    }

    private void link(int a, int b, int trail) {
        double[] p = nodes.get(a), q = nodes.get(b);
        double d = Geo.distance(p[0], p[1], q[0], q[1]);
        edges.get(a).add(new Edge(b, trail, fastest ? Geo.seconds(d, q[2] - p[2]) : d));
        edges.get(b).add(new Edge(a, trail, fastest ? Geo.seconds(d, p[2] - q[2]) : d));
    }

    /** Places a TrailPoint text on the graph: a trail vertex, or a new node on the nearest segment. */
    private int place(String point, JSONObject[] where) {
        String[] parts = point.split(":");
        if (parts.length != 2) throw new Call.Fail(Call.INVALID, "Invalid point: " + point);
        JSONObject t = Store.find(store.trails, (int) Store.parseNum(parts[0]), "Trail");
        JSONArray path = t.optJSONArray("path");
        int position = -1;
        double lat, lon;
        if (!parts[1].contains(",")) {
            position = (int) Store.parseNum(parts[1]);
            if (position < 0 || position >= path.length()) throw new Call.Fail(Call.INVALID, "Invalid position: " + point);
            lat = path.optJSONArray(position).optDouble(0);
            lon = path.optJSONArray(position).optDouble(1);
        } else {
            String[] ll = parts[1].split(",");
            lat = Store.parseNum(ll[0]);
            lon = Store.parseNum(ll[1]);
        }
        where[0] = Store.obj("trail_ids", t.optInt("id"), "trail_id", t.optInt("id"), "position", position, "location", Store.arr(lat, lon));
        // nearest segment of the trail, by projection in a local flat frame
        double best = Double.MAX_VALUE, bestF = 0;
        int bestI = 0;
        double k = Math.cos(Math.toRadians(lat));
        for (int i = 0; i + 1 < path.length(); i++) {
            JSONArray a = path.optJSONArray(i), b = path.optJSONArray(i + 1);
            double ax = a.optDouble(1) * k, ay = a.optDouble(0), bx = b.optDouble(1) * k, by = b.optDouble(0), px = lon * k;
            double len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
            double f = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * (bx - ax) + (lat - ay) * (by - ay)) / len));
            double d = Math.hypot(ax + f * (bx - ax) - px, ay + f * (by - ay) - lat);
            if (d < best) { best = d; bestI = i; bestF = f; }
        }
        JSONArray a = path.optJSONArray(bestI), b = path.optJSONArray(Math.min(bestI + 1, path.length() - 1));
        double plat = a.optDouble(0) + bestF * (b.optDouble(0) - a.optDouble(0));
        double plon = a.optDouble(1) + bestF * (b.optDouble(1) - a.optDouble(1));
        double palt = a.optDouble(2, 0) + bestF * (b.optDouble(2, 0) - a.optDouble(2, 0));
        int n = node(plat, plon, palt, true);
        int na = node(a.optDouble(0), a.optDouble(1), 0, true), nb = node(b.optDouble(0), b.optDouble(1), 0, true);
        if (n != na) link(n, na, t.optInt("id"));
        if (n != nb) link(n, nb, t.optInt("id"));
        return n;
    }

    /** The RouteResult the app reads: source, destination, and one trail segment per trail walked. */
    public JSONObject find(String from, String to) {
        JSONObject[] src = new JSONObject[1], dst = new JSONObject[1];
        int s = place(from, src), d = place(to, dst);
        double[] dist = new double[nodes.size()];
        int[] prev = new int[nodes.size()], via = new int[nodes.size()];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        dist[s] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[1], y[1]));
        queue.add(new double[]{s, 0});
        while (!queue.isEmpty()) {
            double[] top = queue.poll();
            int u = (int) top[0];
            if (top[1] > dist[u]) continue;
            if (u == d) break;
            for (Edge e : edges.get(u))
                if (dist[u] + e.w < dist[e.to]) {
                    dist[e.to] = dist[u] + e.w;
                    prev[e.to] = u;
                    via[e.to] = e.trail;
                    queue.add(new double[]{e.to, dist[e.to]});
                }
        }
        JSONArray segments = new JSONArray();
        if (s != d && prev[d] >= 0) {
            List<Integer> chain = new ArrayList<>();
            for (int n = d; n != -1; n = prev[n]) chain.add(0, n);
            JSONArray points = new JSONArray();
            int trail = via[chain.get(1)];
            for (int i = 0; i < chain.size(); i++) {
                int n = chain.get(i);
                if (i > 0 && via[n] != trail) {
                    segments.put(segment(trail, points));
                    points = Store.arr(points.opt(points.length() - 1));
                    trail = via[n];
                }
                double[] p = nodes.get(n);
                points.put(Store.arr(p[0], p[1], p[2]));
            }
            segments.put(segment(trail, points));
        }
        JSONObject o = Store.obj("source", src[0], "destination", dst[0], "trails", segments);
        Store.put(o, "mode", fastest ? 2 : 1);
        Store.put(o, "cost", prev[d] >= 0 ? Math.round(dist[d]) : 0);
        return o;
    }

    private JSONObject segment(int trailId, JSONArray points) {
        JSONObject t = store.trails.get(trailId), o = new JSONObject();
        Store.put(o, "id", trailId);
        Store.put(o, "name", t.optString("name"));
        Store.put(o, "color", t.optInt("color"));
        Store.put(o, "difficulty", t.optInt("difficulty"));
        Store.put(o, "approved", t.optInt("approved"));
        Store.put(o, "is_segment", 1);
        Geo.pathStats(points, o);
        Store.put(o, "path", points.toString());
        return o;
    }
}

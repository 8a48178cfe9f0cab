// Part of the replacement for the app's own server (which cannot be had here): peaks, trails, ranges, map, routing, search.
package replacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static replacement.Call.Fail;
import static replacement.Store.put;

/** The map's objects: peaks, trails and mountain ranges, looked up by id, name or area. */
public class MapActions {

    static void register(Map<String, Call.Handler> h) {
        h.put("peak.get", c -> c.views.peak(Store.find(c.store.peaks, c.integer("id"), "Peak"), c.obj("options"), c.user()));
        h.put("peak.add", MapActions::addPeak);
        h.put("peak.unapprove", c -> {
            c.requireScope("peak.unapprove");
            put(Store.find(c.store.peaks, c.integer("id"), "Peak"), "approved", 0);
            return c.integer("id");
        });
        h.put("peak.remove", MapActions::removePeak);
        h.put("peak.addPicture", c -> {
            JSONObject me = c.requireUser(), p = Store.find(c.store.peaks, c.integer("peak_id"), "Peak");
            String saved = c.store.savePicture("peaks", c.str("picture"));
            // The app reads the uploader's id from the file name (Peak.parsePictureId: <peak>_<user>_<name>).
            String path = saved.replace("/peaks/", "/peaks/" + p.optInt("id") + "_" + me.optInt("id") + "_");
            c.store.pictures.put(path, c.store.pictures.remove(saved));
            JSONArray s = p.optJSONArray("picture_suggestions") == null ? new JSONArray() : p.optJSONArray("picture_suggestions");
            s.put(Store.obj("user_id", me.optInt("id"), "path", path));
            put(p, "picture_suggestions", s);
            return path;
        });
        h.put("peak.check", MapActions::checkPeak);
        h.put("peaks.search", c -> searchPeaks(c, c.integer("limit", 20), c.obj("options")));
        h.put("peaks.getByIds", c -> {
            JSONArray out = new JSONArray();
            for (int id : Store.ints(c.arr("ids")))
                if (c.store.peaks.containsKey(id)) out.put(c.views.peak(c.store.peaks.get(id), c.obj("options"), c.user()));
            return out;
        });
        h.put("peaks.getSummitedAlongATrack", MapActions::summitedAlongTrack);
        h.put("trail.get", c -> {
            JSONObject opts = c.obj("options"), t = null;
            if (opts.optInt("by_osm_id") == 1) {
                for (JSONObject x : c.store.trails.values()) if (x.optLong("osm_id") == c.integer("id")) t = x;
                if (t == null) throw new Fail(Call.NOT_FOUND, "Trail not found");
            } else t = Store.find(c.store.trails, c.integer("id"), "Trail");
            JSONObject o = c.views.trail(t, opts), owner = c.store.users.get(t.optInt("user_id"));
            if (owner != null && opts.has("user_options")) put(o, "user", c.views.user(owner, opts.optJSONObject("user_options"), c.user()));
            return o;
        });
        h.put("trail.add", MapActions::addTrail);
        h.put("trail.check", c -> {
            JSONArray path = c.arr("path"), items = new JSONArray();
            for (JSONObject t : c.store.trails.values()) {
                int near = 0;
                for (int i = 0; i < path.length(); i++)
                    if (Geo.distanceToPath(path.optJSONArray(i).optDouble(0), path.optJSONArray(i).optDouble(1), t.optJSONArray("path")) < 30) near++;
                if (near >= 2) items.put(c.views.trail(t, null));
            }
            return Store.obj("items", items);
        });
        h.put("mountainRange.getAll", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject r : c.store.ranges.values()) out.put(c.views.range(r, c.user()));
            return out;
        });
        h.put("mountainRange.get", c -> c.views.range(Store.find(c.store.ranges, c.integer("id"), "Mountain range"), c.user()));
        h.put("mountainRange.add", MapActions::addRange);
        h.put("map.getObjectsInRegion", MapActions::objectsInRegion);
        h.put("map.getOffline", MapActions::offline);
        h.put("pathfinder.getConstants", c -> Store.obj("max_locations_distance", c.store.settings.optInt("max_locations_distance"),
                "max_locations_distance_without_summit", c.store.settings.optInt("max_locations_distance_without_summit")));
        h.put("pathfinder.findPath", MapActions::findPath);
        h.put("globalSearch", c -> Store.obj("peaks", searchPeaks(c, c.integer("limit_peaks", 12), c.obj("peak_options")),
                "users", UserActions.search(c, 0, c.integer("limit_users", 7), c.obj("user_options"))));
        h.put("getResizedPicture", c -> {
            String url = c.str("url");
            String path = url.startsWith(c.baseUrl) ? url.substring(c.baseUrl.length()) : url;
            byte[] picture = c.store.pictures.get(path);
            if (picture == null) throw new Fail(Call.NOT_FOUND, "Picture not found");
            return Images.resizedBase64(picture, c.integer("area", 10000));
        });
        h.put("weather.getForecast", c -> Forecast.forecast(c, c.dbl("latitude"), c.dbl("longitude"), Math.max(1, Math.min(10, c.integer("days", 3)))));
    }

    /** Peaks whose name or other name contains the text, the nearest (or highest) first. */
    static JSONArray searchPeaks(Call c, int limit, JSONObject opts) {
        String text = UserActions.plain(c.str("text", ""));
        boolean near = c.has("lat") && c.has("lon");
        List<Integer> include = Store.ints(c.arr("include_ids"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : c.store.peaks.values()) {
            boolean match = !text.isEmpty() && UserActions.plain(p.optString("name") + " " + p.optJSONArray("alt_names")).contains(text);
            if (include.contains(p.optInt("id")) || (match && !c.bool("exclude_search_result"))) found.add(p);
        }
        Comparator<JSONObject> order = near ? Comparator.comparingDouble(p -> Geo.distance(c.dbl("lat"), c.dbl("lon"), p.optDouble("lat"), p.optDouble("lon")))
                : Comparator.comparingDouble(p -> -p.optDouble("ele"));
        found.sort(Comparator.<JSONObject>comparingInt(p -> include.contains(p.optInt("id")) ? 0 : 1).thenComparing(order));
        JSONArray out = new JSONArray();
        int offset = c.integer("offset", 0);
        for (int i = offset; i < found.size() && i < offset + limit; i++) out.put(c.views.peak(found.get(i), opts, c.user()));
        return out;
    }

    /** peak.add: a new (unapproved) peak, or an edit, approval or picture choice by an admin. */
    static Object addPeak(Call c) {
        JSONObject me = c.requireUser(), p;
        if (c.has("id") && c.integer("id") > 0) {
            p = Store.find(c.store.peaks, c.integer("id"), "Peak");
            boolean own = p.optInt("user_id") == me.optInt("id") && p.optInt("approved") == 0;
            if (!own) c.requireScope("peak.update");
        } else {
            p = Store.obj("id", Store.nextId(c.store.peaks), "user_id", me.optInt("id"), "approved", 0, "source", "pf");
        }
        String name = c.str("name").trim();
        if (name.isEmpty() || name.length() > 35) throw new Fail(Call.INVALID, "Invalid name");
        Store.find(c.store.ranges, c.integer("range_id"), "Mountain range");
        JSONArray countries = c.arr("countries");
        if (countries.length() < 1 || countries.length() > 3) throw new Fail(Call.INVALID, "One to three countries needed");
        double ele = c.dbl("ele"), prominence = c.has("prominence") ? c.dbl("prominence") : 0;
        if (ele <= 0 || ele > 8848 || prominence < 0 || prominence > ele) throw new Fail(Call.INVALID, "Invalid elevation or prominence");
        if (c.dbl("lat") == 0 && c.dbl("lon") == 0) throw new Fail(Call.MISSING_INPUT, "Missing location");
        put(p, "name", name);
        put(p, "alt_names", c.arr("alt_names"));
        put(p, "countries", countries);
        put(p, "range_id", c.integer("range_id"));
        put(p, "lat", c.dbl("lat"));
        put(p, "lon", c.dbl("lon"));
        put(p, "ele", ele);
        put(p, "prominence", prominence);
        put(p, "from_the_top", c.bool("from_the_top") ? 1 : 0);
        put(p, "first_ascent", c.str("first_asc", ""));
        put(p, "description", c.str("descr", ""));
        if (c.has("picture")) {
            put(p, "picture_url", c.store.savePicture("peaks", c.str("picture")));
            put(p, "picture_user_id", me.optInt("id"));
        }
        JSONArray suggestions = p.optJSONArray("picture_suggestions") == null ? new JSONArray() : p.optJSONArray("picture_suggestions"), kept = new JSONArray();
        for (int i = 0; i < suggestions.length(); i++) {
            JSONObject s = suggestions.optJSONObject(i);
            if (c.integer("picture_user_id", 0) > 0 && s.optInt("user_id") == c.integer("picture_user_id")) {
                c.requireScope("peak.update");
                put(p, "picture_url", s.optString("path"));
                put(p, "picture_user_id", s.optInt("user_id"));
            } else if (!c.bool("remove_picture_suggestions")) kept.put(s);
        }
        put(p, "picture_suggestions", kept);
        if (c.bool("approve")) {
            c.requireScope("peak.approve");
            put(p, "approved", 1);
        }
        c.store.peaks.put(p.optInt("id"), p);
        return c.views.peak(p, c.obj("return_options"), me);
    }

    /** peak.remove: the peak leaves every record; records left without peaks go too. */
    static Object removePeak(Call c) {
        JSONObject me = c.requireUser(), p = Store.find(c.store.peaks, c.integer("id"), "Peak");
        if (!(p.optInt("user_id") == me.optInt("id") && p.optInt("approved") == 0)) c.requireScope("peak.remove");
        int id = p.optInt("id");
        JSONObject o = c.views.peak(p, c.obj("options"), me);
        JSONArray removed = new JSONArray(), updated = new JSONArray();
        for (JSONObject r : new ArrayList<>(c.store.records.values())) {
            if (!Store.contains(r.optJSONArray("peak_ids"), id)) continue;
            List<Integer> ids = Store.ints(r.optJSONArray("peak_ids"));
            int index = ids.indexOf(id);
            if (ids.size() == 1) {
                removed.put(RecordActions.remove(c, r, c.str("remove_reason", "")));
                continue;
            }
            JSONArray dates = r.optJSONArray("summit_dates"), keptDates = new JSONArray();
            for (int i = 0; dates != null && i < dates.length(); i++) if (i != index) keptDates.put(dates.opt(i));
            put(r, "peak_ids", Store.without(r.optJSONArray("peak_ids"), id));
            put(r, "summit_dates", keptDates);
            JSONObject u = c.views.record(r, null, me);
            put(u, "update_reason", c.str("remove_reason", ""));
            put(u, "fields_updated", Store.arr("peak_ids", "summit_dates"));
            updated.put(u);
        }
        boolean picture = c.store.pictures.remove(p.optString("picture_url")) != null;
        c.store.peaks.remove(id);
        String mailTo = "";
        JSONObject owner = c.store.users.get(p.optInt("user_id"));
        if (owner != null && owner != me && c.has("remove_reason")) {
            mailTo = owner.optString("email");
            UserActions.mail(c.store, mailTo, "Your peak was removed", c.str("remove_reason"));
        }
        // Only the main picture is deleted from the picture store; suggested pictures stay there.
        // picture_suggestion_urls_not_removed is always empty, and both error fields are always
        // empty strings.
        for (Object[] kv : new Object[][]{{"picture_removed", picture ? 1 : 0}, {"picture_suggestion_urls_not_removed", new JSONArray()},
                {"record_remove_results", removed}, {"record_update_results", updated}, {"remove_error", ""},
                {"mail_to_owner", mailTo}, {"mail_to_owner_error", ""}})
            put(o, (String) kv[0], kv[1]);
        return o;
    }

    /** Peaks within 300 m (nearby) and peaks of a like name within 30 km (similar). */
    static Object checkPeak(Call c) {
        String name = UserActions.plain(c.str("name"));
        double lat = c.dbl("lat"), lon = c.dbl("lon");
        JSONArray nearby = new JSONArray(), similar = new JSONArray();
        for (JSONObject p : c.store.peaks.values()) {
            double d = Geo.distance(lat, lon, p.optDouble("lat"), p.optDouble("lon"));
            String other = UserActions.plain(p.optString("name"));
            if (d < 300) nearby.put(c.views.peak(p, null, c.user()));
            else if (d < 30000 && !name.isEmpty() && (other.contains(name) || name.contains(other))) similar.put(c.views.peak(p, null, c.user()));
        }
        return Store.obj("nearby_peaks", nearby, "similar_peaks", similar);
    }

    /** Peaks within 150 m of a track point, each with the time of its nearest point as date_summit. */
    static Object summitedAlongTrack(Call c) {
        JSONArray points = Geo.trackPoints(c.arr("track")), out = new JSONArray();
        for (JSONObject p : c.store.peaks.values()) {
            double best = 150;
            JSONArray at = null;
            for (int i = 0; i < points.length(); i++) {
                JSONArray q = points.optJSONArray(i);
                double d = Geo.distance(p.optDouble("lat"), p.optDouble("lon"), q.optDouble(0), q.optDouble(1));
                if (d < best) { best = d; at = q; }
            }
            if (at == null) continue;
            JSONObject o = c.views.peak(p, null, c.user());
            put(o, "date_summit", Store.utcDateTime(new Date(at.optLong(4) + at.optLong(5) * 60000L)));
            out.put(o);
        }
        return out;
    }

    static Object addTrail(Call c) {
        JSONObject me = c.requireUser();
        JSONArray path = c.arr("path");
        if (path.length() < 2) throw new Fail(Call.MISSING_INPUT, "Missing path");
        JSONObject t = Store.obj("id", Store.nextId(c.store.trails), "user_id", me.optInt("id"), "name", c.str("name", ""),
                "color", c.integer("color", 0xFFAFAFAF), "difficulty", c.integer("difficulty", 0), "description", c.str("description", ""),
                "waymark", c.str("waymark", ""), "source", "pf", "path", path, "date_created", Store.now(),
                "approved", c.hasScope("trail.approve") ? 1 : 0);
        c.store.trails.put(t.optInt("id"), t);
        return c.views.trail(t, c.obj("return_options"));
    }

    static Object addRange(Call c) {
        JSONObject me = c.requireScope("manager.general");
        JSONObject r = c.has("id") ? Store.find(c.store.ranges, c.integer("id"), "Mountain range")
                : Store.obj("id", Store.nextId(c.store.ranges), "user_id", me.optInt("id"), "boundaries", c.arr("boundaries"));
        if (c.integer("parent_id", 0) != 0) Store.find(c.store.ranges, c.integer("parent_id"), "Parent range");
        for (String k : new String[]{"name", "description"}) put(r, k, c.str(k, ""));
        for (String k : new String[]{"parent_id", "length", "zoom_min", "zoom_max"}) put(r, k, c.integer(k, 0));
        put(r, "continent_ids", c.arr("continent_ids"));
        put(r, "country_iso_ids", c.arr("country_iso_ids"));
        if (r.optString("name").trim().isEmpty()) throw new Fail(Call.MISSING_INPUT, "Missing name");
        c.store.ranges.put(r.optInt("id"), r);
        return c.views.range(r, me);
    }

    /**
     * The map's objects in the bounds, as asked in "objects": peaks, trails, eagle-eye users and
     * plans (a peak or a track point in the bounds), each with the ids the app shows that are no
     * longer among them.
     */
    static Object objectsInRegion(Call c) {
        double[] b = Geo.bounds(c);
        JSONObject objects = c.obj("objects"), out = new JSONObject();
        double cLat = (b[0] + b[1]) / 2, cLon = (b[2] + b[3]) / 2;
        JSONObject q = objects.optJSONObject("peaks");
        if (q != null) {
            List<Integer> mine = new ArrayList<>();
            if (q.optInt("only_my_ascents") == 1) mine = Store.ints(c.views.summary(c.requireUser(), c.user()).optJSONArray("peak_ids"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : c.store.peaks.values())
                if (Geo.inBounds(p.optDouble("lat"), p.optDouble("lon"), b) && p.optInt("approved") == (q.optInt("unapproved_only") == 1 ? 0 : 1)
                        && p.optDouble("ele") >= q.optDouble("min_h", 0) && p.optDouble("ele") <= q.optDouble("max_h", 9000)
                        && (q.optInt("only_my_ascents") != 1 || mine.contains(p.optInt("id")))
                        && (q.optInt("with_suggestion_pictures_only") != 1 || (p.optJSONArray("picture_suggestions") != null && p.optJSONArray("picture_suggestions").length() > 0)))
                    found.add(p);
            found.sort("nearest".equals(q.optString("mode")) ? Comparator.comparingDouble(p -> Geo.distance(cLat, cLon, p.optDouble("lat"), p.optDouble("lon")))
                    : Comparator.comparingDouble(p -> -p.optDouble("ele")));
            // With their countries and picture: the peak's popup shows their flags and loads the picture.
            shownAndNew(c, found, q, "peaks", "removed_peak_ids", out, p -> c.views.peak(p, null, c.user()));
        }
        q = objects.optJSONObject("trails");
        if (q != null) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject t : c.store.trails.values()) {
                JSONObject v = c.views.trail(t, Store.obj("include_path", 0));
                if (v.optDouble("lat_max") < b[0] || v.optDouble("lat_min") > b[1] || v.optDouble("lon_max") < b[2] || v.optDouble("lon_min") > b[3]) continue;
                if (t.optInt("approved") != (q.optInt("unapprovedOnly") == 1 ? 0 : 1)) continue;
                if (q.optInt("minL") > 0 && v.optInt("length") < q.optInt("minL") || q.optInt("maxL") > 0 && v.optInt("length") > q.optInt("maxL")) continue;
                if (q.optInt("elevGMin") > 0 && v.optInt("elevation_gain") < q.optInt("elevGMin") || q.optInt("elevGMax") > 0 && v.optInt("elevation_gain") > q.optInt("elevGMax")) continue;
                found.add(t);
            }
            found.sort("longest".equals(q.optString("mode")) ? Comparator.comparingDouble(t -> -c.views.trail(t, Store.obj("include_path", 0)).optInt("length"))
                    : Comparator.comparingDouble(t -> Geo.distanceToPath(cLat, cLon, t.optJSONArray("path"))));
            shownAndNew(c, found, q, "trails", "removed_trail_ids", out, t -> c.views.trail(t, null));
        }
        q = objects.optJSONObject("eagle_eye");
        if (q != null) {
            JSONObject me = c.requireUser();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject u : c.store.users.values()) {
                JSONArray locations = u.optJSONArray("last_locations");
                if (u == me || locations == null || locations.length() == 0 || !c.views.eagleEyeVisible(u, me)) continue;
                JSONObject last = locations.optJSONObject(locations.length() - 1);
                if (Geo.inBounds(last.optDouble("lat"), last.optDouble("lon"), b)) found.add(u);
            }
            found.sort("latest".equals(q.optString("mode")) ? Comparator.comparing((JSONObject u) -> lastFix(u).optString("date")).reversed()
                    : Comparator.comparingDouble(u -> Geo.distance(cLat, cLon, lastFix(u).optDouble("lat"), lastFix(u).optDouble("lon"))));
            JSONArray users = new JSONArray(), again = new JSONArray();
            List<Integer> shown = Store.ints(q.optJSONArray("idsShown"));
            for (int i = 0; i < found.size() && i < q.optInt("limit", 50); i++) {
                users.put(c.views.user(found.get(i), Store.obj("profile_picture_area", 4900), me));
                if (shown.contains(found.get(i).optInt("id"))) again.put(found.get(i).optInt("id"));
            }
            put(out, "users", users);
            put(out, "user_ids", again);
        }
        q = objects.optJSONObject("users_plans");
        if (q != null) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject r : c.views.recordsOf(0, c.user())) {
                if (!Views.isPlan(r)) continue;
                boolean inside = false;
                for (int id : Store.ints(r.optJSONArray("peak_ids"))) {
                    JSONObject p = c.store.peaks.get(id);
                    inside |= p != null && Geo.inBounds(p.optDouble("lat"), p.optDouble("lon"), b);
                }
                JSONArray points = Geo.trackPoints(r.optJSONArray("track"));
                for (int i = 0; i < points.length() && !inside; i++)
                    inside = Geo.inBounds(points.optJSONArray(i).optDouble(0), points.optJSONArray(i).optDouble(1), b);
                if (inside) found.add(r);
            }
            found.sort(Comparator.comparing(r -> r.optString("date_begin")));
            // With the track: the map puts a trek plan's marker at its start and draws it when tapped.
            shownAndNew(c, found, q, "records", "removed_record_ids", out, r -> c.views.record(r, null, c.user()));
        }
        return out;
    }

    private static JSONObject lastFix(JSONObject u) {
        JSONArray l = u.optJSONArray("last_locations");
        return l.optJSONObject(l.length() - 1);
    }

    interface View {
        JSONObject of(JSONObject row);
    }

    /** Puts the first `limit` rows that the app does not show yet, and the shown ids no longer among them. */
    private static void shownAndNew(Call c, List<JSONObject> found, JSONObject q, String key, String removedKey, JSONObject out, View view) {
        List<Integer> shown = Store.ints(q.optJSONArray("idsShown")), kept = new ArrayList<>();
        JSONArray items = new JSONArray(), removed = new JSONArray();
        for (int i = 0; i < found.size() && i < q.optInt("limit", 25); i++) {
            int id = found.get(i).optInt("id");
            kept.add(id);
            if (!shown.contains(id)) items.put(view.of(found.get(i)));
        }
        for (int id : shown) if (!kept.contains(id)) removed.put(id);
        put(out, key, items);
        put(out, removedKey, removed);
    }

    /** The app's PeakTrip: approved peaks and trails of the area, for use without a connection. */
    static Object offline(Call c) {
        double[] b = Geo.bounds(c);
        List<JSONObject> peaks = new ArrayList<>();
        for (JSONObject p : c.store.peaks.values())
            if (p.optInt("approved") == 1 && Geo.inBounds(p.optDouble("lat"), p.optDouble("lon"), b)) peaks.add(p);
        peaks.sort(Comparator.comparingDouble(p -> -p.optDouble("ele")));
        JSONArray outPeaks = new JSONArray(), outTrails = new JSONArray();
        for (int i = 0; i < peaks.size() && i < c.integer("peaks_cnt", 1000); i++) outPeaks.put(c.views.peak(peaks.get(i), Views.simple(), c.user()));
        int points = 0, max = c.integer("trails_size_max", 20000);
        for (JSONObject t : c.store.trails.values()) {
            JSONArray path = t.optJSONArray("path");
            boolean inside = false;
            for (int i = 0; i < path.length() && !inside; i++) inside = Geo.inBounds(path.optJSONArray(i).optDouble(0), path.optJSONArray(i).optDouble(1), b);
            if (t.optInt("approved") != 1 || !inside || points + path.length() > max) continue;
            points += path.length();
            outTrails.put(c.views.trail(t, null));
        }
        return Store.obj("bounds", Store.arr(b[0], b[1], b[2], b[3]), "date", Store.now(), "peaks", outPeaks, "trails", outTrails);
    }

    /** pathfinder.findPath, with the same distance limits as the app's own PathFinder. */
    static Object findPath(Call c) {
        JSONObject me = c.requireUser();
        JSONObject result = new Routing(c.store, c.integer("mode", 1)).find(c.str("from"), c.str("to"));
        JSONArray a = result.optJSONObject("source").optJSONArray("location"), b = result.optJSONObject("destination").optJSONArray("location");
        double distance = Geo.distance(a, b);
        int max = c.store.settings.optInt("max_locations_distance"), free = c.store.settings.optInt("max_locations_distance_without_summit");
        if (distance > max) throw new Fail(Call.TOO_FAR, "Locations too far (max " + max + "m)");
        if (!Store.summitActive(me) && distance > free)
            throw new Fail(Call.TOO_FAR, "Locations too far, activate Summit Membership for farther calculations (max " + free + "m)");
        return result;
    }
}

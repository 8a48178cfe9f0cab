// Part of the replacement for the app's own server (which cannot be had here): the JSON it answers with.
package replacement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static replacement.Store.put;

/**
 * Builds the objects the app parses (UserProfile, Peak, Record, Trail, MountainRange, UserTrail,
 * RecordComment, UserSummary) from store rows, with the figures computed from the records. The
 * "options" objects are the ones the app sends (UserOptions, PictureSettings, PeakStats…).
 */
public class Views {

    private final Store s;

    public Views(Store store) {
        this.s = store;
    }

    // ---- users ----

    public JSONObject user(JSONObject u, JSONObject opts, JSONObject viewer) {
        if (opts == null) opts = new JSONObject();
        int id = u.optInt("id");
        boolean self = viewer != null && viewer.optInt("id") == id;
        boolean admin = viewer != null && Store.hasScope(viewer, "user.view");
        JSONObject o = new JSONObject();
        put(o, "id", id);
        put(o, "first_name", u.optString("first_name"));
        put(o, "last_name", u.optString("last_name"));
        put(o, "profile_pic_url", u.optString("profile_pic_url"));
        put(o, "account_privacy", u.optString("account_privacy", "public"));
        String pic = u.optString("profile_pic_url");
        int area = opts.optInt("profile_picture_area", 0);
        if (!pic.isEmpty() && area > 0 && s.pictures.containsKey(pic))
            put(o, "profile_picture", Images.resizedBase64(s.pictures.get(pic), area));
        if (!self && !admin && !s.visible(u.optString("account_privacy"), id, viewer))
            return o;
        for (String k : new String[]{"login_type", "gender", "country_iso_id", "city", "hide_age", "date_reg",
                "summit", "summit_trial", "eagle_eye", "eagle_eye_privacy", "bgr_pic_url"})
            if (u.has(k)) put(o, k, u.opt(k));
        String bgr = u.optString("bgr_pic_url");
        if (!bgr.isEmpty() && opts.optInt("background_picture_area", 0) > 0 && s.pictures.containsKey(bgr))
            put(o, "background_picture", Images.resizedBase64(s.pictures.get(bgr), opts.optInt("background_picture_area")));
        put(o, "verified", u.optInt("verified", 1));
        put(o, "country", Store.countryName(u.optString("country_iso_id")));
        if (self || admin || u.optInt("hide_age") == 0)
            for (String k : new String[]{"birth_year", "birth_month", "birth_day"})
                put(o, k, u.optInt(k));
        put(o, "friends", u.optJSONArray("friends") == null ? new JSONArray() : u.optJSONArray("friends"));
        put(o, "friend_requests", u.optJSONArray("friend_requests") == null ? new JSONArray() : u.optJSONArray("friend_requests"));
        put(o, "admin_scopes", u.optJSONArray("admin_scopes") == null ? new JSONArray() : u.optJSONArray("admin_scopes"));
        if (self || admin) {
            put(o, "email", u.optString("email"));
            put(o, "fb_id", u.optString("fb_id"));
            put(o, "sessions", s.sessionsOf(id));
        }
        if (self || admin || eagleEyeVisible(u, viewer))
            put(o, "last_locations", u.optJSONArray("last_locations") == null ? new JSONArray() : u.optJSONArray("last_locations"));
        if (opts.optInt("get_summary") == 1)
            put(o, "summary", summary(u, viewer));
        return o;
    }

    public boolean eagleEyeVisible(JSONObject u, JSONObject viewer) {
        return u.optInt("eagle_eye") == 1 && s.visible(u.optString("eagle_eye_privacy", "friends"), u.optInt("id"), viewer);
    }

    /** Records the viewer may see, of the given owner (0: anyone), newest first. */
    public List<JSONObject> recordsOf(int ownerId, JSONObject viewer) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : s.records.values())
            if ((ownerId == 0 || r.optInt("user_id") == ownerId) && (s.visible(r.optString("privacy"), r.optInt("user_id"), viewer)
                    || viewer != null && Store.hasScope(viewer, "record.view")))
                list.add(r);
        list.sort((a, b) -> b.optString("date_begin").compareTo(a.optString("date_begin")));
        return list;
    }

    public static boolean isPlan(JSONObject r) {
        return r.optString("type").endsWith("-plan");
    }

    /** The UserSummary figures, computed from the user's records, peaks, trails and friends. */
    public JSONObject summary(JSONObject u, JSONObject viewer) {
        int id = u.optInt("id");
        JSONObject o = new JSONObject();
        int ascents = 0, multi = 0, treks = 0, ascentPlans = 0, multiPlans = 0, trekPlans = 0, peakAscents = 0, total = 0;
        int[][] groups = new int[4][9];
        Set<Integer> ascended = new HashSet<>(), summited = new HashSet<>();
        JSONObject highest = null, nextPlan = null;
        String today = Store.date(new java.util.Date());
        for (JSONObject r : recordsOf(id, viewer)) {
            JSONArray ids = r.optJSONArray("peak_ids");
            int n = ids == null ? 0 : ids.length();
            switch (r.optString("type")) {
                case "ascent": ascents++; if (n > 1) multi++; break;
                case "trek": treks++; break;
                case "ascent-plan": ascentPlans++; if (n > 1) multiPlans++; break;
                case "trek-plan": trekPlans++; break;
            }
            if (isPlan(r)) {
                if (r.optString("date_begin").compareTo(today) >= 0
                        && (nextPlan == null || r.optString("date_begin").compareTo(nextPlan.optString("date_begin")) < 0))
                    nextPlan = r;
                continue;
            }
            JSONArray dates = r.optJSONArray("summit_dates");
            for (int i = 0; i < n; i++) {
                JSONObject p = s.peaks.get(ids.optInt(i));
                if (p == null) continue;
                peakAscents++;
                total += (int) p.optDouble("ele");
                if (highest == null || p.optDouble("ele") > highest.optDouble("ele")) highest = p;
                int g = Math.min(8, (int) (p.optDouble("ele") / 1000));
                boolean sum = dates != null && !dates.optString(i, "").isEmpty();
                if (ascended.add(p.optInt("id"))) groups[0][g]++;
                if (r.optInt("verified") == 1) groups[1][g]++;
                if (sum && summited.add(p.optInt("id"))) groups[2][g]++;
                if (sum && r.optInt("verified") == 1) groups[3][g]++;
            }
        }
        int peaksAdded = 0, trailsAdded = 0, userTrails = 0;
        for (JSONObject p : s.peaks.values()) if (p.optInt("user_id") == id) peaksAdded++;
        for (JSONObject t : s.trails.values()) if (t.optInt("user_id") == id) trailsAdded++;
        for (JSONObject t : s.userTrails.values()) if (t.optInt("user_id") == id) userTrails++;
        JSONArray inRequests = new JSONArray(), peakIds = new JSONArray(), peaks = new JSONArray();
        for (JSONObject other : s.users.values())
            if (Store.contains(other.optJSONArray("friend_requests"), id)) inRequests.put(other.optInt("id"));
        for (int pid : ascended) {
            peakIds.put(pid);
            peaks.put(peak(s.peaks.get(pid), simple(), viewer));
        }
        put(o, "peaksAdded", peaksAdded);
        put(o, "trails_added", trailsAdded);
        put(o, "ascents", ascents);
        put(o, "multi_ascents", multi);
        put(o, "treks", treks);
        put(o, "ascent_plans", ascentPlans);
        put(o, "multi_ascent_plans", multiPlans);
        put(o, "trek_plans", trekPlans);
        put(o, "peak_ascents", peakAscents);
        put(o, "peak_summits", summited.size());
        put(o, "trails", userTrails);
        put(o, "highest_altitude", highest == null ? 0 : (int) highest.optDouble("ele"));
        put(o, "total_altitude", total);
        if (highest != null) put(o, "highest_peak", peak(highest, simple(), viewer));
        String[] names = {"elevation_groups_ascended", "elevation_groups_ascended_verified",
                "elevation_groups_summited", "elevation_groups_summited_verified"};
        for (int k = 0; k < 4; k++) {
            JSONArray a = new JSONArray();
            for (int v : groups[k]) a.put(v);
            put(o, names[k], a);
        }
        if (nextPlan != null) put(o, "next_plan", record(nextPlan, null, viewer));
        put(o, "friends", u.optJSONArray("friends") == null ? new JSONArray() : u.optJSONArray("friends"));
        put(o, "friend_requests", u.optJSONArray("friend_requests") == null ? new JSONArray() : u.optJSONArray("friend_requests"));
        put(o, "in_friends", u.optJSONArray("friends") == null ? new JSONArray() : u.optJSONArray("friends"));
        put(o, "in_friend_requests", inRequests);
        put(o, "peak_ids", peakIds);
        put(o, "peaks", peaks);
        put(o, "eagle_eye", u.optInt("eagle_eye"));
        return o;
    }

    // ---- peaks ----

    public static JSONObject simple() {
        JSONObject o = new JSONObject();
        put(o, "simple", 1);
        return o;
    }

    public JSONObject peak(JSONObject p, JSONObject opts, JSONObject viewer) {
        if (opts == null) opts = new JSONObject();
        int id = p.optInt("id");
        JSONObject o = new JSONObject();
        put(o, "id", id);
        put(o, "approved", p.optInt("approved"));
        put(o, "name", p.optString("name"));
        put(o, "lat", p.optDouble("lat"));
        put(o, "lon", p.optDouble("lon"));
        put(o, "ele", p.optDouble("ele"));
        put(o, "prominence", p.optDouble("prominence", 0));
        int[] counts = ascents(id);
        put(o, "ascents", counts[0]);
        put(o, "summits", counts[1]);
        if (opts.optInt("simple") == 1)
            return o;
        JSONObject range = s.ranges.get(p.optInt("range_id"));
        put(o, "range_id", p.optInt("range_id"));
        put(o, "range_name", range == null ? "" : range.optString("name"));
        put(o, "top_range_id", topRange(p.optInt("range_id")));
        JSONObject continent = s.ranges.get(continent(p.optInt("range_id")));
        put(o, "continent_id", continent == null ? 0 : continent.optJSONArray("continent_ids").optInt(0));
        put(o, "from_the_top", p.optInt("from_the_top"));
        for (String k : new String[]{"first_ascent", "description", "source"})
            put(o, k, p.optString(k));
        put(o, "alt_names", p.optJSONArray("alt_names") == null ? new JSONArray() : p.optJSONArray("alt_names"));
        put(o, "countries", p.optJSONArray("countries") == null ? new JSONArray() : p.optJSONArray("countries"));
        put(o, "country_rankings", rankings(p));
        put(o, "timezone_utc_offset", (int) Math.round(p.optDouble("lon") / 15) * 60);
        put(o, "user_id", p.optInt("user_id"));
        String pic = p.optString("picture_url");
        put(o, "picture_url", pic);
        JSONObject adder = s.users.get(p.optInt("user_id")), owner = s.users.get(p.optInt("picture_user_id"));
        if (adder != null && opts.has("user_options")) put(o, "user", user(adder, opts.optJSONObject("user_options"), viewer));
        if (owner != null && !pic.isEmpty() && opts.has("picture_owner_options"))
            put(o, "picture_owner", user(owner, opts.optJSONObject("picture_owner_options"), viewer));
        if (!pic.isEmpty() && opts.optInt("picture_area", 0) > 0 && s.pictures.containsKey(pic))
            put(o, "picture", Images.resizedBase64(s.pictures.get(pic), opts.optInt("picture_area")));
        JSONArray suggestions = p.optJSONArray("picture_suggestions"), urls = new JSONArray(), photos = new JSONArray();
        for (int i = 0; suggestions != null && i < suggestions.length(); i++) {
            String path = suggestions.optJSONObject(i).optString("path");
            urls.put(path);
            if (i < opts.optInt("picture_suggestions_cnt", 0) && s.pictures.containsKey(path))
                photos.put(Store.arr(path, Images.resizedBase64(s.pictures.get(path), opts.optInt("picture_suggestions_area", 10000))));
        }
        put(o, "picture_suggestion_urls", urls);
        put(o, "picture_suggestions", photos);
        if (opts.optInt("get_summary") == 1)
            put(o, "summary", peakSummary(id));
        return o;
    }

    /** {ascents (records reaching it), summits (distinct climbers)} over non-plan records. */
    public int[] ascents(int peakId) {
        int ascents = 0;
        Set<Integer> climbers = new HashSet<>();
        for (JSONObject r : s.records.values())
            if (!isPlan(r) && Store.contains(r.optJSONArray("peak_ids"), peakId)) {
                ascents++;
                climbers.add(r.optInt("user_id"));
            }
        return new int[]{ascents, climbers.size()};
    }

    private JSONObject peakSummary(int peakId) {
        int asc = 0, ascV = 0, records = 0, treks = 0, plans = 0;
        int[] byMonth = new int[12], byMonthV = new int[12];
        Set<Integer> climbers = new HashSet<>(), climbersV = new HashSet<>();
        for (JSONObject r : s.records.values()) {
            if (!Store.contains(r.optJSONArray("peak_ids"), peakId)) continue;
            if (isPlan(r)) { plans++; continue; }
            if (r.optString("type").equals("trek")) treks++; else records++;
            boolean v = r.optInt("verified") == 1;
            int month = Integer.parseInt(r.optString("date_begin", "2000-01-01").substring(5, 7)) - 1;
            asc++; byMonth[month]++; climbers.add(r.optInt("user_id"));
            if (v) { ascV++; byMonthV[month]++; climbersV.add(r.optInt("user_id")); }
        }
        JSONObject o = new JSONObject();
        put(o, "ascents", asc);
        put(o, "summits", climbers.size());
        put(o, "ascents_verified", ascV);
        put(o, "summits_verified", climbersV.size());
        JSONArray m = new JSONArray(), mv = new JSONArray();
        for (int i = 0; i < 12; i++) { m.put(byMonth[i]); mv.put(byMonthV[i]); }
        put(o, "ascents_by_month", m);
        put(o, "ascents_by_month_verified", mv);
        put(o, "ascent_records", records);
        put(o, "trek_records", treks);
        put(o, "plans", plans);
        return o;
    }

    /** Rank of the peak by elevation among the approved peaks of each of its countries. */
    private JSONObject rankings(JSONObject p) {
        JSONObject o = new JSONObject();
        JSONArray countries = p.optJSONArray("countries");
        for (int i = 0; countries != null && i < countries.length(); i++) {
            String c = countries.optString(i);
            int rank = 1;
            for (JSONObject q : s.peaks.values())
                if (q.optInt("approved") == 1 && q.optDouble("ele") > p.optDouble("ele")
                        && q.optJSONArray("countries") != null && q.optJSONArray("countries").toString().contains("\"" + c + "\""))
                    rank++;
            put(o, c, rank);
        }
        return o;
    }

    /** The range right below the continent (0 when the range is a continent itself). */
    private int topRange(int rangeId) {
        JSONObject r = s.ranges.get(rangeId);
        while (r != null && r.optInt("parent_id") != 0) {
            JSONObject parent = s.ranges.get(r.optInt("parent_id"));
            if (parent == null || parent.optInt("parent_id") == 0) return r.optInt("id");
            r = parent;
        }
        return 0;
    }

    private int continent(int rangeId) {
        JSONObject r = s.ranges.get(rangeId);
        while (r != null && r.optInt("parent_id") != 0)
            r = s.ranges.get(r.optInt("parent_id"));
        return r == null ? 0 : r.optInt("id");
    }

    // ---- mountain ranges ----

    public List<Integer> rangeWithChildren(int rangeId) {
        List<Integer> ids = new ArrayList<>();
        ids.add(rangeId);
        for (int i = 0; i < ids.size(); i++)
            for (JSONObject r : s.ranges.values())
                if (r.optInt("parent_id") == ids.get(i)) ids.add(r.optInt("id"));
        return ids;
    }

    public JSONObject range(JSONObject r, JSONObject viewer) {
        JSONObject o = new JSONObject(), highest = null;
        int id = r.optInt("id");
        for (String k : new String[]{"id", "user_id", "zoom_min", "zoom_max", "parent_id", "length"})
            put(o, k, r.optInt(k));
        put(o, "name", r.optString("name"));
        put(o, "description", r.optString("description"));
        put(o, "continent_ids", r.optJSONArray("continent_ids") == null ? new JSONArray().put(continentNumber(id)) : r.optJSONArray("continent_ids"));
        put(o, "country_iso_ids", r.optJSONArray("country_iso_ids") == null ? new JSONArray() : r.optJSONArray("country_iso_ids"));
        double[] b = {90, -90, 180, -180};
        List<Integer> ids = rangeWithChildren(id);
        for (JSONObject p : s.peaks.values()) {
            if (!ids.contains(p.optInt("range_id"))) continue;
            if (highest == null || p.optDouble("ele") > highest.optDouble("ele")) highest = p;
            b[0] = Math.min(b[0], p.optDouble("lat") - 0.03); b[1] = Math.max(b[1], p.optDouble("lat") + 0.03);
            b[2] = Math.min(b[2], p.optDouble("lon") - 0.03); b[3] = Math.max(b[3], p.optDouble("lon") + 0.03);
        }
        if (highest == null) b = new double[4];
        put(o, "highest_peak_id", highest == null ? 0 : highest.optInt("id"));
        if (highest != null) put(o, "highest_peak", peak(highest, simple(), viewer));
        put(o, "lat_min", b[0]); put(o, "lat_max", b[1]); put(o, "lon_min", b[2]); put(o, "lon_max", b[3]);
        JSONArray boundaries = r.optJSONArray("boundaries");
        if (boundaries == null || boundaries.length() == 0)
            boundaries = Store.arr(Store.arr(b[0], b[2]), Store.arr(b[1], b[2]), Store.arr(b[1], b[3]), Store.arr(b[0], b[3]));
        put(o, "boundaries", boundaries.toString());
        JSONArray children = new JSONArray();
        for (JSONObject c : s.ranges.values())
            if (c.optInt("parent_id") == id && c.optInt("id") != id) children.put(range(c, viewer));
        put(o, "children", children);
        return o;
    }

    private int continentNumber(int rangeId) {
        JSONObject c = s.ranges.get(continent(rangeId));
        return c == null || c.optJSONArray("continent_ids") == null ? 0 : c.optJSONArray("continent_ids").optInt(0);
    }

    // ---- trails ----

    public JSONObject trail(JSONObject t, JSONObject opts) {
        if (opts == null) opts = new JSONObject();
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "user_id", "approved", "difficulty", "color", "osm_id"})
            put(o, k, t.optInt(k));
        for (String k : new String[]{"name", "description", "source", "date_created", "waymark"})
            if (t.has(k)) put(o, k, t.optString(k));
        JSONArray path = t.optJSONArray("path");
        Geo.pathStats(path, o);
        if (opts.optInt("include_path", 1) == 1)
            put(o, "path", path.toString());
        put(o, "is_segment", t.optInt("is_segment"));
        JSONArray peakIds = new JSONArray();
        for (JSONObject p : s.peaks.values())
            if (Geo.distanceToPath(p.optDouble("lat"), p.optDouble("lon"), path) < 150) peakIds.put(p.optInt("id"));
        put(o, "peak_ids", peakIds);
        if (opts.optInt("with_branches") == 1) {
            JSONArray branches = new JSONArray();
            for (JSONObject other : s.trails.values())
                if (other != t && touches(other.optJSONArray("path"), path))
                    branches.put(trail(other, null));
            put(o, "branches", branches);
        }
        return o;
    }

    private static boolean touches(JSONArray a, JSONArray b) {
        for (int i = 0; i < a.length(); i++)
            if (Geo.distanceToPath(a.optJSONArray(i).optDouble(0), a.optJSONArray(i).optDouble(1), b) < 15) return true;
        return false;
    }

    // ---- records ----

    public JSONObject record(JSONObject r, JSONObject opts, JSONObject viewer) {
        if (opts == null) opts = new JSONObject();
        int id = r.optInt("id");
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "user_id", "verified"})
            put(o, k, r.optInt(k));
        for (String k : new String[]{"type", "name", "date_begin", "date_end", "description", "date_created"})
            put(o, k, r.optString(k));
        put(o, "privacy", r.optString("privacy", "public"));
        JSONObject owner = s.users.get(r.optInt("user_id"));
        if (owner != null) put(o, "user", user(owner, opts.optJSONObject("user_options"), viewer));
        JSONArray ids = r.optJSONArray("peak_ids") == null ? new JSONArray() : r.optJSONArray("peak_ids");
        JSONArray names = new JSONArray(), eles = new JSONArray(), peaks = new JSONArray();
        double min = 0, max = 0;
        double[] b = {90, -90, 180, -180};
        for (int i = 0; i < ids.length(); i++) {
            JSONObject p = s.peaks.get(ids.optInt(i));
            if (p == null) continue;
            names.put(p.optString("name"));
            eles.put((Object) p.optDouble("ele"));
            JSONObject po = opts.optJSONObject("peak_options");
            peaks.put(peak(p, po == null ? simple() : po, viewer));
            min = min == 0 ? p.optDouble("ele") : Math.min(min, p.optDouble("ele"));
            max = Math.max(max, p.optDouble("ele"));
            b[0] = Math.min(b[0], p.optDouble("lat")); b[1] = Math.max(b[1], p.optDouble("lat"));
            b[2] = Math.min(b[2], p.optDouble("lon")); b[3] = Math.max(b[3], p.optDouble("lon"));
        }
        put(o, "peak_ids", ids);
        put(o, "summit_dates", r.optJSONArray("summit_dates") == null ? new JSONArray() : r.optJSONArray("summit_dates"));
        put(o, "peak_names", names);
        put(o, "peak_eles", eles);
        put(o, "peaks", peaks);
        put(o, "peaks_min_h", (int) min);
        put(o, "peaks_max_h", (int) max);
        JSONArray track = r.optJSONArray("track");
        if (track != null) {
            JSONArray points = Geo.trackPoints(track), stats = new JSONArray();
            for (int i = 0; i < points.length(); i++) stats.put(points.optJSONArray(i));
            JSONObject ts = new JSONObject();
            Geo.pathStats(stats, ts);
            put(o, "track_segments_cnt", track.length());
            put(o, "track_length", ts.optInt("length"));
            put(o, "track_elev_gain", ts.optInt("elevation_gain"));
            put(o, "track_elev_loss", ts.optInt("elevation_loss"));
            put(o, "track_duration", points.length() < 2 ? 0
                    : (int) ((points.optJSONArray(points.length() - 1).optLong(4) - points.optJSONArray(0).optLong(4)) / 1000));
            if (points.length() > 0)
                b = new double[]{ts.optDouble("lat_min"), ts.optDouble("lat_max"), ts.optDouble("lon_min"), ts.optDouble("lon_max")};
            if (opts.optInt("with_track", 1) == 1)
                put(o, "track", track.toString());
        }
        if (b[0] > b[1]) b = new double[4];
        put(o, "lat_min", b[0]); put(o, "lat_max", b[1]); put(o, "lon_min", b[2]); put(o, "lon_max", b[3]);
        JSONArray pics = r.optJSONArray("pictures") == null ? new JSONArray() : r.optJSONArray("pictures"), photos = new JSONArray();
        for (int i = 0; i < pics.length() && i < opts.optInt("pictures_cnt", 1); i++)
            if (s.pictures.containsKey(pics.optString(i)))
                photos.put(Store.arr(pics.optString(i), Images.resizedBase64(s.pictures.get(pics.optString(i)), opts.optInt("pictures_area", 90000))));
        put(o, "picture_urls", pics);
        put(o, "pictures", photos);
        List<JSONObject> comments = commentsOf(id);
        put(o, "comments_count", comments.size());
        JSONArray last = new JSONArray();
        for (int i = Math.max(0, comments.size() - opts.optInt("comments_cnt", 2)); i < comments.size(); i++)
            last.put(comment(comments.get(i), opts.optJSONObject("user_options"), viewer));
        put(o, "comments", last);
        JSONArray likes = r.optJSONArray("likes") == null ? new JSONArray() : r.optJSONArray("likes"), preview = new JSONArray();
        for (int i = 0; i < likes.length() && i < opts.optInt("likes_cnt", 3); i++)
            preview.put(Store.obj("user_id", likes.optInt(i)));
        put(o, "likes", likes);
        put(o, "likes_preview", preview);
        return o;
    }

    public List<JSONObject> commentsOf(int recordId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : s.comments.values())
            if (c.optInt("record_id") == recordId) list.add(c);
        list.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
        return list;
    }

    public JSONObject comment(JSONObject c, JSONObject userOptions, JSONObject viewer) {
        JSONObject o = new JSONObject();
        put(o, "id", c.optInt("id"));
        put(o, "record_id", c.optInt("record_id"));
        put(o, "user_id", c.optInt("user_id"));
        put(o, "text", c.optString("text"));
        put(o, "date", c.optString("date"));
        JSONObject u = s.users.get(c.optInt("user_id"));
        if (u != null) put(o, "user", user(u, userOptions, viewer));
        return o;
    }

    // ---- users' own trails ----

    public JSONObject userTrail(JSONObject t, JSONObject opts, JSONObject viewer) {
        if (opts == null) opts = new JSONObject();
        JSONObject o = new JSONObject();
        put(o, "id", t.optInt("id"));
        put(o, "user_id", t.optInt("user_id"));
        put(o, "name", t.optString("name"));
        put(o, "description", t.optString("description"));
        put(o, "date_created", t.optString("date_created"));
        put(o, "snapshot_url", t.optString("snapshot_url"));
        String snap = t.optString("snapshot_url");
        if (!snap.isEmpty() && opts.optInt("snapshot_area", 0) > 0 && s.pictures.containsKey(snap))
            put(o, "snapshot", Images.resizedBase64(s.pictures.get(snap), opts.optInt("snapshot_area")));
        JSONObject owner = s.users.get(t.optInt("user_id"));
        if (owner != null) put(o, "user", user(owner, opts.optJSONObject("user_options"), viewer));
        JSONArray parts = t.optJSONArray("path") == null ? new JSONArray() : t.optJSONArray("path"), all = new JSONArray(), out = new JSONArray();
        JSONArray coincident = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            JSONArray pts = part.optJSONArray("path");
            for (int k = 0; k < pts.length(); k++) all.put(pts.optJSONArray(k));
            JSONObject seg = new JSONObject();
            JSONObject src = s.trails.get(part.optInt("trail_id"));
            put(seg, "id", part.optInt("trail_id"));
            put(seg, "name", src == null ? "" : src.optString("name"));
            put(seg, "color", src == null ? 0xFFAFAFAF : src.optInt("color"));
            put(seg, "is_segment", 1);
            put(seg, "coincident_trail_ids", part.optJSONArray("coincident_trail_ids"));
            put(seg, "coincident_trails", new JSONArray()); // the list the app links this part's coincident trails into
            Geo.pathStats(pts, seg);
            put(seg, "path", pts.toString());
            out.put(seg);
            if (part.optInt("trail_id") > 0) coincident.put(part.optInt("trail_id"));
        }
        Geo.pathStats(all, o);
        if (opts.optInt("include_path", 1) == 1) put(o, "path", out);
        put(o, "coincident_trail_ids", coincident);
        if (opts.optInt("get_coincident_trails") == 1) {
            // The trails each part's coincident_trail_ids name, which the app links to its parts.
            JSONArray trails = new JSONArray();
            Set<Integer> listed = new HashSet<>();
            for (int i = 0; i < parts.length(); i++)
                for (int id : Store.ints(parts.optJSONObject(i).optJSONArray("coincident_trail_ids")))
                    if (s.trails.containsKey(id) && listed.add(id)) trails.put(trail(s.trails.get(id), Store.obj("include_path", 0)));
            put(o, "coincident_trails", trails);
        }
        return o;
    }

    public static int year(String date) {
        return date == null || date.length() < 4 ? Calendar.getInstance().get(Calendar.YEAR) : Integer.parseInt(date.substring(0, 4));
    }
}

// Part of the replacement for the app's own server (which cannot be had here): records, comments, likes, users' trails, leaderboard, notifications.
package replacement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import static replacement.Call.Fail;
import static replacement.Store.put;

/** Ascents, treks and plans with their likes and comments, the users' saved trails and the rankings. */
public class RecordActions {

    static void register(Map<String, Call.Handler> h) {
        h.put("record.get", c -> c.views.record(visibleRecord(c, c.integer("id")), c.obj("options"), c.user()));
        h.put("record.add", RecordActions::add);
        h.put("record.remove", c -> {
            JSONObject r = Store.find(c.store.records, c.integer("id"), "Record");
            if (r.optInt("user_id") != c.requireUser().optInt("id") && !c.hasScope("record.remove"))
                throw new Fail(Call.FORBIDDEN, "Permission denied: record.remove");
            return remove(c, r, c.str("remove_reason", ""));
        });
        h.put("record.addLike", c -> {
            JSONObject me = c.requireUser(), r = visibleRecord(c, c.integer("record_id"));
            boolean liked = !Store.contains(r.optJSONArray("likes"), me.optInt("id"));
            put(r, "likes", liked ? Store.with(r.optJSONArray("likes"), me.optInt("id")) : Store.without(r.optJSONArray("likes"), me.optInt("id")));
            if (liked && r.optInt("user_id") != me.optInt("id")) notify(c.store, r.optInt("user_id"), "record_like", "recordId", r.optInt("id"), "userId", me.optInt("id"));
            return liked;
        });
        h.put("record.addComment", RecordActions::addComment);
        h.put("record.removeComment", c -> {
            JSONObject me = c.requireUser(), cm = Store.find(c.store.comments, c.integer("id"), "Comment");
            JSONObject r = c.store.records.get(cm.optInt("record_id"));
            if (cm.optInt("user_id") != me.optInt("id") && (r == null || r.optInt("user_id") != me.optInt("id")) && !c.hasScope("record.edit"))
                throw new Fail(Call.FORBIDDEN, "Permission denied");
            c.store.comments.remove(cm.optInt("id"));
            return (long) cm.optInt("id");
        });
        h.put("record.comments.get", RecordActions::comments);
        h.put("records.get", c -> list(c, false));
        h.put("records.getSimple", c -> list(c, true));
        h.put("records.getPictures", RecordActions::pictures);
        h.put("usersTrails.get", c -> {
            JSONObject me = c.requireUser();
            JSONArray out = new JSONArray();
            int offset = c.integer("offset", 0), limit = c.integer("limit", 20), i = 0;
            for (JSONObject t : c.store.userTrails.values())
                if (t.optInt("user_id") == me.optInt("id") && i++ >= offset && out.length() < limit)
                    out.put(c.views.userTrail(t, c.obj("options"), me));
            return out;
        });
        h.put("usersTrail.get", c -> c.views.userTrail(ownTrail(c, c.integer("id")), c.obj("options"), c.user()));
        h.put("usersTrail.add", RecordActions::addUserTrail);
        h.put("usersTrail.remove", c -> {
            JSONObject t = ownTrail(c, c.integer("id"));
            JSONObject o = c.views.userTrail(t, c.obj("return_options"), c.user());
            c.store.userTrails.remove(t.optInt("id"));
            put(o, "snapshot_removed", c.store.pictures.remove(t.optString("snapshot_url")) != null ? 1 : 0);
            return o;
        });
        h.put("leaderboard.get", RecordActions::leaderboard);
        h.put("notification.get", RecordActions::notification);
        h.put("firebase.sendNotification", c -> {
            // Sent by the app after it added a record: the server tells the author's friends.
            for (int friend : Store.ints(c.requireUser().optJSONArray("friends"))) notify(c.store, friend, c.str("type"), "id", c.integer("id"));
            return null;
        });
    }

    static JSONObject visibleRecord(Call c, int id) {
        JSONObject r = Store.find(c.store.records, id, "Record");
        if (!c.store.visible(r.optString("privacy"), r.optInt("user_id"), c.user()) && !c.hasScope("record.view"))
            throw new Fail(Call.FORBIDDEN, "This record is not shared with you");
        return r;
    }

    /**
     * Hands a notification to the push service: kept in store.notifications and, as the real backend
     * does, written under users/{id}/notifications of the Firebase Realtime Database (whose stand-in
     * runs in this process), with the entry keys the app reads ("type" and e.g. "userId", "recordId").
     */
    static void notify(Store store, int userId, String type, Object... fields) {
        JSONObject n = Store.obj("user_id", userId, "type", type, "date", Store.now());
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            put(n, (String) fields[i], fields[i + 1]);
            entry.put((String) fields[i], fields[i + 1]);
        }
        String key;
        synchronized (store.notifications) {
            key = String.format("n%08d", store.notifications.size());
            store.notifications.add(n);
        }
        FirebaseDatabase.getInstance().getReference("users/" + userId + "/notifications").child(key).setValue(entry);
    }

    static Object add(Call c) {
        JSONObject me = c.requireUser(), r;
        if (c.has("id")) {
            r = Store.find(c.store.records, c.integer("id"), "Record");
            if (r.optInt("user_id") != me.optInt("id") && !c.hasScope("record.edit"))
                throw new Fail(Call.FORBIDDEN, "Permission denied: record.edit");
            if (c.has("track") && Views.isPlan(r)) put(r, "track", c.arr("track"));
        } else {
            String type = c.str("type");
            if (!List.of("ascent", "trek", "ascent-plan", "trek-plan").contains(type)) throw new Fail(Call.INVALID, "Invalid record type");
            JSONArray ids = c.arr("peak_ids");
            if (ids.length() == 0 && type.startsWith("ascent")) throw new Fail(Call.MISSING_INPUT, "Missing peaks");
            for (int id : Store.ints(ids)) Store.find(c.store.peaks, id, "Peak");
            if (c.str("date_begin").compareTo(c.str("date_end")) > 0) throw new Fail(Call.INVALID, "Date begin after date end");
            r = new JSONObject();
            put(r, "id", Store.nextId(c.store.records));
            put(r, "user_id", me.optInt("id"));
            put(r, "type", type);
            put(r, "verified", c.bool("verified") ? 1 : 0);
            put(r, "name", c.str("name", ""));
            put(r, "peak_ids", ids);
            put(r, "summit_dates", c.arr("summit_dates"));
            put(r, "date_begin", c.str("date_begin"));
            put(r, "date_end", c.str("date_end"));
            if (c.has("track")) put(r, "track", c.arr("track"));
            put(r, "likes", new JSONArray());
            put(r, "date_created", Store.now());
            c.store.records.put(r.optInt("id"), r);
        }
        put(r, "description", c.str("description", r.optString("description")));
        put(r, "privacy", c.str("privacy", r.optString("privacy", "public")));
        JSONArray pictures = r.optJSONArray("pictures") == null ? new JSONArray() : r.optJSONArray("pictures"), upload = c.arr("pictures");
        for (int i = 0; i < upload.length(); i++) pictures.put(c.store.savePicture("records", upload.optString(i)));
        put(r, "pictures", pictures);
        return c.views.record(r, c.obj("return_options"), me);
    }

    /** Removes a record with its comments and pictures; the answer is the app's Record.PlanRecord. */
    static JSONObject remove(Call c, JSONObject r, String reason) {
        JSONObject o = c.views.record(r, c.obj("return_options"), c.user());
        int comments = 0;
        for (JSONObject cm : new ArrayList<>(c.store.comments.values()))
            if (cm.optInt("record_id") == r.optInt("id")) { c.store.comments.remove(cm.optInt("id")); comments++; }
        for (String p : toStrings(r.optJSONArray("pictures"))) c.store.pictures.remove(p);
        c.store.records.remove(r.optInt("id"));
        String mailTo = "";
        JSONObject owner = c.store.users.get(r.optInt("user_id"));
        if (!reason.isEmpty() && owner != null && owner.optInt("id") != c.userId()) {
            mailTo = owner.optString("email");
            UserActions.mail(c.store, mailTo, "Your record was removed", reason);
        }
        for (Object[] kv : new Object[][]{{"remove_reason", reason}, {"comments_removed_count", comments}, {"comments_remove_error", ""},
                {"picture_urls_not_removed", new JSONArray()}, {"mail_to_owner", mailTo}, {"mail_to_owner_error", ""}, {"error", ""}})
            put(o, (String) kv[0], kv[1]);
        return o;
    }

    private static List<String> toStrings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
        return list;
    }

    static Object addComment(Call c) {
        JSONObject me = c.requireUser();
        String text = c.str("text").trim();
        if (text.isEmpty() || text.length() > 1000) throw new Fail(Call.INVALID, "Invalid comment length");
        JSONObject cm;
        if (c.has("id")) {
            cm = Store.find(c.store.comments, c.integer("id"), "Comment");
            if (cm.optInt("user_id") != me.optInt("id")) throw new Fail(Call.FORBIDDEN, "Not your comment");
        } else {
            JSONObject r = visibleRecord(c, c.integer("record_id"));
            cm = Store.obj("id", Store.nextId(c.store.comments), "record_id", r.optInt("id"), "user_id", me.optInt("id"), "date", Store.now());
            c.store.comments.put(cm.optInt("id"), cm);
            if (r.optInt("user_id") != me.optInt("id")) notify(c.store, r.optInt("user_id"), "record_comment", "recordId", r.optInt("id"), "commentId", cm.optInt("id"));
        }
        put(cm, "text", text);
        return c.views.comment(cm, c.obj("return_options").optJSONObject("user_options"), me);
    }

    /** Comments after (direction > 0, oldest first) or before (direction < 0, newest first) a reference comment; authors in exclude_user_ids are sent without "user". */
    static Object comments(Call c) {
        JSONObject r = visibleRecord(c, c.integer("record_id"));
        long ref = c.integer("reference_comment_id", 0);
        int direction = c.integer("direction", 1);
        boolean include = c.bool("include_reference_comment");
        List<Integer> excluded = Store.ints(c.arr("exclude_user_ids"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject cm : c.views.commentsOf(r.optInt("id"))) {
            long id = cm.optInt("id");
            boolean in = ref <= 0 || (id == ref ? include : direction >= 0 ? id > ref : id < ref);
            if (in) list.add(cm);
        }
        // before the reference, the nearest ones come first
        if (direction < 0) Collections.reverse(list);
        int offset = c.integer("offset", 0), limit = c.integer("limit", 20);
        JSONArray out = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            JSONObject o = c.views.comment(list.get(i), c.obj("options").optJSONObject("user_options"), c.user());
            if (excluded.contains(list.get(i).optInt("user_id"))) o.remove("user");
            out.put(o);
        }
        return out;
    }

    /** records.get / records.getSimple with the app's PeakSearch filter. */
    static Object list(Call c, boolean simple) {
        JSONObject f = c.obj("filter");
        int userId = f.optInt("user_id");
        JSONObject me = userId == -1 ? c.requireUser() : c.user();
        List<String> types = toStrings(f.optJSONArray("types"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : c.views.recordsOf(userId > 0 ? userId : 0, me)) {
            if (userId == -1 && !Store.isFriend(me, r.optInt("user_id"))) continue;
            if (!types.isEmpty() && !types.contains(r.optString("type"))) continue;
            if (f.optInt("peak_id") > 0 && !Store.contains(r.optJSONArray("peak_ids"), f.optInt("peak_id"))) continue;
            if (f.optInt("with_track") == 1 && r.optJSONArray("track") == null) continue;
            if (f.optInt("with_pictures") == 1 && (r.optJSONArray("pictures") == null || r.optJSONArray("pictures").length() == 0)) continue;
            if (f.optInt("verified_only") == 1 && r.optInt("verified") != 1) continue;
            // The feed's country filter sends lower-case ISO ids, and "all" for every country.
            if (!f.optString("country").isEmpty() && !f.optString("country").equalsIgnoreCase("all")
                    && !inCountry(c.store, r, f.optString("country").toUpperCase())) continue;
            found.add(r);
        }
        String column = f.optString("order_by_column_name");
        if (!column.isEmpty()) {
            boolean asc = f.optInt("order_ascending", 1) > 0;
            found.sort((a, b) -> {
                int k = a.opt(column) instanceof Number ? Double.compare(a.optDouble(column), b.optDouble(column))
                        : a.optString(column).compareTo(b.optString(column));
                return asc ? k : -k;
            });
        }
        JSONObject opts = simple ? Store.obj("with_track", 0, "likes_cnt", 0, "comments_cnt", 0, "pictures_cnt", 0) : c.obj("options");
        JSONArray out = new JSONArray();
        int offset = f.optInt("offset", 0), limit = f.optInt("limit", 10);
        for (int i = offset; i < found.size() && i < offset + limit; i++) out.put(c.views.record(found.get(i), opts, me));
        return out;
    }

    private static boolean inCountry(Store s, JSONObject r, String country) {
        for (int id : Store.ints(r.optJSONArray("peak_ids"))) {
            JSONObject p = s.peaks.get(id);
            if (p != null && p.optJSONArray("countries") != null && toStrings(p.optJSONArray("countries")).contains(country)) return true;
        }
        return false;
    }

    /** Record pictures of a user or of a peak, newest record first: {id, record_id, picture: [path, base64]}. */
    static Object pictures(Call c) {
        int userId = c.integer("user_id", 0), peakId = c.integer("peak_id", 0);
        int offset = c.integer("offset", 0), limit = c.integer("limit", 12), i = 0;
        JSONArray out = new JSONArray();
        for (JSONObject r : c.views.recordsOf(userId, c.user())) {
            if (peakId > 0 && !Store.contains(r.optJSONArray("peak_ids"), peakId)) continue;
            for (String path : toStrings(r.optJSONArray("pictures")))
                if (c.store.pictures.containsKey(path) && i++ >= offset && out.length() < limit)
                    out.put(Store.obj("id", r.optInt("id"), "record_id", r.optInt("id"),
                            "picture", Store.arr(path, Images.resizedBase64(c.store.pictures.get(path), c.integer("picture_area", 40000)))));
        }
        return out;
    }

    static JSONObject ownTrail(Call c, int id) {
        JSONObject t = Store.find(c.store.userTrails, id, "Trail");
        if (t.optInt("user_id") != c.requireUser().optInt("id") && !c.hasScope("user.view"))
            throw new Fail(Call.FORBIDDEN, "Not your trail");
        return t;
    }

    static Object addUserTrail(Call c) throws Exception {
        JSONObject me = c.requireUser();
        JSONArray parts = c.arr("path"), path = new JSONArray();
        if (parts.length() == 0) throw new Fail(Call.MISSING_INPUT, "Missing path");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            Object pts = part.opt("path"), ids = part.opt("coincident_trail_ids");
            path.put(Store.obj("trail_id", part.optInt("trail_id"),
                    "coincident_trail_ids", ids instanceof String ? new JSONArray((String) ids) : ids == null ? new JSONArray() : ids,
                    "path", pts instanceof String ? new JSONArray((String) pts) : pts));
        }
        JSONObject t = Store.obj("id", Store.nextId(c.store.userTrails), "user_id", me.optInt("id"), "name", c.str("name"),
                "description", c.str("description", ""), "path", path, "date_created", Store.now(),
                "snapshot_url", c.has("snapshot") ? c.store.savePicture("snapshots", c.str("snapshot")) : "");
        c.store.userTrails.put(t.optInt("id"), t);
        return c.views.userTrail(t, c.obj("return_options"), me);
    }

    /** Climbers ranked by their highest peak or their total elevation, from non-plan records. */
    static Object leaderboard(Call c) {
        boolean thisYear = c.bool("this_year"), verifiedOnly = c.bool("verified_only");
        boolean byTotal = c.str("mode", "highestPeak").equals("totalElevation");
        String country = c.str("country", "");
        if (country.equalsIgnoreCase("all")) country = ""; // the country spinner's "All countries" entry
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject u : c.store.users.values()) {
            if (!country.isEmpty() && !country.equalsIgnoreCase(u.optString("country_iso_id"))) continue;
            JSONObject highest = null;
            int total = 0;
            for (JSONObject r : c.store.records.values()) {
                if (r.optInt("user_id") != u.optInt("id") || Views.isPlan(r)) continue;
                if (thisYear && !r.optString("date_begin").startsWith(year)) continue;
                if (verifiedOnly && r.optInt("verified") != 1) continue;
                for (int id : Store.ints(r.optJSONArray("peak_ids"))) {
                    JSONObject p = c.store.peaks.get(id);
                    if (p == null) continue;
                    total += (int) p.optDouble("ele");
                    if (highest == null || p.optDouble("ele") > highest.optDouble("ele")) highest = p;
                }
            }
            if (highest == null) continue;
            JSONObject e = c.views.user(u, c.obj("user_options"), c.user());
            put(e, "highest_peak_id", highest.optInt("id"));
            put(e, "highest_peak", c.views.peak(highest, c.has("peak_options") ? c.obj("peak_options") : Views.simple(), c.user()));
            put(e, "total_ele", total);
            put(e, "score", byTotal ? total : (int) highest.optDouble("ele"));
            entries.add(e);
        }
        entries.sort((a, b) -> Integer.compare(b.optInt("score"), a.optInt("score")));
        JSONObject me = null;
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.get(i);
            put(e, "position", i + 1);
            put(e, "rank", i > 0 && entries.get(i - 1).optInt("score") == e.optInt("score") ? entries.get(i - 1).optInt("rank") : i + 1);
            if (e.optInt("id") == c.userId()) me = e;
        }
        if (me == null)
            me = c.user() == null ? Store.obj("id", 0, "position", 0, "rank", 0, "highest_peak_id", 0, "total_ele", 0)
                    : Store.obj("id", c.userId(), "first_name", c.user().optString("first_name"), "last_name", c.user().optString("last_name"),
                    "position", 0, "rank", 0, "highest_peak_id", 0, "total_ele", 0);
        JSONArray data = new JSONArray();
        int offset = c.integer("offset", 0), limit = c.integer("limit", 15);
        for (int i = offset; i < entries.size() && i < offset + limit; i++) data.put(entries.get(i));
        return Store.obj("me", me, "data", data);
    }

    /** The objects a push notification names, for the logged user to show it. */
    static Object notification(Call c) {
        c.requireUser();
        JSONObject o = Store.obj("key", c.str("key"), "type", c.str("type"));
        if (c.has("user_id")) put(o, "user", c.views.user(Store.find(c.store.users, c.integer("user_id"), "User"), Store.obj("profile_picture_area", 4900), c.user()));
        if (c.has("record_id")) put(o, "record", c.views.record(visibleRecord(c, c.integer("record_id")), null, c.user()));
        if (c.has("comment_id")) put(o, "comment", c.views.comment(Store.find(c.store.comments, c.integer("comment_id"), "Comment"), Store.obj("profile_picture_area", 4900), c.user()));
        return o;
    }
}

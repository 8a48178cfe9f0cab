// Part of the replacement for the app's own server (which cannot be had here): admin ("manager."), logs and purchases.
package replacement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static replacement.Call.Fail;
import static replacement.Store.put;

/**
 * The admin dashboard's figures and user administration (each action needs its admin scope),
 * the server's request log, and membership purchases. Purchases stay unpaid: the billing side is
 * a stand-in, and purchase.verify refuses every purchase unless a test's own call sets
 * Store.acceptPurchases.
 */
public class ManagerActions {

    static void register(Map<String, Call.Handler> h) {
        h.put("purchase.verify", ManagerActions::verifyPurchase);
        h.put("purchase.sendEmail", c -> {
            JSONObject me = c.requireUser(), p = Store.find(c.store.purchases, c.integer("purchaseId"), "Purchase");
            if (p.optInt("user_id") != me.optInt("id")) throw new Fail(Call.FORBIDDEN, "Not your purchase");
            UserActions.mail(c.store, me.optString("email"), "Your purchase " + p.optString("sku"),
                    c.bool("activated") ? "Summit membership active until " + me.optString("summit") : "Purchase received, not activated");
            return null;
        });
        h.put("manager.getOverview", ManagerActions::overview);
        h.put("manager.user.get", c -> {
            c.requireScope("user.view");
            JSONObject u = Store.find(c.store.users, c.integer("id"), "User"), o = c.views.user(u, c.obj("options"), c.user());
            JSONArray purchases = new JSONArray(), logs = new JSONArray();
            for (JSONObject p : c.store.purchases.values())
                if (p.optInt("user_id") == u.optInt("id"))
                    purchases.put(Store.obj("sku", p.optString("sku"), "token", p.optString("purchase_token"), "date", p.optString("date")));
            for (JSONObject l : c.store.logs.values()) if (l.optInt("user_id") == u.optInt("id")) logs.put(logEntry(c, l, c.obj("options")));
            put(o, "purchases", purchases);
            put(o, "logs", logs);
            return o;
        });
        h.put("manager.user.updateAdminScopes", c -> {
            c.requireScope("all");
            JSONObject u = Store.find(c.store.users, c.integer("user_id"), "User");
            put(u, "admin_scopes", c.arr("admin_scopes"));
            return u.optJSONArray("admin_scopes");
        });
        h.put("manager.user.removeSession", c -> {
            c.requireScope("user.edit");
            String id = c.str("session_id");
            if (!c.store.sessions.values().removeIf(s -> s.optString("id").equals(id) && s.optInt("user_id") == c.integer("user_id")))
                throw new Fail(Call.NOT_FOUND, "Session not found");
            return id;
        });
        h.put("manager.user.resendVerificationEmail", c -> {
            c.requireScope("user.send_email");
            JSONObject u = Store.find(c.store.users, c.integer("user_id"), "User");
            if (u.optInt("verified", 1) == 1) throw new Fail(Call.REFUSED, "User already verified");
            UserActions.mail(c.store, u.optString("email"), "Verify your email", "Your verification code: " + u.optString("verif_code"));
            return u.optString("email");
        });
        h.put("manager.sendEmail", c -> {
            c.requireScope("user.send_email");
            JSONObject u = Store.find(c.store.users, c.integer("user_id"), "User");
            UserActions.mail(c.store, u.optString("email"), c.str("title"), c.str("text"));
            return u.optString("email");
        });
        h.put("manager.deformMyEmails", c -> {
            JSONObject me = c.requireScope("manager.general");
            String email = me.optString("email").replaceFirst("^deformed\\.", "");
            put(me, "email", c.bool("deform") ? "deformed." + email : email);
            return Store.arr(me.optString("email"));
        });
        h.put("manager.user.resetSummitMembership", c -> {
            JSONObject me = c.requireScope("manager.general");
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            put(me, "summit", Store.date(yesterday.getTime()));
            put(me, "summit_trial", 0);
            c.summit = me.optString("summit");
            return c.summit;
        });
        h.put("manager.users.getAgeProfile", c -> {
            c.requireScope("manager.general");
            int[] bands = new int[10];
            int year = Calendar.getInstance().get(Calendar.YEAR);
            for (JSONObject u : c.store.users.values())
                if (u.optInt("birth_year") > 0) bands[Math.min(9, (year - u.optInt("birth_year")) / 10)]++;
            return Store.arr(bands);
        });
        h.put("manager.users.getCountriesProfile", c -> {
            c.requireScope("manager.general");
            JSONObject o = new JSONObject();
            for (JSONObject u : c.store.users.values())
                if (!u.optString("country_iso_id").isEmpty()) put(o, u.optString("country_iso_id"), o.optInt(u.optString("country_iso_id")) + 1);
            return o;
        });
        h.put("manager.users.get", c -> users(c, false));
        h.put("manager.users.getUnverified", c -> users(c, true));
        h.put("manager.getPurchaseLogs", c -> {
            c.requireScope("manager.earnings");
            TreeMap<String, StringBuilder> months = new TreeMap<>();
            for (JSONObject p : c.store.purchases.values()) {
                JSONObject u = c.store.users.get(p.optInt("user_id"));
                months.computeIfAbsent(p.optString("date").substring(0, 7), k -> new StringBuilder()).append(p.optString("date")).append("  ")
                        .append(p.optString("sku")).append("  ").append(p.optDouble("price")).append("  ")
                        .append(u == null ? "#" + p.optInt("user_id") : u.optString("email")).append('\n');
            }
            JSONArray out = new JSONArray();
            // The month is zero-based (0 = January), as the app hands it to Calendar.set.
            for (Map.Entry<String, StringBuilder> e : months.entrySet())
                out.put(Store.obj("year", Integer.parseInt(e.getKey().substring(0, 4)), "month", Integer.parseInt(e.getKey().substring(5, 7)) - 1,
                        "content", e.getValue().toString()));
            return out;
        });
        h.put("logs.getNamesWithDetails", c -> {
            c.requireScope("manager.general");
            TreeMap<String, JSONObject> names = new TreeMap<>();
            for (JSONObject l : c.store.logs.values()) {
                JSONObject n = names.computeIfAbsent(l.optString("name"), k -> Store.obj("name", k, "entries", 0, "errors", 0));
                put(n, "entries", n.optInt("entries") + 1);
                if (!l.optString("error").isEmpty()) put(n, "errors", n.optInt("errors") + 1);
                put(n, "date_last_entry", l.optString("date"));
            }
            return new JSONArray(names.values());
        });
        h.put("logs.get", c -> {
            c.requireScope("manager.general");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject l : c.store.logs.values()) if (l.optString("name").equals(c.str("name"))) list.add(0, l);
            JSONArray out = new JSONArray();
            for (int i = c.integer("offset", 0); i < list.size() && out.length() < c.integer("limit", 20); i++)
                out.put(logEntry(c, list.get(i), c.obj("user_options")));
            return out;
        });
        h.put("logs.removeName", c -> {
            c.requireScope("manager.general");
            int before = c.store.logs.size();
            c.store.logs.values().removeIf(l -> l.optString("name").equals(c.str("name")));
            return Store.obj("name", c.str("name"), "removed", before - c.store.logs.size());
        });
        h.put("logs.removeAll", c -> {
            c.requireScope("manager.general");
            int n = c.store.logs.size();
            c.store.logs.clear();
            return n;
        });
        h.put("log.remove", c -> {
            c.requireScope("manager.general");
            Store.find(c.store.logs, c.integer("id"), "Log entry");
            c.store.logs.remove(c.integer("id"));
            return c.integer("id");
        });
    }

    static Object verifyPurchase(Call c) throws Exception {
        JSONObject me = c.requireUser();
        if (!c.store.acceptPurchases) throw new Fail(Call.INVALID_SIGNATURE, "Invalid signature");
        JSONObject product = c.store.products.get(c.str("sku"));
        if (product == null) throw new Fail(Call.UNKNOWN_PRODUCT, "Unknown product");
        JSONObject p = null;
        for (JSONObject x : c.store.purchases.values()) if (x.optString("purchase_token").equals(c.str("purchase_token"))) p = x;
        boolean fresh = p == null;
        if (fresh) {
            Calendar end = Calendar.getInstance();
            if (Store.summitActive(me)) end.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(me.optString("summit")));
            end.add(Calendar.DATE, product.optInt("days"));
            put(me, "summit", Store.date(end.getTime()));
            p = Store.obj("id", Store.nextId(c.store.purchases), "user_id", me.optInt("id"), "sku", c.str("sku"),
                    "purchase_token", c.str("purchase_token"), "payload", c.obj("original_json").optString("developerPayload"),
                    "date", Store.now(), "price", product.optDouble("price"));
            c.store.purchases.put(p.optInt("id"), p);
        }
        c.summit = me.optString("summit");
        return Store.obj("user_id", me.optInt("id"), "summit", c.summit, "sku", p.optString("sku"), "purchase_token", p.optString("purchase_token"),
                "payload", p.optString("payload"), "purchase_id", p.optInt("id"), "activated", fresh ? 1 : 0);
    }

    static Object users(Call c, boolean unverifiedOnly) {
        c.requireScope("user.view");
        String name = UserActions.plain(c.str("name", "")), country = c.str("country_iso_id", "");
        JSONArray out = new JSONArray();
        int offset = c.integer("offset", 0), limit = c.integer("limit", 20), i = 0;
        // Newest registrations first.
        List<JSONObject> newestFirst = new ArrayList<>(c.store.users.values());
        Collections.reverse(newestFirst);
        for (JSONObject u : newestFirst) {
            if (unverifiedOnly && u.optInt("verified", 1) == 1) continue;
            if (!UserActions.plain(u.optString("first_name") + " " + u.optString("last_name") + " " + u.optString("email")).contains(name)) continue;
            if (!country.isEmpty() && !country.equalsIgnoreCase(u.optString("country_iso_id"))) continue;
            if (c.bool("has_summit_membership") && !Store.summitActive(u)) continue;
            if (c.bool("has_friends") && (u.optJSONArray("friends") == null || u.optJSONArray("friends").length() == 0)) continue;
            if (c.bool("has_eagle_eye_location") && (u.optJSONArray("last_locations") == null || u.optJSONArray("last_locations").length() == 0)) continue;
            if (c.bool("is_verified") && u.optInt("verified", 1) != 1) continue;
            if (i++ >= offset && out.length() < limit) out.put(c.views.user(u, c.obj("options"), c.user()));
        }
        return out;
    }

    /** The dashboard: counts, daily series of this and the previous month, storage, earnings, logs. */
    static Object overview(Call c) {
        c.requireScope("manager.general");
        Store s = c.store;
        String today = Store.date(new Date());
        JSONObject users = daily(s.users.values(), "date_reg", null), ascents = daily(s.records.values(), "date_created", "ascent"),
                treks = daily(s.records.values(), "date_created", "trek"), plans = daily(s.records.values(), "date_created", "-plan");
        int unverified = 0, unapprovedPeaks = 0, unapprovedTrails = 0, recordsToday = 0;
        for (JSONObject u : s.users.values()) if (u.optInt("verified", 1) == 0) unverified++;
        for (JSONObject p : s.peaks.values()) if (p.optInt("approved") == 0) unapprovedPeaks++;
        for (JSONObject t : s.trails.values()) if (t.optInt("approved") == 0) unapprovedTrails++;
        for (JSONObject r : s.records.values()) if (r.optString("date_created").startsWith(today)) recordsToday++;
        put(users, "unverified", unverified);
        long[] disk = new long[4];
        String[] folders = {"/pictures/profiles/", "/pictures/backgrounds/", "/pictures/peaks/", "/pictures/records/"};
        for (Map.Entry<String, byte[]> e : s.pictures.entrySet())
            for (int i = 0; i < 4; i++) if (e.getKey().startsWith(folders[i])) disk[i] += e.getValue().length;
        JSONObject tables = Store.obj("users", size(s.users), "peaks", size(s.peaks), "mountain_ranges", size(s.ranges), "trails", size(s.trails),
                "records", size(s.records), "comments", size(s.comments), "users_trails", size(s.userTrails), "purchases", size(s.purchases),
                "logs", size(s.logs));
        int dbTotal = 0;
        for (java.util.Iterator<String> it = tables.keys(); it.hasNext(); ) dbTotal += tables.optInt(it.next());
        List<JSONObject> logs = new ArrayList<>(s.logs.values());
        JSONArray preview = new JSONArray();
        for (int i = Math.max(0, logs.size() - 5); i < logs.size(); i++) preview.put(logEntry(c, logs.get(i), Store.obj("profile_picture_area", 4900)));
        JSONObject logJson = Store.obj("total", logs.size(), "preview", preview);
        if (!logs.isEmpty()) put(logJson, "last_entry", logs.get(logs.size() - 1));
        return Store.obj("disk", Store.obj("total", disk[0] + disk[1] + disk[2] + disk[3], "profilePictures", disk[0], "backgroundPictures", disk[1],
                        "peaks", disk[2], "records", disk[3]),
                "db", Store.obj("total", dbTotal, "tables", tables), "users", users,
                "peaks", Store.obj("total", s.peaks.size(), "unapproved", unapprovedPeaks),
                "trails", Store.obj("total", s.trails.size(), "unapproved", unapprovedTrails),
                "mountain_ranges", Store.obj("total", s.ranges.size()), "records", Store.obj("total", s.records.size(), "today", recordsToday),
                "ascents", ascents, "treks", treks, "plans", plans, "logs", logJson, "earnings", earnings(c));
    }

    private static int size(Map<Integer, JSONObject> table) {
        // Table sizes are the character count of the rows' JSON text, so the dashboard's db
        // figures and total count characters rather than stored bytes.
        return table.values().toString().length();
    }

    /** {total, today, this_month: [per day], previous_month: [per day]} of rows by a date key. */
    private static JSONObject daily(Iterable<JSONObject> rows, String dateKey, String type) {
        Calendar now = Calendar.getInstance(), prev = Calendar.getInstance();
        prev.add(Calendar.MONTH, -1);
        int[] thisMonth = new int[now.getActualMaximum(Calendar.DATE)], prevMonth = new int[prev.getActualMaximum(Calendar.DATE)];
        String thisKey = Store.date(now.getTime()).substring(0, 7), prevKey = Store.date(prev.getTime()).substring(0, 7);
        int total = 0, today = 0;
        for (JSONObject r : rows) {
            if (type != null && !(type.startsWith("-") ? r.optString("type").endsWith(type) : r.optString("type").equals(type))) continue;
            String d = r.optString(dateKey, "");
            total++;
            if (d.length() < 10) continue;
            if (d.startsWith(Store.date(now.getTime()))) today++;
            int day = Integer.parseInt(d.substring(8, 10)) - 1;
            if (d.startsWith(thisKey)) thisMonth[day]++;
            if (d.startsWith(prevKey)) prevMonth[day]++;
        }
        return Store.obj("total", total, "today", today, "this_month", Store.arr(thisMonth), "previous_month", Store.arr(prevMonth));
    }

    /** Sums of purchase prices; zero without the manager.earnings scope. */
    private static JSONObject earnings(Call c) {
        boolean allowed = c.hasScope("manager.earnings");
        Calendar now = Calendar.getInstance(), prev = Calendar.getInstance();
        prev.add(Calendar.MONTH, -1);
        String y = String.valueOf(now.get(Calendar.YEAR)), py = String.valueOf(now.get(Calendar.YEAR) - 1);
        String m = Store.date(now.getTime()).substring(0, 7), pm = Store.date(prev.getTime()).substring(0, 7), d = Store.date(now.getTime());
        double[] sums = new double[5];
        TreeMap<String, Double> perDay = new TreeMap<>();
        for (JSONObject p : allowed ? c.store.purchases.values() : List.<JSONObject>of()) {
            String date = p.optString("date");
            double price = p.optDouble("price", 0);
            if (date.startsWith(py)) sums[0] += price;
            if (date.startsWith(y)) sums[1] += price;
            if (date.startsWith(pm)) sums[2] += price;
            if (date.startsWith(m)) sums[3] += price;
            if (date.startsWith(d)) sums[4] += price;
            if (date.startsWith(y) || date.startsWith(pm)) perDay.merge(date.substring(0, 10), price, Double::sum);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Double> e : perDay.entrySet()) data.put(Store.arr(e.getKey(), e.getValue()));
        return Store.obj("previous_year", Store.obj("total", sums[0]), "this_year", Store.obj("total", sums[1]),
                "previous_month", Store.obj("total", sums[2]), "this_month", Store.obj("total", sums[3]), "today", sums[4], "data", data);
    }

    /** A log entry with its user, whom the log rows show. */
    static JSONObject logEntry(Call c, JSONObject l, JSONObject userOptions) {
        JSONObject o = new JSONObject();
        for (java.util.Iterator<String> it = l.keys(); it.hasNext(); ) {
            String k = it.next();
            put(o, k, l.opt(k));
        }
        JSONObject u = c.store.users.get(l.optInt("user_id"));
        if (u != null) put(o, "user", c.views.user(u, userOptions, c.user()));
        return o;
    }

    /** Requests that change data, or fail, go to the log under their action name. */
    static void log(Call c, String error) {
        String last = c.action.substring(c.action.lastIndexOf('.') + 1);
        boolean read = last.startsWith("get") || last.equals("search") || last.equals("check") || c.action.startsWith("weather.")
                || c.action.equals("globalSearch");
        if (read && error.isEmpty()) return;
        JSONArray post = new JSONArray();
        for (Map.Entry<String, String> e : c.params.entrySet()) {
            String v = e.getKey().contains("password") || e.getKey().contains("token") ? "***"
                    : e.getValue().length() > 200 ? e.getValue().substring(0, 200) + "…" : e.getValue();
            post.put(Store.obj("key", e.getKey(), "value", v));
        }
        int id = Store.nextId(c.store.logs);
        c.store.logs.put(id, Store.obj("id", id, "name", c.action, "user_id", c.userId(), "ip", "127.0.0.1",
                "device_fingerprint", c.str("device_fingerprint", ""), "post", post, "logs", new JSONArray(), "objects", new JSONArray(),
                "error", error, "date", Store.utcDateTime(new Date())));
    }
}

// Part of the replacement for the app's own server (which cannot be had here): "user." and "users." actions.
package replacement;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;

import static replacement.Call.Fail;
import static replacement.Store.put;

/** Accounts, sessions, profile, membership, eagle eye and friendship. */
public class UserActions {

    static void register(Map<String, Call.Handler> h) {
        h.put("user.register", UserActions::register);
        h.put("user.login", UserActions::login);
        h.put("user.logout", c -> { c.store.sessions.remove(c.str("app_auth_token", "")); return null; });
        h.put("user.update", UserActions::update);
        h.put("user.get", c -> c.views.user(Store.find(c.store.users, c.integer("id"), "User"), c.obj("options"), c.user()));
        h.put("user.getId", c -> c.userId());
        h.put("user.getEagleEye", c -> c.requireUser().optInt("eagle_eye") == 1);
        h.put("user.setEagleEye", c -> { put(c.requireUser(), "eagle_eye", c.bool("enabled") ? 1 : 0); return c.bool("enabled"); });
        h.put("user.clearEagleEyeHistory", c -> { put(c.requireUser(), "last_locations", new JSONArray()); return null; });
        h.put("user.addLastLocation", UserActions::addLastLocation);
        h.put("user.getSummit", UserActions::getSummit);
        h.put("user.getSummitTrial", c -> c.requireUser().optInt("summit_trial"));
        h.put("user.activateSummitTrial", UserActions::activateSummitTrial);
        h.put("user.getSummary", c -> c.views.summary(Store.find(c.store.users, c.integer("user_id", c.userId()), "User"), c.user()));
        h.put("user.getStats", UserActions::stats);
        h.put("user.changePassword", UserActions::changePassword);
        h.put("user.sendPasswordResetEmail", UserActions::sendPasswordReset);
        h.put("user.sendDeleteAccountEmail", c -> {
            JSONObject u = c.requireUser();
            mail(c.store, u.optString("email"), "Delete your account", "Confirm the removal of account " + u.optInt("id") + " with code "
                    + Store.sha256("delete:" + u.optInt("id") + u.optString("password_sha256")).substring(0, 8));
            return null;
        });
        h.put("user.deleteAccount", UserActions::deleteAccount);
        h.put("user.sendFriendRequest", UserActions::sendFriendRequest);
        h.put("user.cancelFriendRequest", c -> {
            JSONObject me = c.requireUser(), other = Store.find(c.store.users, c.integer("user_id"), "User");
            put(other, "friend_requests", Store.without(other.optJSONArray("friend_requests"), me.optInt("id")));
            return other.optInt("id");
        });
        h.put("user.acceptFriendRequest", UserActions::acceptFriendRequest);
        h.put("user.removeFriend", c -> {
            JSONObject me = c.requireUser(), other = Store.find(c.store.users, c.integer("user_id"), "User");
            unfriend(me, other);
            return other.optInt("id");
        });
        h.put("users.search", c -> search(c, c.integer("offset", 0), c.integer("limit", 20), c.obj("options")));
        h.put("users.getByIds", c -> {
            JSONArray out = new JSONArray();
            List<Integer> ids = Store.ints(c.arr("ids"));
            int offset = c.integer("offset", 0), limit = c.integer("limit", ids.size());
            for (int i = offset; i < ids.size() && i < offset + limit; i++)
                if (c.store.users.containsKey(ids.get(i)))
                    out.put(c.views.user(c.store.users.get(ids.get(i)), c.obj("options"), c.user()));
            return out;
        });
    }

    /** The logged user as login and register hand it back: with the new token and the password typed. */
    private static JSONObject session(Call c, JSONObject u, String password) {
        JSONObject opts = Store.obj("get_summary", 1, "profile_picture_area", 4900);
        String token = c.store.openSession(u, c);
        JSONObject o = c.views.user(u, opts, u);
        put(o, "auth_token", token);
        if (password != null) {
            put(o, "password", password);
            // As the real backend does, the account is mirrored into Firebase Auth (its stand-in runs
            // in this process), where the app signs in with the same email and password.
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(u.optString("email"), password);
        }
        return o;
    }

    static Object login(Call c) {
        JSONObject u = null;
        if (c.has("fb_user_id")) {
            for (JSONObject x : c.store.users.values())
                if (x.optString("fb_id").equals(c.str("fb_user_id"))) u = x;
            if (u == null || !u.optString("fb_token_sha256").equals(Store.sha256(c.str("fb_access_token"))))
                throw new Fail(Call.WRONG_LOGIN, "Facebook login failed");
            return session(c, u, null);
        }
        u = c.store.userByEmail(c.str("email"));
        if (u == null || !u.optString("password_sha256").equals(Store.sha256(c.str("password"))))
            throw new Fail(Call.WRONG_LOGIN, "Wrong email or password");
        return session(c, u, c.str("password"));
    }

    static Object register(Call c) {
        boolean fb = c.str("login_type", "EMAIL").equals("FB");
        String email = c.str("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(Call.INVALID, "Invalid email");
        if (c.store.userByEmail(email) != null) throw new Fail(Call.EXISTS, "Email already registered");
        if (!fb && c.str("password").length() < 6) throw new Fail(Call.INVALID, "Password too short");
        JSONObject u = new JSONObject();
        int id = Store.nextId(c.store.users);
        put(u, "id", id);
        put(u, "login_type", fb ? "FB" : "EMAIL");
        put(u, "email", email);
        if (fb) {
            for (JSONObject x : c.store.users.values())
                if (x.optString("fb_id").equals(c.str("fb_user_id"))) throw new Fail(Call.EXISTS, "Facebook account already registered");
            put(u, "fb_id", c.str("fb_user_id"));
            put(u, "fb_token_sha256", Store.sha256(c.str("fb_access_token")));
        }
        if (c.has("password")) put(u, "password_sha256", Store.sha256(c.str("password")));
        put(u, "verified", fb ? 1 : 0);
        put(u, "verif_code", Store.sha256(email + System.nanoTime()).substring(0, 8));
        put(u, "date_reg", Store.now());
        put(u, "account_privacy", "public");
        put(u, "eagle_eye_privacy", "friends");
        profile(c, u);
        c.store.users.put(id, u);
        if (!fb) mail(c.store, email, "Verify your email", "Your verification code: " + u.optString("verif_code"));
        return session(c, u, c.str("password", null));
    }

    /** The profile fields of register and user.update. */
    private static void profile(Call c, JSONObject u) {
        if (c.str("first_name", "").trim().isEmpty() || c.str("last_name", "").trim().isEmpty())
            throw new Fail(Call.MISSING_INPUT, "Missing name");
        for (String k : new String[]{"gender", "first_name", "last_name", "country_iso_id", "city", "account_privacy", "eagle_eye_privacy"})
            if (c.has(k)) put(u, k, c.str(k).trim());
        for (String k : new String[]{"birth_year", "birth_month", "birth_day"})
            if (c.has(k)) put(u, k, c.integer(k));
        if (c.has("hide_age")) put(u, "hide_age", c.bool("hide_age") ? 1 : 0);
        if (c.has("profile_picture")) put(u, "profile_pic_url", c.store.savePicture("profiles", c.str("profile_picture")));
        if (c.has("background_picture")) put(u, "bgr_pic_url", c.store.savePicture("backgrounds", c.str("background_picture")));
    }

    static Object update(Call c) {
        JSONObject u = c.requireUser();
        profile(c, u);
        return c.views.user(u, c.obj("return_options"), u);
    }

    static Object addLastLocation(Call c) {
        JSONObject u = c.requireUser();
        JSONObject fix = Store.obj("lat", c.dbl("lat"), "lon", c.dbl("lon"), "alt", c.dbl("alt"),
                "accuracy", c.dbl("accuracy"), "date", c.str("date", Store.now()));
        JSONArray list = u.optJSONArray("last_locations") == null ? new JSONArray() : u.optJSONArray("last_locations");
        list.put(fix);
        JSONArray kept = new JSONArray();
        for (int i = Math.max(0, list.length() - 10); i < list.length(); i++) kept.put(list.opt(i));
        put(u, "last_locations", kept);
        return fix;
    }

    static Object getSummit(Call c) {
        // Never a member: the epoch day, which the app sees as long expired.
        c.summit = c.requireUser().optString("summit", "").isEmpty() ? "1970-01-01" : c.user().optString("summit");
        return c.summit;
    }

    /** Once a calendar year: membership until today + trial_days (never shortened). */
    static Object activateSummitTrial(Call c) {
        JSONObject u = c.requireUser();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (u.optInt("summit_trial") >= year) throw new Fail(Call.REFUSED, "Summit trial already activated this year");
        if (!c.store.grantTrials) throw new Fail(Call.REFUSED, "Summit trial unavailable");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, c.store.settings.optInt("trial_days", 7));
        String expiry = Store.date(end.getTime());
        if (u.optString("summit", "").compareTo(expiry) < 0) put(u, "summit", expiry);
        put(u, "summit_trial", year);
        c.summit = u.optString("summit");
        return year;
    }

    /** One object per year with non-plan records: highest peak, peaks per 1000 m band (as Views.summary counts them), records per country. */
    static Object stats(Call c) {
        JSONObject u = Store.find(c.store.users, c.integer("user_id", c.userId()), "User");
        TreeMap<Integer, JSONObject> years = new TreeMap<>();
        Map<Integer, int[][]> groups = new HashMap<>();
        Map<Integer, Set<Integer>> seen = new HashMap<>(), summited = new HashMap<>();
        for (JSONObject r : c.views.recordsOf(u.optInt("id"), c.user())) {
            if (Views.isPlan(r)) continue;
            int year = Views.year(r.optString("date_begin"));
            JSONObject y = years.computeIfAbsent(year, k -> Store.obj("year", k, "ascents", 0, "treks", 0, "total_elevation", 0,
                    "peaks", new JSONArray(), "country_counts", new JSONObject(), "highest_peak_id", 0));
            int[][] g = groups.computeIfAbsent(year, k -> new int[4][9]);
            put(y, r.optString("type").equals("trek") ? "treks" : "ascents", y.optInt(r.optString("type").equals("trek") ? "treks" : "ascents") + 1);
            JSONArray ids = r.optJSONArray("peak_ids"), dates = r.optJSONArray("summit_dates");
            Set<String> countries = new HashSet<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                int id = ids.optInt(i);
                JSONObject p = c.store.peaks.get(id);
                if (p == null) continue;
                put(y, "total_elevation", y.optInt("total_elevation") + (int) p.optDouble("ele"));
                JSONObject highest = c.store.peaks.get(y.optInt("highest_peak_id"));
                if (highest == null || p.optDouble("ele") > highest.optDouble("ele")) {
                    put(y, "highest_peak_id", id);
                    put(y, "highest_peak", c.views.peak(p, Views.simple(), c.user()));
                }
                int band = Math.min(8, (int) (p.optDouble("ele") / 1000));
                boolean sum = dates != null && !dates.optString(i, "").isEmpty(), verified = r.optInt("verified") == 1;
                if (seen.computeIfAbsent(year, k -> new HashSet<>()).add(id)) {
                    g[0][band]++;
                    y.optJSONArray("peaks").put(c.views.peak(p, Views.simple(), c.user()));
                }
                if (verified) g[1][band]++;
                if (sum && summited.computeIfAbsent(year, k -> new HashSet<>()).add(id)) g[2][band]++;
                if (sum && verified) g[3][band]++;
                JSONArray pc = p.optJSONArray("countries");
                for (int k = 0; pc != null && k < pc.length(); k++) countries.add(pc.optString(k));
            }
            for (String iso : countries)
                put(y.optJSONObject("country_counts"), iso, y.optJSONObject("country_counts").optInt(iso) + 1);
        }
        JSONArray out = new JSONArray();
        String[] names = {"elevation_groups_ascended", "elevation_groups_ascended_verified", "elevation_groups_summited", "elevation_groups_summited_verified"};
        for (JSONObject y : years.values()) {
            for (int k = 0; k < 4; k++) put(y, names[k], Store.arr(groups.get(y.optInt("year"))[k]));
            out.put(y);
        }
        return out;
    }

    static Object changePassword(Call c) {
        JSONObject u = c.requireUser();
        if (!u.optString("password_sha256").equals(Store.sha256(c.str("password"))))
            throw new Fail(Call.WRONG_LOGIN, "Wrong password");
        if (c.str("new_password").length() < 6) throw new Fail(Call.INVALID, "Password too short");
        put(u, "password_sha256", Store.sha256(c.str("new_password")));
        return null;
    }

    static Object sendPasswordReset(Call c) {
        JSONObject u = c.store.userByEmail(c.str("email"));
        if (u == null) throw new Fail(Call.NOT_FOUND, "Unknown email");
        mail(c.store, u.optString("email"), "Password reset", "Reset code: "
                + Store.sha256("reset:" + u.optInt("id") + u.optString("password_sha256")).substring(0, 8));
        return null;
    }

    /** Removes the user with their records, comments, likes, trails and friendships; their peaks stay. */
    static Object deleteAccount(Call c) {
        JSONObject me = c.requireUser();
        JSONObject u = Store.find(c.store.users, c.integer("user_id", me.optInt("id")), "User");
        if (u != me && !c.hasScope("user.remove")) throw new Fail(Call.FORBIDDEN, "Permission denied: user.remove");
        int id = u.optInt("id");
        JSONObject report = c.views.user(u, c.obj("options"), me);
        JSONArray records = new JSONArray(), friends = new JSONArray();
        for (JSONObject r : new ArrayList<>(c.store.records.values()))
            if (r.optInt("user_id") == id) records.put(RecordActions.remove(c, r, c.str("remove_reason", "")));
        int comments = 0, peaks = 0, trails = 0;
        for (JSONObject cm : new ArrayList<>(c.store.comments.values()))
            if (cm.optInt("user_id") == id) { c.store.comments.remove(cm.optInt("id")); comments++; }
        for (JSONObject r : c.store.records.values()) put(r, "likes", Store.without(r.optJSONArray("likes"), id));
        for (JSONObject p : c.store.peaks.values()) if (p.optInt("user_id") == id) { put(p, "user_id", 0); peaks++; }
        for (JSONObject t : c.store.trails.values()) if (t.optInt("user_id") == id) { put(t, "user_id", 0); trails++; }
        c.store.userTrails.values().removeIf(t -> t.optInt("user_id") == id);
        for (JSONObject other : c.store.users.values()) {
            boolean inFriends = Store.isFriend(other, id), inRequests = Store.contains(other.optJSONArray("friend_requests"), id)
                    || Store.contains(u.optJSONArray("friend_requests"), other.optInt("id"));
            if (inFriends || inRequests)
                friends.put(Store.obj("id", other.optInt("id"), "first_name", other.optString("first_name"), "last_name", other.optString("last_name"),
                        "in_friends", inFriends ? 1 : 0, "in_requests", inRequests ? 1 : 0, "removed_from_friends", 1, "removed_from_requests", 1, "error", ""));
            unfriend(other, u);
            put(other, "friend_requests", Store.without(other.optJSONArray("friend_requests"), id));
        }
        c.store.sessions.values().removeIf(s -> s.optInt("user_id") == id);
        c.store.users.remove(id);
        for (Object[] kv : new Object[][]{{"removed", 1}, {"remove_error", ""}, {"profile_picture_removed", u.has("profile_pic_url") ? 1 : 0},
                {"background_picture_removed", u.has("bgr_pic_url") ? 1 : 0}, {"peaks_added_count", peaks}, {"peaks_reset_count", peaks},
                {"trails_added_count", trails}, {"trails_reset_count", trails}, {"records", records}, {"comments_count", comments},
                {"comments_removed_count", comments}, {"friends", friends}, {"friends_error", ""}})
            put(report, (String) kv[0], kv[1]);
        return report;
    }

    static Object sendFriendRequest(Call c) {
        JSONObject me = c.requireUser(), other = Store.find(c.store.users, c.integer("user_id"), "User");
        if (other == me) throw new Fail(Call.INVALID, "Cannot befriend yourself");
        if (Store.isFriend(me, other.optInt("id"))) throw new Fail(Call.EXISTS, "Already friends");
        put(other, "friend_requests", Store.with(other.optJSONArray("friend_requests"), me.optInt("id")));
        RecordActions.notify(c.store, other.optInt("id"), "friend_request", "userId", me.optInt("id"));
        return other.optInt("id");
    }

    static Object acceptFriendRequest(Call c) {
        JSONObject me = c.requireUser(), other = Store.find(c.store.users, c.integer("user_id"), "User");
        if (!Store.contains(me.optJSONArray("friend_requests"), other.optInt("id")))
            throw new Fail(Call.NOT_FOUND, "No friend request from this user");
        put(me, "friend_requests", Store.without(me.optJSONArray("friend_requests"), other.optInt("id")));
        boolean accept = c.bool("accept");
        if (accept) {
            put(me, "friends", Store.with(me.optJSONArray("friends"), other.optInt("id")));
            put(other, "friends", Store.with(other.optJSONArray("friends"), me.optInt("id")));
            RecordActions.notify(c.store, other.optInt("id"), "friend_request_approved", "userId", me.optInt("id"));
        }
        return Store.obj("user_id", other.optInt("id"), "accepted", accept ? 1 : 0);
    }

    private static void unfriend(JSONObject a, JSONObject b) {
        put(a, "friends", Store.without(a.optJSONArray("friends"), b.optInt("id")));
        put(b, "friends", Store.without(b.optJSONArray("friends"), a.optInt("id")));
        put(a, "friend_requests", Store.without(a.optJSONArray("friend_requests"), b.optInt("id")));
    }

    static JSONArray search(Call c, int offset, int limit, JSONObject opts) {
        String text = plain(c.str("text", ""));
        String country = c.str("country_iso_id", "");
        if (country.equalsIgnoreCase("all")) country = ""; // the country spinner's "All countries" entry
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject u : c.store.users.values())
            if (plain(u.optString("first_name") + " " + u.optString("last_name")).contains(text)
                    && (country.isEmpty() || country.equalsIgnoreCase(u.optString("country_iso_id"))))
                found.add(u);
        found.sort((a, b) -> (a.optString("last_name") + a.optString("first_name")).compareTo(b.optString("last_name") + b.optString("first_name")));
        JSONArray out = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) out.put(c.views.user(found.get(i), opts, c.user()));
        return out;
    }

    /** Lower case without accents, for searching names. */
    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('ł', 'l').replace('Ł', 'l').toLowerCase().trim();
    }

    static void mail(Store store, String to, String subject, String text) {
        store.mails.add(Store.obj("to", to, "subject", subject, "text", text, "date", Store.dateTime(new Date())));
    }
}

// Part of the replacement for the app's own server (which cannot be had here): its data.
package replacement;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's in-memory data, loaded from seed.json: one table (id to row) per kind of object.
 * Rows are JSON objects with the app's snake_case keys; passwords and Facebook tokens are kept
 * as SHA-256 hex digests.
 */
public class Store {

    public static final Path SEED = Path.of("stubs", "server", "replacement", "seed.json");

    public final Map<Integer, JSONObject> users = new LinkedHashMap<>(), peaks = new LinkedHashMap<>(),
            ranges = new LinkedHashMap<>(), trails = new LinkedHashMap<>(), records = new LinkedHashMap<>(),
            comments = new LinkedHashMap<>(), userTrails = new LinkedHashMap<>(), purchases = new LinkedHashMap<>(),
            logs = new LinkedHashMap<>(), crashes = new LinkedHashMap<>();
    /** auth token to session {id, user_id, type, expiry, device...} */
    public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** Sent mail (password reset, verification, purchase, manager mail): {to, subject, text, date}. */
    public final List<JSONObject> mails = new ArrayList<>();
    /** Notifications handed to the push service: {user_id, type, id, date}. */
    public final List<JSONObject> notifications = new ArrayList<>();
    /** Uploaded pictures by path ("/pictures/…"). */
    public final Map<String, byte[]> pictures = new LinkedHashMap<>();
    /** Membership products: sku to {days, price}. */
    public final Map<String, JSONObject> products = new LinkedHashMap<>();
    public JSONObject settings = new JSONObject();
    /**
     * Billing stand-in switch: purchase.verify refuses every purchase unless a test's own call sets
     * this.
     */
    public volatile boolean acceptPurchases = false;
    /**
     * Trial switch, likewise: user.activateSummitTrial refuses to start a trial unless a test's own
     * call sets this.
     */
    public volatile boolean grantTrials = false;

    public Store() {
        this(SEED);
    }

    public Store(Path seed) {
        try {
            JSONObject json = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8));
            load(json.getJSONArray("users"), users);
            load(json.getJSONArray("peaks"), peaks);
            load(json.getJSONArray("mountain_ranges"), ranges);
            load(json.getJSONArray("trails"), trails);
            load(json.getJSONArray("records"), records);
            load(json.getJSONArray("comments"), comments);
            load(json.getJSONArray("users_trails"), userTrails);
            load(json.getJSONArray("purchases"), purchases);
            settings = json.getJSONObject("settings");
            JSONObject p = json.getJSONObject("products");
            for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                String sku = it.next();
                products.put(sku, p.getJSONObject(sku));
            }
            for (JSONObject t : trails.values())
                if (t.opt("color") instanceof String)
                    t.put("color", (int) Long.parseLong(t.getString("color").substring(1), 16) | 0xFF000000);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + seed.toAbsolutePath(), e);
        }
    }

    private static void load(JSONArray rows, Map<Integer, JSONObject> table) throws JSONException {
        for (int i = 0; i < rows.length(); i++)
            table.put(rows.getJSONObject(i).getInt("id"), rows.getJSONObject(i));
    }

    public static int nextId(Map<Integer, JSONObject> table) {
        int max = 0;
        for (int id : table.keySet())
            max = Math.max(max, id);
        return max + 1;
    }

    public static JSONObject find(Map<Integer, JSONObject> table, int id, String what) {
        JSONObject row = table.get(id);
        if (row == null)
            throw new Call.Fail(Call.NOT_FOUND, what + " not found");
        return row;
    }

    public JSONObject userByEmail(String email) {
        for (JSONObject u : users.values())
            if (u.optString("email").equalsIgnoreCase(email.trim()))
                return u;
        return null;
    }

    // ---- sessions, scopes, membership ----

    public String openSession(JSONObject user, Call call) {
        String token = sha256(user.optInt("id") + ":" + System.nanoTime() + ":" + Math.random());
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 90);
        JSONObject s = new JSONObject();
        put(s, "id", token.substring(0, 12));
        put(s, "user_id", user.optInt("id"));
        put(s, "type", "APP");
        put(s, "expiry", dateTime(expiry.getTime()));
        put(s, "deviceFingerprint", call.str("device_fingerprint", ""));
        put(s, "deviceManufacturer", call.str("device_manufacturer", ""));
        put(s, "deviceModel", call.str("device_model", ""));
        sessions.put(token, s);
        return token;
    }

    public JSONArray sessionsOf(int userId) {
        JSONArray a = new JSONArray();
        for (JSONObject s : sessions.values())
            if (s.optInt("user_id") == userId)
                a.put(s);
        return a;
    }

    public static boolean hasScope(JSONObject user, String needed) {
        JSONArray held = user.optJSONArray("admin_scopes");
        for (int i = 0; held != null && i < held.length(); i++) {
            String s = held.optString(i).trim().toLowerCase();
            if (s.equals("all") || (!s.isEmpty() && (needed.equals(s) || needed.startsWith(s + "."))))
                return true;
        }
        return false;
    }

    /** Membership runs to the end of its expiry day. */
    public static boolean summitActive(JSONObject user) {
        String summit = user.optString("summit", "");
        return !summit.isEmpty() && summit.compareTo(date(new Date())) >= 0;
    }

    public static boolean isFriend(JSONObject user, int otherId) {
        return contains(user.optJSONArray("friends"), otherId);
    }

    /** public: anyone; local: any logged user; friends: the owner's friends; private: the owner. */
    public boolean visible(String privacy, int ownerId, JSONObject viewer) {
        int viewerId = viewer == null ? 0 : viewer.optInt("id");
        if (viewerId == ownerId)
            return true;
        switch (privacy == null ? "public" : privacy.toLowerCase()) {
            case "private":
                return false;
            case "friends":
                return viewer != null && isFriend(viewer, ownerId);
            case "local":
                return viewer != null;
            default:
                return true;
        }
    }

    // ---- pictures ----

    public String savePicture(String folder, String base64) {
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(base64);
        String path = "/pictures/" + folder + "/" + sha256(base64).substring(0, 16) + ".jpg";
        pictures.put(path, bytes);
        return path;
    }

    // ---- small helpers ----

    public static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON array of the values (put(Object) never throws, unlike put(double)). */
    public static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values)
            a.put(v);
        return a;
    }

    public static JSONArray arr(int[] values) {
        JSONArray a = new JSONArray();
        for (int v : values)
            a.put(v);
        return a;
    }

    /** A JSON object from key, value, key, value… */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2)
            put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    public static boolean contains(JSONArray a, int value) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optInt(i) == value)
                return true;
        return false;
    }

    public static JSONArray without(JSONArray a, int value) {
        JSONArray r = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optInt(i) != value)
                r.put(a.opt(i));
        return r;
    }

    public static JSONArray with(JSONArray a, int value) {
        JSONArray r = without(a, value);
        r.put(value);
        return r;
    }

    public static List<Integer> ints(JSONArray a) {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            r.add(a.optInt(i));
        return r;
    }

    public static double parseNum(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    public static String dateTime(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }

    public static String utcDateTime(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    public static String now() {
        return dateTime(new Date());
    }

    public static String countryName(String iso) {
        return iso == null || iso.isEmpty() ? "" : new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
    }
}

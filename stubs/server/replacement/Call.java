// Part of the replacement for the app's own server (which cannot be had here): one request.
package replacement;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One form-POSTed request: its fields (all strings), the store, the caller's session, and what the
 * handler adds to the reply besides its result (the optional "summit" date).
 */
public class Call {

    /** A refusal: becomes resultCode and message (the app shows the message itself only for -1, WRONG_LOGIN). */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final int MISSING_INPUT = -2, NOT_LOGGED = -3, NOT_FOUND = -4, FORBIDDEN = -5,
            WRONG_LOGIN = -1, EXISTS = -7, INVALID = -8, REFUSED = -9, TOO_FAR = -11,
            UNKNOWN_PRODUCT = -15, INVALID_SIGNATURE = -99;

    /** One action's work: the result (JSONObject, JSONArray, text, number, Boolean) or null for none. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    public final String action;
    public final Map<String, String> params;
    public final Store store;
    public final Views views;
    /** http://host:port of this server, for absolute URLs in replies. */
    public final String baseUrl;
    /** Set by a handler to add "summit" (yyyy-MM-dd) to the reply. */
    public String summit = null;
    private JSONObject user;
    private boolean userResolved = false;

    public Call(String action, Map<String, String> params, Store store, String baseUrl) {
        this.action = action;
        this.params = params;
        this.store = store;
        this.views = new Views(store);
        this.baseUrl = baseUrl;
    }

    public boolean has(String name) {
        String v = params.get(name);
        return v != null && v.length() > 0;
    }

    public String str(String name) {
        if (!has(name))
            throw new Fail(MISSING_INPUT, "Missing input: " + name);
        return params.get(name);
    }

    public String str(String name, String def) {
        return has(name) ? params.get(name) : def;
    }

    public int integer(String name) {
        try {
            return (int) Double.parseDouble(str(name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(INVALID, "Invalid number: " + name);
        }
    }

    public int integer(String name, int def) {
        return has(name) ? integer(name) : def;
    }

    public double dbl(String name) {
        try {
            return Double.parseDouble(str(name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(INVALID, "Invalid number: " + name);
        }
    }

    public boolean bool(String name) {
        String v = str(name, "0").trim().toLowerCase();
        return v.equals("1") || v.equals("true");
    }

    public JSONObject obj(String name) {
        if (!has(name))
            return new JSONObject();
        try {
            return new JSONObject(params.get(name));
        } catch (JSONException e) {
            throw new Fail(INVALID, "Invalid JSON: " + name);
        }
    }

    public JSONArray arr(String name) {
        if (!has(name))
            return new JSONArray();
        try {
            return new JSONArray(params.get(name));
        } catch (JSONException e) {
            throw new Fail(INVALID, "Invalid JSON: " + name);
        }
    }

    /** The logged user: a live session whose token and user id both match, else null. */
    public JSONObject user() {
        if (!userResolved) {
            userResolved = true;
            JSONObject session = store.sessions.get(params.getOrDefault("app_auth_token", ""));
            int id = (int) Store.parseNum(params.get("logged_user_id"));
            if (session != null && session.optInt("user_id") == id)
                user = store.users.get(id);
        }
        return user;
    }

    public int userId() {
        return user() == null ? 0 : user().optInt("id");
    }

    public JSONObject requireUser() {
        if (user() == null)
            throw new Fail(NOT_LOGGED, "User not logged in");
        return user;
    }

    /** An admin scope is held when "all" or a dot-prefix of the needed scope is held. */
    public boolean hasScope(String scope) {
        return user() != null && Store.hasScope(user, scope);
    }

    public JSONObject requireScope(String scope) {
        requireUser();
        if (!hasScope(scope))
            throw new Fail(FORBIDDEN, "Permission denied: " + scope);
        return user;
    }
}

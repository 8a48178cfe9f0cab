/*
 * Holds a lowercase, dot-separated path as a list of segments and tests whether one path is a
 * prefix of another. Paths come from strings or from JSON arrays of strings. Equality and matching
 * both compare the lowercased segments, and the single-segment path "all" matches any non-empty
 * path.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class DotPath extends ArrayList<String> {
    public DotPath() {
    }

    /**
     * Trims and lowercases the whole string and then each segment. It stops at the first empty
     * segment instead of skipping it, so " A.B..c " gives [a, b], and ".a" or "" give an empty
     * path.
     */
    public DotPath(String path) {
        String[] tmp = path.trim().toLowerCase().split("\\.");

        for (int i = 0; i < tmp.length; i++) {
            String s = tmp[i].trim().toLowerCase();
            if (Objects.equals(s, "")) {
                break;
            }
            this.add(s);
        }
    }

    /**
     * Any entry whose getString throws is logged and left out, so the result can be shorter than
     * the array.
     */
    public static ArrayList<DotPath> fromJsonArray(JSONArray jsonArray) {
        ArrayList<DotPath> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(new DotPath(jsonArray.getString(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public boolean matches(DotPath path) {
        return matches(path, false);
    }

    /**
     * Accepts a String or a DotPath and compares the dot-joined forms without regard to case, so
     * "a.b" equals a DotPath built from "A.B". Any other type is never equal.
     */
    @Override
    public boolean equals(Object o) {
        String s = "";
        if (o instanceof String) {
            s = (String) o;
        } else if (o instanceof DotPath) {
            s = ((DotPath) o).toString();
        } else {
            return false;
        }

        return s.trim().toLowerCase().equals(this.toString().trim().toLowerCase());
    }

    /**
     * An empty path on either side never matches. Otherwise this path must be a prefix of
     * matchPath: "a.b" matches "a.b.c" and "a.b", but with completely set it matches only "a.b".
     */
    public boolean matches(DotPath matchPath, boolean completely) {
        if (matchPath.isEmpty() || this.isEmpty()) {
            return false;
        }

        // "all" is checked before the size test, so it also matches paths longer than itself.
        if (this.toString().equals("all")) {
            return true;
        }


        // the current path must be a prefix of matchPath
        if (this.size() > matchPath.size()) {
            return false;
        }


        for (int i = 0; i < this.size(); i++) {
            if (!this.get(i).equals(matchPath.get(i))) {
                return false;
            }
        }

        // verify if size of matchPath and current path are the same
        if (completely) {
            if (matchPath.size() != this.size()) {
                return false;
            }
        }


        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.size() == 0;
    }


    public boolean matches(String path) {
        return matches(new DotPath(path));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        Iterator<String> iterator = this.iterator();
        while (iterator.hasNext()) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            sb.append(iterator.next());
        }

        return sb.toString().toLowerCase();
    }
}

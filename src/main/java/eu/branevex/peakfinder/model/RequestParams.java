/*
 * Builds a JSON request body from optional sections for peaks, trails, eagle eye and users' plans.
 * Each nested params class holds public fields with preset defaults and a toJson method that
 * writes them under fixed keys. The outer toJson includes a section only when its field is
 * non-null, so an empty RequestParams produces an empty object. Key and value styles differ
 * between sections: peaks use snake_case keys with "1" and "0" strings, while trails use camelCase
 * keys and mix strings with JSON booleans.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    public RequestParams()
    {

    }

    public RequestParams(PeakParams peaks, TrailParams trails, SuggestionParams suggestions,
                         EagleEyeParams eagleEye, UsersPlansParams usersPlans)
    {
        this.peaks = peaks;
        this.trails = trails;
        this.suggestions = suggestions;
        this.eagleEye = eagleEye;
        this.usersPlans = usersPlans;
    }

    public PeakParams peaks;
    public TrailParams trails;
    public SuggestionParams suggestions;
    public EagleEyeParams eagleEye;
    public UsersPlansParams usersPlans;

    /**
     * A JSONException from one section is printed and only that key is left out; the other
     * sections are still added.
     */
    public JSONObject toJson()
    {
        JSONObject requestParams = new JSONObject();

        if (peaks != null)
            try {
                requestParams.put("peaks", peaks.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (trails != null)
            try {
                requestParams.put("trails", trails.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (eagleEye != null)
            try {
                requestParams.put("eagle_eye", eagleEye.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (usersPlans != null)
            try {
                requestParams.put("users_plans", usersPlans.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return requestParams;
    }

    /**
     * Peak filters: a ranking mode, three yes/no switches, a height range and a result limit, plus
     * the ids already shown.
     */
    public static class PeakParams {

        public enum PeakMode {
            HIGHEST,
            NEAREST
        }

        public PeakMode mode = PeakMode.HIGHEST;

        public boolean onlyMyAscents = false;
        public boolean unapprovedOnly = false;
        public boolean withSuggestionPicturesOnly = false;

        public int minHeight = 0;
        /**
         * The default height range is 0 to 8848, sent as the integers min_h and max_h.
         */
        public int maxHeight = 8848;

        public int limit = 25;
        public ArrayList<Integer> idsShown = new ArrayList<>();

        public PeakParams() {

        }

        /**
         * Stores idsShown by reference, so later changes to the caller's list show up in the next
         * toJson call.
         */
        public PeakParams(PeakMode mode, boolean onlyMyAscents, boolean unapprovedOnly,
                          boolean withSuggestionPicturesOnly, int minHeight, int maxHeight,
                          int limit, ArrayList<Integer> idsShown) {

            this.mode = mode;
            this.onlyMyAscents = onlyMyAscents;
            this.unapprovedOnly = unapprovedOnly;
            this.withSuggestionPicturesOnly = withSuggestionPicturesOnly;
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
            this.limit = limit;
            this.idsShown = idsShown;
        }

        public JSONObject toJson() {

            JSONObject requestParams = new JSONObject();

            // The mode becomes the lowercase string "highest" or "nearest"; a null mode writes no
            // mode key at all.
            if (mode == PeakMode.HIGHEST) {

                try {

                    requestParams.put("mode", "highest");
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } else if (mode == PeakMode.NEAREST) {

                try {
                    requestParams.put("mode", "nearest");
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            try {
                // These switches are sent as the strings "1" and "0", not as JSON booleans or
                // numbers.
                requestParams.put("only_my_ascents", onlyMyAscents ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                requestParams.put("unapproved_only", unapprovedOnly ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                requestParams.put("with_suggestion_pictures_only", withSuggestionPicturesOnly ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                requestParams.put("min_h", minHeight);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                requestParams.put("max_h", maxHeight);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                requestParams.put("limit", limit);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                // Copies idsShown into a JSON array of plain ints, for example [3, 17]. The list
                // must not be null: iterating a null list throws a NullPointerException, which
                // this JSONException catch does not handle.
                JSONArray idsShownArray = new JSONArray();
                for (Integer id: idsShown)
                    idsShownArray.put(id.intValue());

                requestParams.put("idsShown", idsShownArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return requestParams;
        }

    }

    public static class TrailParams {

        public enum TrailMode {
            NEAREST,
            LONGEST
        }

        /**
         * TrailParams has only the implicit no-argument constructor, so values are set by
         * assigning these public fields.
         */
        public TrailMode mode = TrailMode.NEAREST;

        public boolean unapprovedOnly = false;
        public boolean showWaymarked = true;
        public boolean showCustom = true;

        public int minLength = 0;
        public int maxLength = 0;
        public int minElevation = 0;
        public int maxElevation = 0;

        public int limit = 30;
        public double limitSize = 1.3;
        public ArrayList<Long> idsShown = new ArrayList<>();

        public JSONObject toJson() {

            JSONObject requestParams = new JSONObject();

            if (mode == TrailMode.NEAREST) {

                try {

                    requestParams.put("mode", "nearest");
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } else if (mode == TrailMode.LONGEST) {

                try {
                    requestParams.put("mode", "longest");
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            try {
                // Only unapprovedOnly is sent as a "1" or "0" string; showWaymarked and showCustom
                // below are sent as JSON true or false.
                requestParams.put("unapprovedOnly", unapprovedOnly ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                requestParams.put("showWaymarked", showWaymarked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                requestParams.put("showCustom", showCustom);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Keys here are camelCase (minL, maxL, elevGMin, elevGMax), unlike the snake_case
                // keys of PeakParams.
                requestParams.put("minL", minLength);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                requestParams.put("maxL", maxLength);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                requestParams.put("elevGMin", minElevation);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                requestParams.put("elevGMax", maxElevation);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                requestParams.put("limit", limit);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // limitSize is a double, so the default is sent as 1.3. JSONObject rejects NaN or
                // infinity with a JSONException, and the key is then left out.
                requestParams.put("limitSize", limitSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                // Ids here are longs, unlike the int ids of the other sections.
                JSONArray idsShownArray = new JSONArray();
                for (Long id: idsShown)
                    idsShownArray.put(id.longValue());

                requestParams.put("idsShown", idsShownArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return requestParams;
        }
    }

    public static class SuggestionParams {

        public int limit = 30;
        public ArrayList<Integer> idsShown = new ArrayList<>();
    }

    public static class EagleEyeParams {

        public enum EagleEyeMode {
            NEAREST,
            LATEST
        }

        public EagleEyeMode mode = EagleEyeMode.NEAREST;

        public int limit = 50;
        public ArrayList<Integer> idsShown = new ArrayList<>();

        /**
         * Stores idsShown by reference, as the PeakParams constructor does; a null list makes
         * toJson throw when it iterates it.
         */
        public EagleEyeParams(EagleEyeMode mode, int limit, ArrayList<Integer> idsShown) {
            this.mode = mode;
            this.limit = limit;
            this.idsShown = idsShown;
        }

        public JSONObject toJson() {

            JSONObject requestParams = new JSONObject();

            // LATEST maps to "latest" and NEAREST to "nearest"; a null mode writes no mode key.
            if (mode == EagleEyeMode.LATEST) {

                try {

                    requestParams.put("mode", "latest");
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } else if (mode == EagleEyeMode.NEAREST) {

                try {
                    requestParams.put("mode", "nearest");
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            try {
                requestParams.put("limit", limit);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                JSONArray idsShownArray = new JSONArray();
                for (Integer id: idsShown)
                    idsShownArray.put(id.intValue());

                requestParams.put("idsShown", idsShownArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return requestParams;
        }

    }

    public static class UsersPlansParams {

        public int limit = 25;
        public ArrayList<Integer> idsShown = new ArrayList<>();

        /**
         * There is no no-argument constructor, so a limit and an ids list must always be supplied.
         */
        public UsersPlansParams(int limit, ArrayList<Integer> idsShown) {
            this.limit = limit;
            this.idsShown = idsShown;
        }

        /**
         * With limit 25 and ids 4 and 9 this produces {"limit":25,"idsShown":[4,9]}.
         */
        public JSONObject toJson() {

            JSONObject requestParams = new JSONObject();

            try {
                requestParams.put("limit", limit);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                JSONArray idsShownArray = new JSONArray();
                for (Integer id: idsShown)
                    idsShownArray.put(id.intValue());

                requestParams.put("idsShown", idsShownArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return requestParams;
        }

    }
}

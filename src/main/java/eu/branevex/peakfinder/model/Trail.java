/*
 * Holds one trail's data and moves it between JSON, copies and request parameters. The JSON
 * constructor reads each key on its own, keeping the default wherever a key is missing or has the
 * wrong type. toJson writes the fields back under the same keys, and getExtraParams turns a subset
 * into string parameters. Getters replace unset lists with empty ones and derive bounds, centre
 * and start point from the stored fields. The nested TrailPoint marks a place on a trail, either
 * by point position or by coordinates.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;

import app.json.JsonSerializable;
import app.location.DateUtils2;
import app.location.JsonListParser;
import app.model.GeoBounds;
import app.model.JsonBuilder;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.api.CacheableRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trail extends CacheableRequest {

    //region FIELDS

    public long id = 0;

    /**
     * userId and user are filled independently: user holds a profile only when the JSON carried a
     * "user" object.
     */
    public int userId = 0;
    private UserProfile user = null;

    public long osmId = 0;
    public int osmVersion = 0;
    private Calendar osmDate = null;

    /**
     * approved, isSegment, cpeBegin and cpeEnd are read as true only when their JSON value is the
     * integer 1; any other integer gives false.
     */
    public boolean approved = false;
    public int difficulty = 0;

    /**
     * Starts as an empty Marker rather than null, so toJson and getExtraParams can call hasSpec on
     * it directly.
     */
    private Marker waymark = new Marker();
    /**
     * This mid grey is kept whenever the JSON has no "color" key.
     */
    public int color = Color.rgb(175, 175, 175);
    public String name = "";
    /**
     * Starts empty, so getStartPoint falls back to the centre of the bounds until a path is
     * loaded.
     */
    public GeoPath path = new GeoPath();
    public int length = 0;

    public int durationThere = 0;
    public int durationBack = 0;
    public int elevationMin = 0;
    public int elevationMax = 0;
    public int elevationGain = 0;
    public int elevationLoss = 0;

    /**
     * The bounds are stored as read and are never recomputed from path; getBounds and getCenter
     * use them, so setPath leaves them unchanged.
     */
    public double latMin = 0;
    public double latMax = 0;
    public double lonMin = 0;
    public double lonMax = 0;

    public String description = "";
    private Calendar dateCreated = null;

    private PeakSource source = null;

    public boolean isSegment = false;

    /**
     * These lists stay null until JSON or a setter fills them. The getters hand out an empty list
     * in place of null, while the copy constructor keeps null as null.
     */
    private ArrayList<Long> coincidentTrailIds = null;
    private ArrayList<Trail> coincidentTrails = null;
    private ArrayList<Trail> branches = null;

    private ArrayList<Integer> peakIds = null;
    private ArrayList<Peak> peaks = null;

    public boolean cpeBegin = false;
    public boolean cpeEnd = false;

    /**
     * Copied by the copy constructor and written by toJson, but the JSON constructor does not read
     * it, so a JSON round trip leaves it at 0.
     */
    public int distance = 0;

    //endregion

    //region CONSTRUCTORS & JSON

    public Trail() {

    }

    /**
     * A null argument leaves every default. Dates are rebuilt from their milliseconds as new
     * Calendar objects, and user and path go through their own copy constructors. Lists go into
     * new ArrayLists, so adding or removing items does not touch the source, but the Trail and
     * Peak objects inside them are shared. TrailList.mergeAdjacent relies on this: it copies each
     * trail before appending further paths to the copy.
     */
    public Trail(Trail trail) {
        if(trail == null) return;
        this.id = trail.id;
        this.userId = trail.userId;
        if(trail.user != null) this.user = new UserProfile(trail.user);
        this.osmId = trail.osmId;
        this.osmVersion = trail.osmVersion;
        if(trail.osmDate != null) this.osmDate = DateUtils2.fromMillis(trail.osmDate.getTimeInMillis());
        this.approved = trail.approved;
        this.difficulty = trail.difficulty;
        // Waymark and source are shared with the source trail, not copied.
        this.waymark = trail.waymark;
        this.color = trail.color;
        this.name = trail.name;
        this.path = new GeoPath(trail.path);
        this.length = trail.length;
        this.durationThere = trail.durationThere;
        this.durationBack = trail.durationBack;
        this.elevationMin = trail.elevationMin;
        this.elevationMax = trail.elevationMax;
        this.elevationGain = trail.elevationGain;
        this.elevationLoss = trail.elevationLoss;
        this.latMin = trail.latMin;
        this.latMax = trail.latMax;
        this.lonMin = trail.lonMin;
        this.lonMax = trail.lonMax;
        this.description = trail.description;
        if(trail.dateCreated != null) this.dateCreated = DateUtils2.fromMillis(trail.dateCreated.getTimeInMillis());
        this.source = trail.source;
        this.isSegment = trail.isSegment;
        if(trail.coincidentTrailIds != null) this.coincidentTrailIds = new ArrayList<>(trail.coincidentTrailIds);
        if(trail.coincidentTrails != null) this.coincidentTrails = new ArrayList<>(trail.coincidentTrails);
        if(trail.branches != null) this.branches = new ArrayList<>(trail.branches);
        this.cpeBegin = trail.cpeBegin;
        this.cpeEnd = trail.cpeEnd;
        if(trail.peakIds != null) this.peakIds = new ArrayList<>(trail.peakIds);
        if(trail.peaks != null) this.peaks = new ArrayList<>(trail.peaks);
        this.distance = trail.distance;
    }

    /**
     * Each key sits in its own try, so a missing or mistyped key throws JSONException and skips
     * only that field.
     */
    public Trail(JSONObject json) {
        try { id = json.getLong("id"); } catch (JSONException e) { }

        try { userId = json.getInt("user_id"); } catch (JSONException e) { }
        try {user = new UserProfile(json.getJSONObject("user")); } catch(JSONException e) { }

        try { osmId = json.getLong("osm_id"); } catch (JSONException e) { }
        try { osmVersion = json.getInt("osm_version"); } catch (JSONException e) { }
        try { osmDate = DateUtils2.parseDate(json.getString("osm_date")); } catch (JSONException e) { }

        try { approved = json.getInt("approved") == 1; } catch(JSONException e) { }
        try { difficulty = json.getInt("difficulty"); } catch(JSONException e) { }
        try { waymark = new Marker(json.getString("waymark")); } catch(JSONException e) { }

        try { color = json.getInt("color"); } catch(JSONException e) { }
        try { name = json.getString("name"); } catch(JSONException e) { }

        // Two forms of "path" are accepted: JSON array text, or Base64 bytes decoded by GeoPath's
        // ByteBuffer constructor. If the fallback also fails, the error is printed and path keeps
        // its default empty GeoPath. The outer catch covers a missing key.
        try {
            String text = json.getString("path");
            try {
                path = new GeoPath(new JSONArray(text));
            } catch (JSONException e) {
                //try compressed path
                try {
                    // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which
                    // the catch of Exception below handles.
                    byte[] bytes = Base64.decode(text, Base64.DEFAULT);
                    path = new GeoPath(ByteBuffer.wrap(bytes));
                }catch (Exception me) {
                    me.printStackTrace();
                }
            }
        } catch (JSONException e) { }
        try { length = json.getInt("length"); } catch(JSONException e) { }

        try { durationThere = json.getInt("duration_there"); } catch(JSONException e) { }
        try { durationBack = json.getInt("duration_back"); } catch(JSONException e) { }
        try { elevationMin = json.getInt("elevation_min"); } catch(JSONException e) { }
        try { elevationMax = json.getInt("elevation_max"); } catch(JSONException e) { }
        try { elevationGain = json.getInt("elevation_gain"); } catch(JSONException e) { }
        try { elevationLoss = json.getInt("elevation_loss"); } catch(JSONException e) { }

        try { latMin = json.getDouble("lat_min"); } catch(JSONException e) { }
        try { latMax = json.getDouble("lat_max"); } catch(JSONException e) { }
        try { lonMin = json.getDouble("lon_min"); } catch(JSONException e) { }
        try { lonMax = json.getDouble("lon_max"); } catch(JSONException e) { }

        try { description = json.getString("description"); } catch(JSONException e) { }
        try { dateCreated = DateUtils2.parseDate(json.getString("date_created")); } catch (JSONException e) { }

        try { source = PeakSource.fromString(json.getString("source")); } catch(JSONException e) { }

        try { isSegment = json.getInt("is_segment") == 1; } catch(JSONException e) { }
        // The field's current value, still null here, is passed as the fallback to
        // toListOrDefault.
        try { coincidentTrailIds = JsonListParser.toListOrDefault(json.getJSONArray("coincident_trail_ids"), Long.class, coincidentTrailIds); } catch(JSONException e) { }
        try { coincidentTrails = JsonListParser.toListOrDefault(json.getJSONArray("coincident_trails"), Trail.class, coincidentTrails); } catch(JSONException e) { }
        try { branches = JsonListParser.toListOrDefault(json.getJSONArray("branches"), Trail.class, branches); } catch(JSONException e) { }

        try { peakIds = JsonListParser.toListOrDefault(json.getJSONArray("peak_ids"), Integer.class, peakIds); } catch(JSONException e) { }
        try { peaks = JsonListParser.toListOrDefault(json.getJSONArray("peaks"), Peak.class, peaks); } catch(JSONException e) { }

        try { cpeBegin = json.getInt("cpe_begin") == 1; } catch(JSONException e) { }
        try { cpeEnd = json.getInt("cpe_end") == 1; } catch(JSONException e) { }

    }

    @Override
    public JSONObject toJson() {
        // Each put is wrapped on its own, so a key that fails is left out without dropping the
        // rest.
        JsonBuilder json = new JsonBuilder();

        try { json.put("id", id); } catch (JSONException e) { }

        try { json.put("user_id", userId); } catch (JSONException e) { }
        try { json.put("user", user); } catch (JSONException e) { }

        try { json.put("osm_id", osmId); } catch (JSONException e) { }
        try { json.put("osm_version", osmVersion); } catch (JSONException e) { }
        try { json.put("osm_date", osmDate); } catch (JSONException e) { }

        try { json.put("approved", approved); } catch(JSONException e) { }
        try { json.put("difficulty", difficulty); } catch(JSONException e) { }
        // Uses the same waymark rule as getExtraParams: the spec string when the marker has one,
        // otherwise its JSON object.
        try{json.put("waymark", waymark.hasSpec() ? waymark.getSpec() : waymark.toJson());}catch(JSONException e){ }
        try { json.put("color", color); } catch(JSONException e) { }
        try { json.put("name", name); } catch(JSONException e) { }
        try { json.put("path", path); } catch (JSONException e) { }
        try { json.put("length", length); } catch(JSONException e) { }

        try { json.put("duration_there", durationThere); } catch(JSONException e) { }
        try { json.put("duration_back", durationBack); } catch(JSONException e) { }
        try { json.put("elevation_min", elevationMin); } catch(JSONException e) { }
        try { json.put("elevation_max", elevationMax); } catch(JSONException e) { }
        try { json.put("elevation_gain", elevationGain); } catch(JSONException e) { }
        try { json.put("elevation_loss", elevationLoss); } catch(JSONException e) { }

        try { json.put("lat_min", latMin); } catch(JSONException e) { }
        try { json.put("lat_max", latMax); } catch(JSONException e) { }
        try { json.put("lon_min", lonMin); } catch(JSONException e) { }
        try { json.put("lon_max", lonMax); } catch(JSONException e) { }

        try { json.put("description", description); } catch(JSONException e) { }
        try { json.put("date_created", dateCreated); } catch (JSONException e) { }

        try { json.put("source", source); } catch(JSONException e) { }

        try { json.put("is_segment", isSegment); } catch(JSONException e) { }
        try { json.put("coincident_trail_ids", coincidentTrailIds); } catch(JSONException e) { }
        try { json.put("coincident_trails", coincidentTrails); } catch(JSONException e) { }
        try { json.put("branches", branches); } catch(JSONException e) { }

        try { json.put("peak_ids", peakIds); } catch(JSONException e) { }
        try { json.put("peaks", peaks); } catch(JSONException e) { }

        try { json.put("cpe_begin", cpeBegin); } catch(JSONException e) { }
        try { json.put("cpe_end", cpeEnd); } catch(JSONException e) { }

        try{ json.put("distance", distance); } catch(JSONException e) { }

        return json.getJson();
    }

    //endregion

    //region GETTERS

    public GeoPath getPath() {
        return path;
    }

    public GeoBounds getBounds() {
        // Built from the stored min/max fields, which hold 0 until JSON sets them.
        return new GeoBounds(this.latMin, this.latMax, this.lonMin, this.lonMax);
    }

    public UserProfile getUser() {
        return user;
    }

    public Marker getWaymark() {
        return waymark;
    }

    public PeakSource getSource() {
        return source;
    }

    public ArrayList<Long> getCoincidentTrailIds() {
        // While unset, each call returns a new empty list, so items added to it are not kept on
        // the trail; setCoincidentTrailIds stores a list.
        return this.coincidentTrailIds != null ? this.coincidentTrailIds : new ArrayList<>();
    }

    public ArrayList<Trail> getCoincidentTrails() {
        return this.coincidentTrails != null ? this.coincidentTrails : new ArrayList<>();
    }

    public ArrayList<Trail> getBranches() {
        return this.branches != null ? this.branches : new ArrayList<>();
    }

    public LatLng getCenter() {
        // The plain midpoint of the stored bounds: lat 46..47 and lon 7..9 give (46.5, 8.0).
        return new LatLng((latMin + latMax) / 2d, (lonMin + lonMax) / 2d);
    }

    /**
     * First point of the path, or the centre of the stored bounds when the path is empty.
     */
    public LatLng getStartPoint() {
        return path.isEmpty() ? getCenter() : path.get(0).toLatLng();
    }

    //endregion

    //region SETTERS

    public void setPath(GeoPath path) {
        // The setters store the given reference without copying; setPath does not update length or
        // the bounds fields.
        this.path = path;
    }

    public void setDateCreated(Calendar calendar) {
        this.dateCreated = calendar;
    }

    public void setOsmDate(Calendar calendar) {
        this.osmDate = calendar;
    }

    public void setPeakIds(ArrayList<Integer> peakIds) {
        this.peakIds = peakIds;
    }

    public void setPeaks(ArrayList<Peak> peaks) {
        this.peaks = peaks;
    }

    public void setWaymark(Marker waymark) {
        this.waymark = waymark;
    }

    public void setCoincidentTrailIds(ArrayList<Long> coincidentTrailIds) {
        this.coincidentTrailIds = coincidentTrailIds;
    }

    public void setCoincidentTrails(ArrayList<Trail> coincidentTrails) {
        this.coincidentTrails = coincidentTrails;
    }

    //endregion

    //region OTHER METHODS

    public Map<String, String> getExtraParams(Context context) {
        // The fields of a new trail for trail.add, written as toJson writes them. A new map is
        // returned every time, and context is not used.
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("description", description);
        params.put("color", String.valueOf(color));
        params.put("difficulty", String.valueOf(difficulty));
        // The map holds strings only, so a waymark without a spec is sent as the text of its JSON
        // object.
        params.put("waymark", waymark.hasSpec() ? waymark.getSpec() : waymark.toJson().toString());
        params.put("path", path.toJson().toString());
        params.put("length", String.valueOf(length));
        return params;
    }

    @Override
    public String toString() {
        // Lists every field, including nested user, path and lists through their own toString.
        return "PFTrail{" +
                "id=" + id +
                ", userId=" + userId +
                ", user=" + user +
                ", osmId=" + osmId +
                ", osmVersion=" + osmVersion +
                ", osmDate=" + osmDate +
                ", approved=" + approved +
                ", difficulty=" + difficulty +
                ", waymark=" + waymark +
                ", color=" + color +
                ", name='" + name + '\'' +
                ", path=" + path +
                ", length=" + length +
                ", durationThere=" + durationThere +
                ", durationBack=" + durationBack +
                ", elevationMin=" + elevationMin +
                ", elevationMax=" + elevationMax +
                ", elevationGain=" + elevationGain +
                ", elevationLoss=" + elevationLoss +
                ", latMin=" + latMin +
                ", latMax=" + latMax +
                ", lonMin=" + lonMin +
                ", lonMax=" + lonMax +
                ", description='" + description + '\'' +
                ", dateCreated=" + dateCreated +
                ", source=" + source +
                ", isSegment=" + isSegment +
                ", coincidentTrailIds=" + coincidentTrailIds +
                ", coincidentTrails=" + coincidentTrails +
                ", branches=" + branches +
                ", peakIds=" + peakIds +
                ", peaks=" + peaks +
                ", cpeBegin=" + cpeBegin +
                ", cpeEnd=" + cpeEnd +
                ", distance=" + distance +
                '}';
    }

    //endregion

    public static class TrailPoint implements JsonSerializable {
        /**
         * trailId 0 and position -1 are the defaults that isEmpty and toString treat as unset;
         * location stays null until setLocation runs.
         */
        public long trailId = 0;
        public int position = -1;
        public double[] location = null;

        /**
         * Kept only in memory: the JSON constructor and toJson ignore it.
         */
        public Object tag = null;

        public TrailPoint() {
        }

        public TrailPoint(long id, int position) {
            this.trailId = id;
            this.position = position;
        }

        /**
         * Reads the keys that toJson writes.
         */
        public TrailPoint(JSONObject json) {
            try { this.trailId = json.getLong("trail_ids"); } catch (JSONException e) { }
            try { this.position = json.getInt("position"); } catch (JSONException e) { }
            // The location array needs at least two numbers; a shorter one throws and leaves
            // location null, and a longer one uses only the first two.
            try { setLocation(json.getJSONArray("location").getDouble(0), json.getJSONArray("location").getDouble(1)); } catch (JSONException e) { }
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try { json.put("trail_ids", this.trailId); } catch (JSONException e) { }
            try { json.put("position", this.position); } catch (JSONException e) { }
            // Location is written only when it holds both coordinates, so a point without one has
            // no "location" key.
            if(this.location != null && this.location.length >= 2) {
                JSONArray array = new JSONArray();
                try {
                    array.put(this.location[0]);
                    array.put(this.location[1]);
                    json.put("location", array);
                }catch (JSONException e) { }
            }
            return json;
        }

        public boolean isEmpty() {
            // A trailId of 0 or below is always empty; otherwise a position of 0 or more is
            // enough, and only then does a null location make it empty. Example: id 12, position
            // -1, location null gives true.
            return this.trailId <= 0 ? true : this.position >= 0 ? false : this.location == null ? true : false;
        }

        public void setLocation(double lat, double lon) {
            // A new array is made each time, so an array that was handed out earlier keeps its old
            // values.
            location = new double[2];
            location[0] = lat;
            location[1] = lon;
        }

        public double getLatitude() {
            // Returns 0 rather than throwing when no location is set; getLongitude does the same.
            if (location != null && location.length >= 2) {
                return location[0];
            } else {
                return 0;
            }
        }

        public double getLongitude() {
            if (location != null && location.length >= 2) {
                return location[1];
            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            // Position takes precedence over location: id 12 with position 3 gives "12:3"; id 12
            // with position -1 and location (46.5, 7.9) gives "12:46.5,7.9"; an empty point gives
            // "".
            return this.isEmpty() ? "" : this.position >= 0 ? "" + trailId + ":" + this.position : this.location == null || this.location.length < 2 ? "" : "" + trailId + ":" + location[0] + "," + location[1];
        }
    }

}

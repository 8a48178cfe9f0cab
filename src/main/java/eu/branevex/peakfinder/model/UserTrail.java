/*
 * Models a trail saved by a user: metadata, a snapshot image, a path split into Trail segments,
 * and a pool of coincident trails that segments refer to by id. The JSON constructor and toJson
 * use the same keys, with any unreadable key silently leaving its default. linkCoincidentTrails
 * resolves each segment's coincident ids against the pool through findCoincidentTrail. toUploadMap
 * validates name, snapshot, path and description in that order and then flattens the trail into
 * string parameters for upload; the nested subclass adds a snapshot-removed flag.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Bitmap;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.CacheableRequest;
import eu.branevex.peakfinder.api.Params;

import app.location.BitmapUtils;
import app.location.DateUtils2;
import app.location.JsonListParser;
import app.location.LongListJson;
import app.model.FilterException;
import app.model.JsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTrail extends CacheableRequest {
    /**
     * The trail as returned after removal, plus whether its snapshot was removed as well.
     */
    public static class UserTrailWithRemoval extends UserTrail {
        public boolean snapshotRemoved;
        
        /**
         * The removed trail as usersTrail.remove returns it; any non-zero snapshot_removed counts
         * as removed.
         */
        public UserTrailWithRemoval(JSONObject json) {
            // super(json) reads all the base trail keys first; a missing snapshot_removed is
            // ignored and leaves the flag false.
            super(json);
            try {
                this.snapshotRemoved = json.getInt("snapshot_removed") != 0;
            } catch (JSONException e) {
            }
        }
        
        @Override
        public JSONObject toJson() {
            JsonBuilder jSONObjectBuilder = new JsonBuilder(super.toJson());
            try {
                // Writes 11 for removed; because the constructor treats any non-zero value as
                // removed, this reads back as true.
                jSONObjectBuilder.put("snapshot_removed", this.snapshotRemoved ? 11 : 0);
            } catch (JSONException e) {
            }
            return jSONObjectBuilder.getJson();
        }
    }
    
    /**
     * Ids of trails that coincide with this one, as read from coincident_trail_ids.
     */
    private ArrayList<Long> coincidentTrailIds = new ArrayList();
    /**
     * Pool of coincident Trail objects that findCoincidentTrail searches by id; segments point
     * into it through their own coincident ids.
     */
    private ArrayList<Trail> coincidentTrails = new ArrayList();
    public Calendar dateCreated = null;
    public String description = "";
    public int durationBack = 0;
    public int durationThere = 0;
    public int elevationGain = 0;
    public int elevationLoss = 0;
    public int elevationMax = 0;
    public int elevationMin = 0;
    public int id = 0;
    public int length = 0;
    public double latMax = 0.0d;
    public double latMin = 0.0d;
    public double lonMax = 0.0d;
    public double lonMin = 0.0d;
    public String name = "";
    /**
     * Ordered Trail segments of the route; toUploadMap requires at least one, and a non-empty path
     * in the first.
     */
    private ArrayList<Trail> path = new ArrayList();
    public Bitmap snapshot = null;
    public String snapshotUrl = "";
    public UserProfile user = null;
    public int userId = 0;
    
    public UserTrail() {
    }
    
    /**
     * Each key is read in its own try block with the exception swallowed without logging, so a
     * missing or mistyped key leaves that field at its default. If a list key is missing, that
     * list stays the empty list from its initializer.
     */
    public UserTrail(JSONObject json) {
        try {
            this.id = json.getInt("id");
        } catch (JSONException th) {
        }
        try {
            this.userId = json.getInt("user_id");
        } catch (JSONException th2) {
        }
        try {
            this.user = new UserProfile(json.getJSONObject("user"));
        } catch (JSONException th3) {
        }
        try {
            this.name = json.getString("name");
        } catch (JSONException th4) {
        }
        try {
            this.snapshotUrl = json.getString("snapshot_url");
        } catch (JSONException th5) {
        }
        try {
            // The snapshot string is turned into a Bitmap by BitmapUtils.decodeBase64Bitmap; if
            // the key is missing, snapshot stays null and toUploadMap will reject the trail.
            this.snapshot = BitmapUtils.decodeBase64Bitmap(json.getString("snapshot"));
        } catch (JSONException th6) {
        }
        try {
            this.path = JsonListParser.toListOrDefault(json.getJSONArray("path"), Trail.class, new ArrayList());
        } catch (JSONException th7) {
        }
        try {
            this.coincidentTrailIds = JsonListParser.toListOrDefault(json.getJSONArray("coincident_trail_ids"), Long.class, new ArrayList());
        } catch (JSONException th8) {
        }
        try {
            this.coincidentTrails = JsonListParser.toListOrDefault(json.getJSONArray("coincident_trails"), Trail.class, new ArrayList());
        } catch (JSONException th9) {
        }
        try {
            this.length = json.getInt("length");
        } catch (JSONException th10) {
        }
        try {
            this.durationThere = json.getInt("duration_there");
        } catch (JSONException th11) {
        }
        try {
            this.durationBack = json.getInt("duration_back");
        } catch (JSONException th12) {
        }
        try {
            this.elevationGain = json.getInt("elevation_gain");
        } catch (JSONException th13) {
        }
        try {
            this.elevationLoss = json.getInt("elevation_loss");
        } catch (JSONException th14) {
        }
        try {
            this.elevationMin = json.getInt("elevation_min");
        } catch (JSONException th15) {
        }
        try {
            this.elevationMax = json.getInt("elevation_max");
        } catch (JSONException th16) {
        }
        try {
            this.latMin = json.getDouble("lat_min");
        } catch (JSONException th17) {
        }
        try {
            this.latMax = json.getDouble("lat_max");
        } catch (JSONException th18) {
        }
        try {
            this.lonMin = json.getDouble("lon_min");
        } catch (JSONException th19) {
        }
        try {
            this.lonMax = json.getDouble("lon_max");
        } catch (JSONException th20) {
        }
        try {
            this.description = json.getString("description");
        } catch (JSONException th21) {
        }
        try {
            // If date_created is missing, dateCreated stays null.
            this.dateCreated = DateUtils2.parseDate(json.getString("date_created"));
        } catch (JSONException th22) {
        }
    }
    
    // Attaches the coincident trails referenced by each path segment; returns how many were attached
    public int linkCoincidentTrails(boolean asCopy) {
        // Walks every segment and each of its coincident ids, appending the matching pool trail to
        // that segment's coincident list; ids with no match in the pool are skipped. With asCopy a
        // new Trail built from the match is added, otherwise the pool instance itself is shared.
        // Nothing is deduplicated, so a second call appends the same trails again. Example:
        // segments with ids [5, 7] and [7] against a pool holding only 7 add two trails and return
        // 2.
        int numLinked = 0;
        for (Trail pf : this.path) {
            for (Long coincidentId : pf.getCoincidentTrailIds()) {
                Trail pf2 = findCoincidentTrail(coincidentId);
                if (pf2 != null) {
                    ArrayList<Trail> linked = pf.getCoincidentTrails();
                    if (asCopy) {
                        linked.add(new Trail(pf2));
                    } else {
                        linked.add(pf2);
                    }
                    numLinked++;
                }
            }
        }
        return numLinked;
    }
    
    public Trail findCoincidentTrail(long id) {
        // Linear scan returning the first pool trail whose id matches, or null if none does.
        for (Trail pf : this.coincidentTrails) {
            if (pf.id == id) {
                return pf;
            }
        }
        return null;
    }
    
    public String getDisplayName(Context context) {
        // A null, empty or whitespace-only name falls back to the localized unnamed-trail string;
        // otherwise the name is returned untrimmed.
        String str = this.name;
        if (str != null) {
            if (str.trim().length() != 0) {
                return this.name;
            }
        }
        return context.getString(R.string.Unnamed_trail);
    }
    
    @Override
    public JSONObject toJson() {
        // Writes the same keys the JSON constructor reads, each put in its own try block so one
        // failure drops only that key.
        JsonBuilder jSONObjectBuilder = new JsonBuilder();
        try {
            jSONObjectBuilder.put("id", this.id);
        } catch (JSONException e) {
        }
        try {
            jSONObjectBuilder.put("user_id", this.userId);
        } catch (JSONException e2) {
        }
        try {
            jSONObjectBuilder.put("user", this.user);
        } catch (JSONException e3) {
        }
        try {
            jSONObjectBuilder.put("name", this.name);
        } catch (JSONException e4) {
        }
        try {
            jSONObjectBuilder.put("snapshot_url", this.snapshotUrl);
        } catch (JSONException e5) {
        }
        try {
            jSONObjectBuilder.put("snapshot", this.snapshot);
        } catch (JSONException e6) {
        }
        try {
            jSONObjectBuilder.put("path", this.path);
        } catch (JSONException e7) {
        }
        try {
            jSONObjectBuilder.put("coincident_trail_ids", this.coincidentTrailIds);
        } catch (JSONException e8) {
        }
        try {
            jSONObjectBuilder.put("coincident_trails", this.coincidentTrails);
        } catch (JSONException e9) {
        }
        try {
            jSONObjectBuilder.put("length", this.length);
        } catch (JSONException e10) {
        }
        try {
            jSONObjectBuilder.put("duration_there", this.durationThere);
        } catch (JSONException e11) {
        }
        try {
            jSONObjectBuilder.put("duration_back", this.durationBack);
        } catch (JSONException e12) {
        }
        try {
            jSONObjectBuilder.put("elevation_gain", this.elevationGain);
        } catch (JSONException e13) {
        }
        try {
            jSONObjectBuilder.put("elevation_loss", this.elevationLoss);
        } catch (JSONException e14) {
        }
        try {
            jSONObjectBuilder.put("elevation_min", this.elevationMin);
        } catch (JSONException e15) {
        }
        try {
            jSONObjectBuilder.put("elevation_max", this.elevationMax);
        } catch (JSONException e16) {
        }
        try {
            jSONObjectBuilder.put("lat_min", this.latMin);
        } catch (JSONException e17) {
        }
        try {
            jSONObjectBuilder.put("lat_max", this.latMax);
        } catch (JSONException e18) {
        }
        try {
            jSONObjectBuilder.put("lon_min", this.lonMin);
        } catch (JSONException e19) {
        }
        try {
            jSONObjectBuilder.put("lon_max", this.lonMax);
        } catch (JSONException e20) {
        }
        try {
            jSONObjectBuilder.put("description", this.description);
        } catch (JSONException e21) {
        }
        try {
            // dateCreated is formatted with DateUtils2.toDefaultString; the constructor reads it
            // back with DateUtils2.parseDate.
            jSONObjectBuilder.put("date_created", DateUtils2.toDefaultString(this.dateCreated));
        } catch (JSONException e22) {
        }
        return jSONObjectBuilder.getJson();
    }
    
    /**
     * Returns the live list, not a copy, so changes by the caller change this trail.
     */
    public ArrayList<Trail> getPath() {
        return this.path;
    }
    
    /**
     * Checks run in this order and the first failure throws: trimmed name over 50 characters, no
     * snapshot, no segment or an empty first segment path, trimmed description over 500
     * characters. A name of 51 characters after trimming fails before the snapshot is looked at.
     * Each message comes from string resources, or from a fixed English text when context is null.
     */
    public Map<String, String> toUploadMap(Context context) throws FilterException {
        if (this.name.trim().length() > 50) {
            if (context == null) {
                throw new FilterException("Name too ling");
            }
            throw new FilterException(context.getString(R.string.Name_too_long));
        } else if (this.snapshot == null) {
            if (context == null) {
                throw new FilterException("Missing snapshot");
            }
            throw new FilterException(context.getString(R.string.Missing_snapshot));
        } else if (this.path.size() == 0 || this.path.get(0).path.size() == 0) {
            if (context == null) {
                throw new FilterException("Missing path");
            }
            throw new FilterException(context.getString(R.string.Missing_path));
        } else if (this.description.trim().length() > 500) {
            if (context == null) {
                throw new FilterException("Description too ling");
            }
            throw new FilterException(context.getString(R.string.Description_too_long));
        } else {
            JSONArray jSONArray = new JSONArray();
            // Each segment becomes an object with its trail id, plus its coincident ids and its
            // path each encoded to a JSON string inside the object. If any put throws, that
            // segment is left out of the array without notice.
            for (Trail pf : this.path) {
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("trail_id", pf.id);
                    jSONObject.put("coincident_trail_ids", LongListJson.toJsonArray(pf.getCoincidentTrailIds()).toString());
                    jSONObject.put("path", pf.getPath().toJson().toString());
                    jSONArray.put(jSONObject);
                } catch (JSONException e) {
                }
            }
            // The upload parameters: name and description untrimmed, path as the JSON array text,
            // and the snapshot encoded by BitmapUtils.toBase64WithFormat with JPEG compression.
            Params errorContextMap = new Params();
            errorContextMap.put("name", this.name);
            errorContextMap.put("path", jSONArray.toString());
            if (this.snapshot != null) {
                errorContextMap.put("snapshot", BitmapUtils.toBase64WithFormat(this.snapshot, Bitmap.CompressFormat.JPEG));
            }
            errorContextMap.put("description", this.description);
            return errorContextMap;
        }
    }
    
    public void setPath(ArrayList<Trail> arrayList) {
        // Replaces the list reference; the caller's list is kept, not copied.
        this.path = arrayList;
    }
    
    @Override
    public String toString() {
        // Lists every field; the snapshot appears as the Bitmap object's toString, not its image
        // data.
        return "PFUsersTrail{id=" + this.id + ", userId=" + this.userId + ", user=" + this.user + ", name='" + this.name + '\'' + ", snapshotUrl='" + this.snapshotUrl + '\'' + ", snapshot=" + this.snapshot + ", path=" + this.path + ", coincidentTrailIds=" + this.coincidentTrailIds + ", coincidentTrails=" + this.coincidentTrails + ", length=" + this.length + ", durationThere=" + this.durationThere + ", durationBack=" + this.durationBack + ", elevationGain=" + this.elevationGain + ", elevationLoss=" + this.elevationLoss + ", elevationMin=" + this.elevationMin + ", elevationMax=" + this.elevationMax + ", latMin=" + this.latMin + ", latMax=" + this.latMax + ", lonMin=" + this.lonMin + ", lonMax=" + this.lonMax + ", description='" + this.description + '\'' + ", dateCreated=" + this.dateCreated + '}';
    }
}

/*
 * Groups several offline stores as nested classes, each backed by its own private
 * SharedPreferences file: per-user include and exclude map zones, activity and friends-activity
 * lists, a record in progress with its peaks and track, the last few device locations, and the
 * record privacy preference. The instance classes load their data in the constructor, and those
 * with a save method keep changes in memory until it is called. The static clear methods work on
 * the files directly and need no instance. clearAll calls one clear method for each store in turn.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.Privacy;
import eu.branevex.peakfinder.model.Zone;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.location.JsonArrayConverter;

public class OfflineContent {
    /**
     * A failed clear is only logged, and the next store is still cleared, so no error reaches the
     * caller. With isCommit false every clear reports success, since apply gives no result.
     */
    public static void clearAll(Context context, boolean isCommit) {
        if (UserPreferences.clearPreferences(context, isCommit))
            Log.w("OfflineContent", "Preferences: cleared");
        else
            Log.e("OfflineContent", "Preferences: not cleared");

        if (LastLocations.clearLastLocations(isCommit, context))
            Log.w("OfflineContent", "LastLocations: cleared");
        else
            Log.e("OfflineContent", "LastLocations: not cleared");

        if (SavedRecord.clearSavedRecord(isCommit, context))
            Log.w("OfflineContent", "SavedRecord: cleared");
        else
            Log.e("OfflineContent", "SavedRecord: not cleared");

        if (Activities.clearActivities(context, isCommit))
            Log.w("OfflineContentUser", "Activities: cleared");
        else
            Log.e("OfflineContentUser", "Activities: not cleared");

        if (FriendsActivities.clearFriendsActivities(context, isCommit))
            Log.w("OfflineContentUser", "FriendsActivities: cleared");
        else
            Log.e("OfflineContentUser", "FriendsActivities: not cleared");

        if (EagleEyeZones.clearEagleEye(context, isCommit))
            Log.w("OfflineContentUser", "EagleEyeZones: cleared");
        else
            Log.e("OfflineContentUser", "EagleEyeZones: not cleared");
    }

    /**
     * Zones are kept per user. The file holds one JSON object per user id, each with excludeZones
     * and includeZones arrays of zone objects.
     */
    public static class EagleEyeZones {
        public ArrayList<Zone> excludeZones = new ArrayList<>();
        public ArrayList<Zone> includeZones = new ArrayList<>();

        public EagleEyeZones(Context context) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.eagleEye", Context.MODE_PRIVATE);
            // A user with no entry gets "{}", which parses to an object with neither array. Each
            // lookup below then fails, prints its error and leaves its list empty.
            String dataStr = preferences.getString(String.valueOf(LoggedUser.getUserId(context)), "{}");
            try {
                JSONObject jsonObject = new JSONObject(dataStr);

                // The two lists are parsed in separate try blocks, so a bad include list doesn't
                // cost the exclude list. Within one list, a bad entry ends the loop but keeps the
                // zones already added.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("excludeZones");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject parsedRegion = jsonArray.getJSONObject(i);
                        Zone singleRegion = new Zone(parsedRegion);
                        excludeZones.add(singleRegion);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("includeZones");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject parsedRegion = jsonArray.getJSONObject(i);
                        Zone singleRegion = new Zone(parsedRegion);
                        includeZones.add(singleRegion);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebuilds the whole user entry from the two lists and overwrites the stored one. Each
         * zone becomes an object with name and region, and the region comes from Zone.toJsonArray.
         */
        public boolean save(boolean isCommit, Context context) {
            JSONObject savedData = new JSONObject();
            JSONArray jsonArrayExclude = new JSONArray();
            for (Zone r : excludeZones) {
                JSONObject jsonObjectZone = new JSONObject();
                // A failing put only leaves that field out of the zone object; the zone itself is
                // still written.
                try {
                    jsonObjectZone.put("name", r.name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    jsonObjectZone.put("region", r.toJsonArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArrayExclude.put(jsonObjectZone);
            }
            try {
                savedData.put("excludeZones", jsonArrayExclude);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArrayInclude = new JSONArray();
            for (Zone r : includeZones) {
                JSONObject jsonObjectZone = new JSONObject();
                try {
                    jsonObjectZone.put("name", r.name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    jsonObjectZone.put("region", r.toJsonArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArrayInclude.put(jsonObjectZone);
            }
            try {
                savedData.put("includeZones", jsonArrayInclude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // SAVE
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.eagleEye", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The key is the current user id, as in the constructor, so other users' zones in the
            // same file are left untouched.
            editor.putString(String.valueOf(LoggedUser.getUserId(context)), savedData.toString());
            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }

        public boolean isLocationAllowed(Location location) {
            return isPointAllowed(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        /**
         * When both lists are empty, every point is refused. Otherwise a point must lie in an
         * include zone, or there must be no include zones, and it must lie in no exclude zone.
         * Example with only exclude zones set: a point outside all of them gives isIncluded true
         * and isExcluded false, so it is allowed; a point inside one of them is refused.
         */
        public boolean isPointAllowed(LatLng point) {
            if (includeZones.size() == 0 && excludeZones.size() == 0)
                return false;
            boolean isIncluded = isIncluded(point);
            boolean isExcluded = isExcluded(point);

            return isIncluded && !isExcluded;
        }

        /**
         * An empty include list counts the whole map as included; isPointAllowed relies on this
         * for the exclude-only case.
         */
        public boolean isIncluded(LatLng point) {
            if (includeZones.size() == 0)
                return true;
            for (Zone region : includeZones)
                if (region.containsPoint(point))
                    return true;
            return false;
        }

        public boolean isExcluded(LatLng point) {
            for (Zone region : excludeZones)
                if (region.containsPoint(point))
                    return true;
            return false;
        }

        /**
         * Resets only the current user's entry to an empty object instead of removing the key; the
         * constructor reads that back as two empty lists.
         */
        public static boolean clearEagleEye(Context context, boolean isCommit) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.eagleEye", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(String.valueOf(LoggedUser.getUserId(context)), "{}");
            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }
    }

    /**
     * Fills this JSONArray with the objects stored under data. The first element that isn't a JSON
     * object stops the copy, and the ones before it are kept.
     */
    public static class FriendsActivities extends JSONArray {
        public FriendsActivities(Context context) {
            String dataStr = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.friendsActivities",
                    Context.MODE_PRIVATE).getString("data", "[]");
            try {
                JSONArray jsonArray = new JSONArray(dataStr);
                for (int i = 0; i < jsonArray.length(); i++)
                    put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears the whole friendsActivities file, not just the data key.
         */
        public static boolean clearFriendsActivities(Context context, boolean isCommit) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.friendsActivities",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }
    }

    /**
     * Loads the same way as FriendsActivities, but from the activities file.
     */
    public static class Activities extends JSONArray {
        public Activities(Context context) {
            String dataStr = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.activities",
                    Context.MODE_PRIVATE).getString("data", "[]");
            try {
                JSONArray jsonArray = new JSONArray(dataStr);
                for (int i = 0; i < jsonArray.length(); i++)
                    put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static boolean clearActivities(Context context, boolean isCommit) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.activities",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }
    }

    //SAVE TRACK
    public static class SavedRecord {
        /**
         * The defaults below stay in place when a key is missing or its text fails to parse.
         */
        public Record.RecordType type = null;
        public String name = "";
        public ArrayList<PeakDate> peaks = new ArrayList<>();
        public Track2 track = new Track2();

        public SavedRecord(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.savedRecord",
                    Context.MODE_PRIVATE);

            // A missing type passes empty text to Record.RecordType.fromString; what that gives
            // back is decided there.
            type = Record.RecordType.fromString(preferences.getString("type", ""));
            name = preferences.getString("name", "");
            String peakDatesStr = preferences.getString("peakDates", "[]");
            try {
                JSONArray jsonArray = new JSONArray(peakDatesStr);
                // On a parse error, peaks keeps its empty list; track below likewise keeps its
                // blank Track2.
                peaks = PeakDate.fromJsonArray(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonStr = preferences.getString("track", "[]"); // TRACK ARRAY
            try {
                JSONArray array = new JSONArray(jsonStr);
                track = new Track2(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static boolean clearSavedRecord(boolean isCommit, Context context) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.savedRecord",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }

        /**
         * Parses only the stored track, without loading the rest of the record. Returns true only
         * when the track holds at least one point; a missing key, an empty track or unparsable
         * text all give false.
         */
        public static boolean hasTrack(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.savedRecord",
                    Context.MODE_PRIVATE);
            String jsonStr = preferences.getString("track", "[]");
            try {
                JSONArray array = new JSONArray(jsonStr);
                Track2 trackFile = new Track2(array);
                if (trackFile.getAllPoints().size() > 0)
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * type must be non-null here because its value is read. Only the keys that are put change,
         * so if the peaks fail to convert, the earlier peakDates value stays in the file beside
         * the new name and track.
         */
        public boolean save(Context context, boolean isCommit) {
            SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.savedRecord",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("type", type.value);
            editor.putString("name", name);

            try {
                JSONArray jsonArray = JsonArrayConverter.toJsonArray(peaks);
                editor.putString("peakDates", jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            editor.putString("track", track.toJson().toString());

            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }

        /**
         * Builds a Record from these fields through its setters.
         */
        public Record toPeakRecord() {
            Record peakRecord = new Record();
            peakRecord.setType(type);
            peakRecord.name = name;
            peakRecord.setPeakDates(peaks);
            peakRecord.setTrack(track);
            return peakRecord;
        }

        @Override
        public String toString() {
            String out = "";
            return out;
        }
    }

    /**
     * Holds the most recent fixes, oldest first, as JSON objects with lat, lon, alt and accuracy,
     * along with the time of the last save.
     */
    public static class LastLocations extends JSONArray {
        public static long minUpdateIntervalMs = 1000 * 60 * 10; // 10 minutes
        public static int maxLocationCount = 10;
        public Calendar lastUpdated = Calendar.getInstance();
        private ContextWrapper context;

        public LastLocations(Context context) {
            // The wrapper is kept so that save can reach the same preferences file later without a
            // Context argument.
            this.context = new ContextWrapper(context);
            SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.lastLocations",
                    Context.MODE_PRIVATE);

            // Default to one year ago
            lastUpdated.setTimeInMillis(lastUpdated.getTimeInMillis() - 31536000000L);

            try {
                // The 31,536,000,000 ms subtracted above is 365 days. getString always returns
                // text here, either the stored value or the default, so the year-ago value
                // survives only when that text fails to parse with MainActivity.isoDateTimeFormat.
                Date lastUpdateVal = MainActivity.isoDateTimeFormat.parse(preferences.getString("dateUpdated", "2018-01-01 00:00:00"));
                if (lastUpdateVal != null)
                    lastUpdated.setTime(lastUpdateVal);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String dataStr = preferences.getString("data", "[]");
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray = new JSONArray(dataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike the activity lists, each element has its own try, so a bad entry is skipped
            // and the rest still load.
            for (int i = 0; i < jsonArray.length(); i++)
                try {
                    put(jsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        /**
         * Each field is put separately, so one failing put drops only that field.
         */
        public void addLocation(Location location) {
            JSONObject parsedLocation = new JSONObject();
            try {
                parsedLocation.put("lat", location.getLatitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                parsedLocation.put("lon", location.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                parsedLocation.put("alt", location.getAltitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                parsedLocation.put("accuracy", location.getAccuracy());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            put(parsedLocation);

            // New fixes go on the end and old ones come off the front, keeping the newest
            // maxLocationCount. For example, with 10 stored, adding one gives 11, and index 0 is
            // removed.
            while (length() > maxLocationCount)
                remove(0);
        }

        /**
         * Stamps dateUpdated with the current time, which the constructor reads into lastUpdated,
         * and writes the whole array as JSON text under data.
         */
        public boolean save(boolean isCommit) {
            SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.lastLocations",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("dateUpdated", MainActivity.isoDateTimeFormat.format(Calendar.getInstance().getTime()));
            editor.putString("data", toString());

            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }

        /**
         * Loads, appends, trims and saves in one call. Each call rereads the preferences, so it
         * builds on what an earlier save wrote.
         */
        public static boolean saveLocation(Context context, Location location, boolean isCommit) {
            LastLocations locations = new LastLocations(context);
            locations.addLocation(location);
            return locations.save(isCommit);
        }

        public static boolean clearLastLocations(boolean isCommit, Context context) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.lastLocations",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }

        /**
         * Reads the newest stored fix straight from the file without building an instance. With
         * nothing stored, the index is -1; that lookup throws a JSONException, which is caught, so
         * null is returned. A missing field also gives null. The provider is always set to GPS.
         */
        public static Location readLastLocation(Context context) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.lastLocations",
                    Context.MODE_PRIVATE);

            String dataStr = preferences.getString("data", "[]");
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray = new JSONArray(dataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONObject parsedLocation = jsonArray.getJSONObject(jsonArray.length() - 1);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(parsedLocation.getDouble("lat"));
                location.setLongitude(parsedLocation.getDouble("lon"));
                location.setAltitude(parsedLocation.getDouble("alt"));
                location.setAccuracy((float) parsedLocation.getDouble("accuracy"));
                return location;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Works like readLastLocation, but on this instance's array, so it also sees fixes added
         * but not yet saved.
         */
        public Location getLatestLocation() {
            if (length() == 0)
                return null;
            try {
                JSONObject parsedLocation = getJSONObject(length() - 1);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(parsedLocation.getDouble("lat"));
                location.setLongitude(parsedLocation.getDouble("lon"));
                location.setAltitude(parsedLocation.getDouble("alt"));
                location.setAccuracy((float) parsedLocation.getDouble("accuracy"));
                return location;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Holds the privacy level for records, stored as the text value of a Privacy constant.
     */
    public static class UserPreferences {
        public Privacy privacyLevel = Privacy.PUBLIC;

        private ContextWrapper context;

        public UserPreferences(Context context) {
            this.context = new ContextWrapper(context);
            SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.user.preferences",
                    Context.MODE_PRIVATE);
            // A missing key passes the text "public" to Privacy.fromValue. savePreferences writes
            // privacyLevel.value back under the same key.
            privacyLevel = Privacy.fromValue(preferences.getString("recordPrivacyPreference", "public"));
        }

        public boolean savePreferences(boolean isCommit) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("recordPrivacyPreference", privacyLevel.value);

            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }

        /**
         * Static like the other clear methods, so clearAll can wipe the file without first loading
         * the stored level.
         */
        public static boolean clearPreferences(Context context, boolean isCommit) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "eu.branevex.peakfinder.offlineContent.user.preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            if (isCommit)
                return editor.commit();
            else {
                editor.apply();
                return true;
            }
        }
    }
}

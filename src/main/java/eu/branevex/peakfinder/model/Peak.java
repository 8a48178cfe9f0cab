/*
 * Models a mountain peak on top of the base fields of Peak2, read from and written to JSON in
 * which every key is optional. The JSON constructor fills each field on its own, so a missing or
 * mistyped key leaves only that field at its default; toJson writes the fields back onto the base
 * object's JSON. validate checks the editable fields in a fixed order and turns them into request
 * parameters. Summary carries the ascent counters for a peak, and RemoveResult reads the server's
 * answer to a removal.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import app.location.BitmapUtils;
import app.location.JsonArrayParser;
import app.location.JsonListParser;
import app.model.FilterException;
import app.model.JsonBuilder;
import app.json.JsonSerializable;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Peak extends Peak2 {
    public boolean fromTheTop = false;

    public String pictureUrl = "";
    /**
     * Decoded bitmap of the main picture, or null when the JSON carried none. getPictures and
     * validate use it, while hasPicture looks only at pictureUrl.
     */
    public Bitmap picture = null; // picture data
    private UserProfile pictureOwner = null;

    public int continentId = 0;
    public int topRangeId = 0;
    public int rangeId = 0;
    public String rangeName = "";

    /**
     * Both lists start empty and are replaced only when the JSON has the matching array.
     */
    public ArrayList<String> altNames = new ArrayList<>();
    public ArrayList<String> countries = new ArrayList<>();
    /**
     * Kept as the raw JSON object; it is not parsed further here.
     */
    public JSONObject countryRankings = null;

    public String firstAscent = "";
    public String description = "";
    public int timeZoneUtcOffset = 0;


    public int userId = 0;
    public UserProfile user = null;

    public PeakSource source = null;

    private ArrayList<String> pictureSuggestionUrls = new ArrayList<>();
    /**
     * These photos follow the main picture in getPictures.
     */
    private ArrayList<Photo> pictureSuggestions = new ArrayList<>();

    /**
     * Stays null when the JSON had no summary object; getSummary hides that from callers.
     */
    private Summary summary = null;

    /**
     * Counters for a peak, read from and written to the same snake_case keys. Each key is
     * optional, and a missing one keeps its zero default.
     */
    public static class Summary implements JsonSerializable {
        public int ascents = 0;
        public int summits = 0;

        public int ascentsVerified = 0;
        public int summitsVerified = 0;

        /**
         * Twelve slots that stay all zero when the JSON has no monthly array.
         */
        public int[] ascentsByMonth = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        public int[] ascentsByMonthVerified = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        public int ascentRecords = 0;
        public int trekRecords = 0;
        public int plans = 0;

        public Summary() {
        }

        public Summary(JSONObject json) {
            try {
                this.ascents = json.getInt("ascents");
            } catch (JSONException ignored) {
            }
            try {
                this.summits = json.getInt("summits");
            } catch (JSONException ignored) {
            }
            try {
                this.ascentsVerified = json.getInt("ascents_verified");
            } catch (JSONException ignored) {
            }
            try {
                this.summitsVerified = json.getInt("summits_verified");
            } catch (JSONException ignored) {
            }
            try {
                // The current all-zero array is passed to the parser as the fallback value.
                this.ascentsByMonth = JsonArrayParser.toArrayOrDefault(json.getJSONArray("ascents_by_month"), int[].class, this.ascentsByMonth);
            } catch (JSONException ignored) {
            }
            try {
                this.ascentsByMonthVerified = JsonArrayParser.toArrayOrDefault(json.getJSONArray("ascents_by_month_verified"), int[].class, this.ascentsByMonthVerified);
            } catch (JSONException ignored) {
            }
            try {
                this.ascentRecords = json.getInt("ascent_records");
            } catch (JSONException ignored) {
            }
            try {
                this.trekRecords = json.getInt("trek_records");
            } catch (JSONException ignored) {
            }
            try {
                this.plans = json.getInt("plans");
            } catch (JSONException ignored) {
            }
        }

        @Override
        public JSONObject toJson() {
            // Writes all nine keys. A put that throws loses only that key.
            JsonBuilder json = new JsonBuilder();
            try {
                json.put("ascents", this.ascents);
            } catch (JSONException ignored) {
            }
            try {
                json.put("summits", this.summits);
            } catch (JSONException ignored) {
            }
            try {
                json.put("ascents_verified", this.ascentsVerified);
            } catch (JSONException ignored) {
            }
            try {
                json.put("summits_verified", this.summitsVerified);
            } catch (JSONException ignored) {
            }
            try {
                json.put("ascents_by_month", this.ascentsByMonth);
            } catch (JSONException ignored) {
            }
            try {
                json.put("ascents_by_month_verified", this.ascentsByMonthVerified);
            } catch (JSONException ignored) {
            }
            try {
                json.put("ascent_records", this.ascentRecords);
            } catch (JSONException ignored) {
            }
            try {
                json.put("trek_records", this.trekRecords);
            } catch (JSONException ignored) {
            }
            try {
                json.put("plans", this.plans);
            } catch (JSONException ignored) {
            }
            return json.getJson();
        }

        @Override
        public String toString() {
            return "Summary{" +
                    "ascents=" + this.ascents +
                    ", summits=" + this.summits +
                    ", ascentsVerified=" + this.ascentsVerified +
                    ", summitsVerified=" + this.summitsVerified +
                    ", ascentsByMonth=" + Arrays.toString(this.ascentsByMonth) +
                    ", ascentsByMonthVerified=" + Arrays.toString(this.ascentsByMonthVerified) +
                    ", ascentRecords=" + this.ascentRecords +
                    ", trekRecords=" + this.trekRecords +
                    ", plans=" + this.plans +
                    '}';
        }
    }

    public Peak() {
    }

    /**
     * Reads the base fields through Peak2 first, then each optional key in its own try, so one bad
     * key loses only that field.
     */
    public Peak(JSONObject json) {
        super(json);

        try {
            // from_the_top is read as an integer, and only 1 counts as true.
            this.fromTheTop = json.getInt("from_the_top") == 1;
        } catch (JSONException ignored) {
        }

        try {
            this.pictureUrl = json.getString("picture_url");
        } catch (JSONException ignored) {
        }

        try {
            // The picture arrives as a base64 string inside the JSON and is decoded here into a
            // bitmap.
            this.picture = BitmapUtils.decodeBase64Bitmap(json.getString("picture"));
        } catch (JSONException ignored) {
        }

        try {
            this.pictureOwner = new UserProfile(json.getJSONObject("picture_owner"));
        } catch (JSONException ignored) {
        }

        try {
            this.continentId = json.getInt("continent_id");
        } catch (JSONException ignored) {
        }

        try {
            this.topRangeId = json.getInt("top_range_id");
        } catch (JSONException ignored) {
        }

        try {
            this.rangeId = json.getInt("range_id");
        } catch (JSONException ignored) {
        }

        try {
            this.rangeName = json.getString("range_name");
        } catch (JSONException ignored) {
        }

        try {
            this.altNames = JsonListParser.toList(json.getJSONArray("alt_names"), String.class);
        } catch (JSONException ignored) {
        }

        try {
            this.countries = JsonListParser.toList(json.getJSONArray("countries"), String.class);
        } catch (JSONException ignored) {
        }

        try {
            this.countryRankings = json.getJSONObject("country_rankings");
        } catch (JSONException ignored) {
        }

        try {
            this.firstAscent = json.getString("first_ascent");
        } catch (JSONException ignored) {
        }

        try {
            this.description = json.getString("description");
        } catch (JSONException ignored) {
        }

        try {
            this.timeZoneUtcOffset = json.getInt("timezone_utc_offset");
        } catch (JSONException ignored) {
        }

        try {
            this.userId = json.getInt("user_id");
        } catch (JSONException ignored) {
        }

        try {
            this.user = new UserProfile(json.getJSONObject("user"));
        } catch (JSONException ignored) {
        }

        try {
            // A missing key leaves source null, and toJson then leaves it out.
            this.source = PeakSource.fromString(json.getString("source"));
        } catch (JSONException ignored) {
        }

        try {
            // A missing key keeps the empty list set at declaration.
            this.pictureSuggestionUrls = JsonListParser.toListOrDefault(json.getJSONArray("picture_suggestion_urls"), String.class, new ArrayList<>());
        } catch (JSONException ignored) {
        }

        try {
            this.pictureSuggestions = JsonListParser.toListOrDefault(json.getJSONArray("picture_suggestions"), Photo.class, new ArrayList<>());
        } catch (JSONException ignored) {
        }

        try {
            this.summary = new Summary(json.getJSONObject("summary"));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Copies only the base Peak2 fields. Every field declared in this class keeps its default, so
     * summary stays null and getSummary returns an empty one.
     */
    public Peak(Peak2 peak2) {
        this.id = peak2.id;
        this.approved = peak2.approved;
        this.name = peak2.name;
        this.lat = peak2.lat;
        this.lon = peak2.lon;
        this.ele = peak2.ele;
        this.prominence = peak2.prominence;

        this.distance = peak2.distance;
        this.bearing = peak2.bearing;
        this.elevationAngle = peak2.elevationAngle;
    }

    /**
     * Takes the part after the last slash, splits it on underscores and parses the second piece,
     * so "dir/p_42_a.jpg" becomes "p_42_a.jpg" and then 42. A null url, a name with no underscore
     * or a non-numeric second piece gives 0.
     */
    public static int parsePictureId(String url) {
        if (url != null) {
            for (int i = url.length() - 1; i >= 0; i--) {
                if (String.valueOf(url.charAt(i)).equals("/")) {
                    url = url.substring(i + 1);
                    break;
                }
            }

            String[] tmp = url.split("_");
            if (tmp.length >= 2) {
                try {
                    return Integer.parseInt(tmp[1]);
                } catch (Exception ignored) {
                }
            }
            return 0;
        }
        return 0;
    }

    @Override
    public JSONObject toJson() {
        // Starts from the base class's JSON so that both sets of keys end up in one object. A put
        // that throws is logged, and only that key is lost.
        JsonBuilder json = new JsonBuilder(super.toJson());

        try {
            json.put("from_the_top", this.fromTheTop);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("picture_url", this.pictureUrl);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("picture", this.picture);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("picture_owner", this.pictureOwner);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("continent_id", this.continentId);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("top_range_id", this.topRangeId);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("range_id", this.rangeId);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("range_name", this.rangeName);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("alt_names", this.altNames);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("countries", this.countries);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("country_rankings", this.countryRankings);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("first_ascent", this.firstAscent);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("description", this.description);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("timezone_utc_offset", this.timeZoneUtcOffset);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("user_id", this.userId);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            // user, source and summary are written only when set, so a peak without them carries
            // no such keys.
            if (this.user != null) {
                json.put("user", this.user);
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            if (this.source != null) {
                // The source is written as its value field, not as the object.
                json.put("source", this.source.value);
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("picture_suggestion_urls", this.pictureSuggestionUrls);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            json.put("picture_suggestions", this.pictureSuggestions);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        try {
            if (this.summary != null) {
                json.put("summary", this.summary);
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        return json.getJson();
    }

    /**
     * MarkerIcon style for this peak: unapproved peaks are marked apart.
     */
    public int getIconType() {
        return approved ? MarkerIcon.TYPE_DEFAULT : MarkerIcon.TYPE_UNAPPROVED;
    }

    @Override
    public String getDisplayName(Context context) {
        // The elevation is truncated to whole meters before formatting, so 4809.7 is formatted as
        // 4809.
        return this.name + " (" + ElevationFormatter.fromMeters((int) this.ele).format(context) + ")";
    }

    /**
     * The main picture comes first, but only when its bitmap was decoded; the suggestions follow.
     * A new list is built on each call.
     */
    public ArrayList<Photo> getPictures() {
        ArrayList<Photo> pictures = new ArrayList<>();

        if (this.picture != null) {
            pictures.add(new Photo(this.pictureUrl, this.picture));
        }

        pictures.addAll(this.pictureSuggestions);
        return pictures;
    }

    public int getElevationKm() {
        // Rounds down to whole thousands: 4810 gives 4, 999 gives 0, and a negative value such as
        // -500 gives -1.
        return (int) Math.floor(this.ele / 1000.0);
    }

    public String describeFrom(Context context, LatLng latLng, int unitSystem) {
        // Distance from the given point to this peak. It is truncated to an integer before
        // Distance formats it in the requested unit system.
        double distance = DisplayUtils.GeoUtils.distance(latLng.latitude, latLng.longitude, this.lat, this.lon);
        String distanceAsString = Distance.of((int) distance).format(context, unitSystem);
        return this.name + " (" + distanceAsString + ")";
    }

    public UserProfile getPictureOwner() {
        return pictureOwner;
    }

    public int getPictureId() {
        return Peak.parsePictureId(this.pictureUrl);
    }

    /**
     * Returns the stored list itself, so a caller's changes also show up in getPictures.
     */
    public ArrayList<Photo> getPictureSuggestions() {
        return pictureSuggestions;
    }

    public Summary getSummary() {
        // Builds a new empty Summary on each call when none was read. It is not stored, so any
        // changes to it are lost.
        if (this.summary == null) {
            return new Summary();
        }

        return summary;
    }

    public static class RemoveResult extends Peak {
        private String removeReason = "";
        public boolean pictureRemoved = false;
        public ArrayList<String> pictureSuggestionUrlsNotRemoved = new ArrayList<>();
        public ArrayList<Record.PlanRecord> recordRemoveResults = new ArrayList<>();
        public ArrayList<Record.UpdateResult> recordUpdateResults = new ArrayList<>();
        public String removeError = "";

        public String mailToOwner = "";
        public String mailToOwnerError = "";

        private String error = "";

        /**
         * The server returns the removed peak's fields together with the keys below.
         */
        public RemoveResult(JSONObject json) {
            // Peak fields are read by super first; each removal key below is optional in the same
            // way.
            super(json);

            try {
                this.removeReason = json.getString("remove_reason");
            } catch (JSONException ignored) {
            }

            try {
                // picture_removed is an integer flag, and only 1 counts as true.
                this.pictureRemoved = json.getInt("picture_removed") == 1;
            } catch (JSONException ignored) {
            }

            try {
                this.pictureSuggestionUrlsNotRemoved = JsonListParser.toListOrDefault(json.getJSONArray("picture_suggestion_urls_not_removed"), String.class, new ArrayList<>());
            } catch (JSONException ignored) {
            }

            try {
                this.recordRemoveResults = JsonListParser.toListOrDefault(json.getJSONArray("record_remove_results"), Record.PlanRecord.class, new ArrayList<>());
            } catch (JSONException ignored) {
            }

            try {
                this.recordUpdateResults = JsonListParser.toListOrDefault(json.getJSONArray("record_update_results"), Record.UpdateResult.class, new ArrayList<>());
            } catch (JSONException ignored) {
            }

            try {
                this.removeError = json.getString("remove_error");
            } catch (JSONException ignored) {
            }

            try {
                this.mailToOwner = json.getString("mail_to_owner");
            } catch (JSONException ignored) {
            }

            try {
                this.mailToOwnerError = json.getString("mail_to_owner_error");
            } catch (JSONException ignored) {
            }

            try {
                this.error = json.getString("error");
            } catch (JSONException ignored) {
            }
        }

        @Override
        public JSONObject toJson() {
            // Writes only the removal keys below, not the peak fields that the constructor read
            // through super.
            JsonBuilder json = new JsonBuilder();

            try {
                json.put("remove_reason", this.removeReason);
            } catch (JSONException ignored) {
            }

            try {
                json.put("picture_removed", this.pictureRemoved);
            } catch (JSONException ignored) {
            }

            try {
                json.put("picture_suggestion_urls_not_removed", this.pictureSuggestionUrlsNotRemoved);
            } catch (JSONException ignored) {
            }

            try {
                json.put("record_remove_results", this.recordRemoveResults);
            } catch (JSONException ignored) {
            }

            try {
                json.put("record_update_results", this.recordUpdateResults);
            } catch (JSONException ignored) {
            }

            try {
                json.put("remove_error", this.removeError);
            } catch (JSONException ignored) {
            }

            try {
                json.put("mail_to_owner", this.mailToOwner);
            } catch (JSONException ignored) {
            }

            try {
                json.put("mail_to_owner_error", this.mailToOwnerError);
            } catch (JSONException ignored) {
            }

            try {
                json.put("error", this.error);
            } catch (JSONException ignored) {
            }

            return json.getJson();
        }

        /**
         * Counts the entries of recordRemoveResults that report a failure (isSuccess() is false);
         * the dialog shows this count as errors. The pictureRemoved flag is not included.
         */
        public int countRemovedPictures() {
            int count = 0;

            for (Record.PlanRecord r : this.recordRemoveResults) {
                if (!r.isSuccess()) {
                    count++;
                }
            }

            return count;
        }

        public int countUpdatedRecords() {
            int count = 0;

            // Counts the update results that report an error, as the dialog shows them as errors.
            for (Record.UpdateResult r : this.recordUpdateResults) {
                if (r.hasError()) {
                    count++;
                }
            }

            return count;
        }

        public boolean hasMailToOwnerError() {
            // True only for non-null text that has something besides whitespace.
            return this.mailToOwnerError != null && this.mailToOwnerError.trim().length() > 0;
        }

        @Override
        public String toString() {
            return "RemoveResult{" +
                    "removeReason='" + this.removeReason + '\'' +
                    ", pictureRemoved=" + this.pictureRemoved +
                    ", pictureSuggestionUrlsNotRemoved=" + this.pictureSuggestionUrlsNotRemoved +
                    ", recordRemoveResults=" + this.recordRemoveResults +
                    ", recordUpdateResults=" + this.recordUpdateResults +
                    ", recordsError='" + this.removeError + '\'' +
                    ", mailToOwner='" + this.mailToOwner + '\'' +
                    ", mailToOwnerError='" + this.mailToOwnerError + '\'' +
                    ", error='" + this.error + '\'' +
                    '}';
        }
    }

    public boolean hasPicture() {
        // Judged by the URL text alone, so a peak whose bitmap was not decoded can still report a
        // picture.
        return this.pictureUrl != null && this.pictureUrl.trim().length() > 0;
    }

    public boolean hasId() {
        // Only a positive id counts; zero or negative means no id.
        return this.id > 0;
    }

    /**
     * Validates the peak and builds the request parameters for it.
     *
     * @throws FilterException if a value is missing or out of bounds
     */
    public Map<String, String> validate(Context context) throws FilterException {
        // The checks run in this order, and the first one that fails throws. With a null context
        // the English text is used, otherwise the localized string. The name must be 1 to 35
        // characters after trimming.
        if (this.name.trim().length() == 0) {
            if (context == null) {
                throw new FilterException("Name too short");
            }
            throw new FilterException(context.getString(R.string.Name_too_short));
        }

        if (this.name.trim().length() > 35) {
            if (context == null) {
                throw new FilterException("Name too long");
            }
            throw new FilterException(context.getString(R.string.Name_too_long));
        }

        // The count is checked before blank names are dropped, so six entries that include a blank
        // one still fail.
        if (altNames.size() > 5) {
            if (context == null) {
                throw new FilterException("Alternative names count limit exceeded");
            }
            throw new FilterException(context.getString(R.string.Alternative_names_count_limit_exceeded));
        }

        // Removes blank names from the field itself, so this call changes the peak. The i-- checks
        // again the index the next entry moved into, so ["a", "", " ", "b"] becomes ["a", "b"].
        for (int i = 0; i < altNames.size(); i++) {
            if (altNames.get(i).trim().length() == 0) {
                altNames.remove(i);
                i--;
            }
        }

        for (String n : altNames) {
            if (n.trim().length() > 35) {
                if (context == null) {
                    throw new FilterException("Alternative name too long (" + n + ")");
                }
                throw new FilterException(context.getString(R.string.Alternative_name_too_long) + " (" + n + ")");
            }
        }

        // A range id of 0 counts as no range chosen.
        if (this.rangeId == 0) {
            if (context == null) {
                throw new FilterException("Missing mountain range");
            }
            throw new FilterException(context.getString(R.string.Missing_mountain_range));
        }

        if (this.countries.size() == 0) {
            if (context == null) {
                throw new FilterException("Missing country");
            }
            throw new FilterException(context.getString(R.string.Missing_country));
        }

        // Together with the check above, a peak needs one to three countries.
        if (this.countries.size() > 3) {
            if (context == null) {
                throw new FilterException("Countries count limit exceeded");
            }
            throw new FilterException(context.getString(R.string.Countries_count_limit_exceeded));
        }

        // Only the exact point 0,0 counts as missing; either coordinate may be zero on its own.
        if (this.lat == 0 && this.lon == 0) {
            if (context == null) {
                throw new FilterException("Missing location");
            }
            throw new FilterException(context.getString(R.string.Missing_location));
        }

        if (this.ele == 0) {
            if (context == null) {
                throw new FilterException("Missing elevation");
            }
            throw new FilterException(context.getString(R.string.Missing_elevation));
        }

        // Together with the zero check above, the elevation must be above 0 and at most 8848.
        if (this.ele < 0 || this.ele > 8848) {
            if (context == null) {
                throw new FilterException("Elevation out of bounds");
            }
            throw new FilterException(context.getString(R.string.Elevation_out_of_bounds));
        }

        // Prominence may be 0 but must stay between 0 and 8848 and may not exceed the elevation.
        // For example, ele 3000 with prominence 3200 fails at the next check.
        if (this.prominence < 0 || this.prominence > 8848) {
            if (context == null) {
                throw new FilterException("Prominence out of bounds");
            }
            throw new FilterException(context.getString(R.string.Prominence_out_of_bounds));
        }

        if (this.prominence > this.ele) {
            if (context == null) {
                throw new FilterException("Prominence higher than peak");
            }
            throw new FilterException(context.getString(R.string.Prominence_higher_than_the_peak));
        }

        // The limits apply to trimmed text, but the untrimmed values are the ones put into the
        // parameters.
        if (this.firstAscent.trim().length() > 45) {
            if (context == null) {
                throw new FilterException("First ascent text too long");
            }
            throw new FilterException(context.getString(R.string.First_ascent_text_too_long));
        }

        if (this.description.trim().length() > 200) {
            if (context == null) {
                throw new FilterException("Description too long");
            }
            throw new FilterException(context.getString(R.string.Description_too_long));
        }

        // Alt names and countries are sent as JSON array strings, such as ["x","y"].
        JSONArray jsonAltNames = new JSONArray();
        for (String an : altNames) {
            jsonAltNames.put(an);
        }

        JSONArray jsonCountries = new JSONArray();
        for (String c : countries) {
            jsonCountries.put(c);
        }

        Params params = new Params();
        // An id above zero marks an existing peak; a new one is sent without it.
        if (this.id > 0) params.putInt("id", this.id);
        params.putBoolean("from_the_top", this.fromTheTop);
        params.put("name", this.name);
        params.put("alt_names", jsonAltNames.toString());

        // The bitmap is sent as base64 JPEG only when one is loaded; otherwise the parameters have
        // no picture key.
        if (this.picture != null) {
            params.put("picture", BitmapUtils.toBase64WithFormat(this.picture, Bitmap.CompressFormat.JPEG));
        }

        params.putInt("range_id", this.rangeId);
        params.put("countries", jsonCountries.toString());
        params.putDouble("lat", this.lat);
        params.putDouble("lon", this.lon);
        params.putDouble("ele", this.ele);
        params.putDouble("prominence", this.prominence);
        params.put("first_asc", this.firstAscent);
        params.put("descr", this.description);
        return params;
    }

    @Override
    public String toString() {
        return "PFPeak{" +
                "fromTheTop=" + fromTheTop +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", picture=" + picture +
                ", pictureOwner=" + pictureOwner +
                ", continentId=" + continentId +
                ", topRangeId=" + topRangeId +
                ", rangeId=" + rangeId +
                ", rangeName='" + rangeName + '\'' +
                ", altNames=" + altNames +
                ", countries=" + countries +
                ", countryRankings=" + countryRankings +
                ", firstAscent='" + firstAscent + '\'' +
                ", description='" + description + '\'' +
                ", timeZoneUTCOffset=" + timeZoneUtcOffset +
                ", userId=" + userId +
                ", user=" + user +
                ", source=" + source +
                ", pictureSuggestionUrls=" + pictureSuggestionUrls +
                ", pictureSuggestions=" + pictureSuggestions +
                ", summary=" + summary +
                '}';
    }
}

/*
 * Models one activity record: an ascent, a trek, or a plan of either kind. It is filled from a
 * JSON row key by key, written back out through toJson, and checked and turned into upload
 * parameters through toUploadMap. The peaks visited are held in four parallel lists (ids, summit
 * dates, names, elevations) that are read by index, plus a list of Peak objects that is searched
 * by id. setPeakDates refills all of these together, and the readers return empty output when the
 * list lengths disagree. Two nested subclasses read the same row with extra outcome keys and judge
 * success from those strings.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import app.location.BitmapUtils;
import app.location.DateUtils2;
import app.location.JsonListParser;
import app.model.FilterException;
import app.model.JsonBuilder;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.CacheableRequest;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field starts at a default (0, empty string, empty list, ASCENT or null), and the JSON
 * constructor leaves that default in place for any key it cannot read.
 */
public class Record extends CacheableRequest {
    /**
     * Zero marks a record that has not been stored yet. toUploadMap builds the full, validated
     * create payload for it, and any other value gets the shorter edit payload.
     */
    public int id = 0;
    public long stravaId = 0;
    /**
     * Filled from user_id and written back by toJson, but getUserId does not read it and takes the
     * id from user instead.
     */
    public int userId = 0;
    private UserProfile user = null;
    /**
     * Stays ASCENT when the type key is missing and also when its string matches no constant.
     */
    private RecordType type = RecordType.ASCENT;
    public boolean verified = false;
    public String name = "";
    /**
     * peakIds, summitDates, peakNames and peakEles are parallel: index i in each describes the
     * same peak visit. getPeakDates and getPeakNamesText return empty output when the lengths they
     * rely on differ.
     */
    private ArrayList<Integer> peakIds = new ArrayList<>();
    private ArrayList<Calendar> summitDates = new ArrayList<>();
    private ArrayList<String> peakNames = new ArrayList<>();
    private ArrayList<Float> peakEles = new ArrayList<>();
    /**
     * Searched by id rather than by index, so its order need not match peakIds. getPeak and
     * getPeakDates both scan it in full.
     */
    private ArrayList<Peak> peaks = new ArrayList<>();
    public int peaksMinH = 0;
    public int peaksMaxH = 0;
    /**
     * Null until parsed or set. toUploadMap refuses a new record while this or dateEnd is null, or
     * when this is later than dateEnd.
     */
    private Calendar dateBegin = null;
    private Calendar dateEnd = null;
    private Track2 track = null;
    public int trackSegmentsCount = 0;
    public int trackLength = 0;
    public int trackDuration = 0;
    public int trackElevGain = 0;
    public int trackElevLoss = 0;
    public double latMin = 0;
    public double latMax = 0;
    public double lonMin = 0;
    public double lonMax = 0;
    /**
     * Only its size is used here, by getPictureCount. The bitmaps that get uploaded come from
     * pictures instead.
     */
    private ArrayList<String> pictureUrls = new ArrayList<>();
    public String description = "";
    public int commentsCount = 0;
    private ArrayList<RecordComment> comments = new ArrayList<>();
    private ArrayList<Integer> likes = new ArrayList<>();
    private ArrayList<Like> likesPreview = new ArrayList<>();
    /**
     * Null until parsed or set. getPrivacyOr lets toUploadMap send PUBLIC in that case.
     */
    private Privacy privacy = null;
    private Calendar dateCreated = null;
    private ArrayList<Photo> pictures = new ArrayList<>();

    /**
     * Each constant carries the wire string that fromString matches and that toUploadMap sends as
     * the type parameter.
     */
    public enum RecordType {
        ASCENT("ascent"),
        TREK("trek"),
        ASCENT_PLAN("ascent-plan"),
        TREK_PLAN("trek-plan");

        public String value;

        RecordType(String value) {
            this.value = value;
        }

        /**
         * Trims and lower-cases both the input and each constant's value before comparing, so "
         * Trek-Plan " yields TREK_PLAN. It returns null for null input or when nothing matches.
         */
        public static RecordType fromString(String value) {
            if (value == null) {
                return null;
            }
            value = value.trim().toLowerCase();
            for (RecordType element : RecordType.values()) {
                if (Objects.equals(element.value.trim().toLowerCase(), value)) {
                    return element;
                }
            }

            return null;
        }

        /**
         * Gives the caller's fallback whenever fromString returns null. With input "hike" and
         * ASCENT as the fallback, the result is ASCENT.
         */
        public static RecordType fromStringOrDefault(String value, RecordType defaultValue) {
            RecordType elem = RecordType.fromString(value);
            if (elem == null) {
                return defaultValue;
            }
            return elem;
        }

        /**
         * Maps each constant to its own string resource, so the label follows the device language.
         */
        public String getLabel(Context context) {
            if (this == ASCENT) {
                return context.getString(R.string.Ascent);
            }
            if (this == TREK) {
                return context.getString(R.string.Trek);
            }
            if (this == ASCENT_PLAN) {
                return context.getString(R.string.Ascent_plan);
            }
            if (this == TREK_PLAN) {
                return context.getString(R.string.Trek_plan);
            }
            return "";
        }

        /**
         * Covers both the finished trek and the trek plan. The ascent types and getPeakNamesText's
         * name-only branch are its counterpart.
         */
        public boolean isTrek() {
            return this == TREK || this == TREK_PLAN;
        }
    }

    /**
     * Leaves every field at its declared default; the setters below fill it in.
     */
    public Record() {
    }

    /**
     * Each key is read inside its own try. A missing key, or one org.json cannot convert, is
     * skipped, that field keeps its default, and reading continues with the next key.
     */
    public Record(JSONObject row) {
        try {
            id = row.getInt("id");
        } catch (JSONException e) {
        }
        try {
            stravaId = row.getLong("strava_id");
        } catch (JSONException e) {
        }
        try {
            userId = row.getInt("user_id");
        } catch (JSONException e) {
        }
        try {
            user = new UserProfile(row.getJSONObject("user"));
        } catch (JSONException e) {
        }
        try {
            // A string that names no type falls back to ASCENT, and a missing key leaves the
            // default, which is ASCENT as well.
            type = RecordType.fromStringOrDefault(row.getString("type"), RecordType.ASCENT);
        } catch (JSONException e) {
        }
        try {
            // Only an integer value of 1 gives true. Any other number gives false, and a value
            // getInt cannot convert leaves the default false.
            verified = row.getInt("verified") == 1;
        } catch (JSONException e) {
        }
        try {
            name = row.getString("name");
        } catch (JSONException e) {
        }
        try {
            // The field's current empty list is passed as the default argument, and the same
            // pattern is used for every list key below.
            peakIds = JsonListParser.toListOrDefault(row.getJSONArray("peak_ids"), Integer.class, peakIds);
        } catch (JSONException e) {
        }
        try {
            summitDates = JsonListParser.toListOrDefault(row.getJSONArray("summit_dates"), Calendar.class, summitDates);
        } catch (JSONException e) {
        }
        try {
            peakNames = JsonListParser.toListOrDefault(row.getJSONArray("peak_names"), String.class, peakNames);
        } catch (JSONException e) {
        }
        try {
            peakEles = JsonListParser.toListOrDefault(row.getJSONArray("peak_eles"), Float.class, peakEles);
        } catch (JSONException e) {
        }
        try {
            peaks = JsonListParser.toListOrDefault(row.getJSONArray("peaks"), Peak.class, peaks);
        } catch (JSONException e) {
        }
        try {
            peaksMinH = row.getInt("peaks_min_h");
        } catch (JSONException e) {
        }
        try {
            peaksMaxH = row.getInt("peaks_max_h");
        } catch (JSONException e) {
        }
        try {
            dateBegin = DateUtils2.parseDate(row.getString("date_begin"));
        } catch (JSONException e) {
        }
        try {
            dateEnd = DateUtils2.parseDate(row.getString("date_end"));
        } catch (JSONException e) {
        }
        // The track comes either as a JSON array or as Base64-encoded binary data
        try {
            String data = row.getString("track");
            try {
                // The string is first parsed as JSON array text, and only when that parse throws
                // is it treated as Base64.
                JSONArray array = new JSONArray(data);
                track = new Track2(array);
            } catch (JSONException e) {
                // Decodes the Base64 text into raw bytes, which are then wrapped in a ByteBuffer
                // for the binary Track2 constructor.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                try {
                    track = new Track2(ByteBuffer.wrap(bytes));
                } catch (Exception e3) {
                    // A failure while building the binary track is printed and swallowed, so track
                    // stays null and the remaining keys still load.
                    e3.printStackTrace();
                }
            }
        } catch (JSONException e) {
        }
        try {
            trackSegmentsCount = row.getInt("track_segments_cnt");
        } catch (JSONException e) {
        }
        try {
            trackLength = row.getInt("track_length");
        } catch (JSONException e) {
        }
        try {
            trackDuration = row.getInt("track_duration");
        } catch (JSONException e) {
        }
        try {
            trackElevGain = row.getInt("track_elev_gain");
        } catch (JSONException e) {
        }
        try {
            trackElevLoss = row.getInt("track_elev_loss");
        } catch (JSONException e) {
        }
        try {
            latMin = row.getDouble("lat_min");
        } catch (JSONException e) {
        }
        try {
            latMax = row.getDouble("lat_max");
        } catch (JSONException e) {
        }
        try {
            lonMin = row.getDouble("lon_min");
        } catch (JSONException e) {
        }
        try {
            lonMax = row.getDouble("lon_max");
        } catch (JSONException e) {
        }
        try {
            pictureUrls = JsonListParser.toListOrDefault(row.getJSONArray("picture_urls"), String.class, pictureUrls);
        } catch (JSONException e) {
        }
        try {
            description = row.getString("description");
        } catch (JSONException e) {
        }
        try {
            commentsCount = row.getInt("comments_count");
        } catch (JSONException e) {
        }
        try {
            comments = JsonListParser.toListOrDefault(row.getJSONArray("comments"), RecordComment.class, comments);
        } catch (JSONException e) {
        }
        try {
            likes = JsonListParser.toListOrDefault(row.getJSONArray("likes"), Integer.class, likes);
        } catch (JSONException e) {
        }
        try {
            likesPreview = JsonListParser.toListOrDefault(row.getJSONArray("likes_preview"), Like.class, likesPreview);
        } catch (JSONException e) {
        }
        try {
            // Stored as returned by Privacy.fromString; getPrivacyOr covers the case where privacy
            // ends up null.
            privacy = Privacy.fromString(row.getString("privacy"));
        } catch (JSONException e) {
        }
        try {
            dateCreated = DateUtils2.parseDate(row.getString("date_created"));
        } catch (JSONException e) {
        }
        try {
            pictures = JsonListParser.toListOrDefault(row.getJSONArray("pictures"), Photo.class, pictures);
        } catch (JSONException e) {
        }
    }

    /**
     * Record whose row also carries outcome keys for a removal. isSuccess combines them into one
     * verdict, and toJson appends them after the base keys.
     */
    public static class PlanRecord extends Record {
        /**
         * All outcome strings default to empty, and each has* check treats an empty or
         * whitespace-only value as absent.
         */
        public String removeReason = "";
        public int commentsRemovedCount = 0;
        public String commentsRemoveError = "";
        public ArrayList<String> pictureUrlsNotRemoved = new ArrayList<>();
        public String mailToOwner = "";
        public String mailToOwnerError = "";
        public String error = "";

        /**
         * Reads the base record fields, then the outcome keys, each in its own try.
         */
        public PlanRecord(JSONObject row) {
            // The base constructor runs first on the same row object, so the record keys and the
            // outcome keys are read from one JSON object.
            super(row);
            try {
                removeReason = row.getString("remove_reason");
            } catch (JSONException e) {
            }
            try {
                commentsRemovedCount = row.getInt("comments_removed_count");
            } catch (JSONException e) {
            }
            try {
                commentsRemoveError = row.getString("comments_remove_error");
            } catch (JSONException e) {
            }
            try {
                pictureUrlsNotRemoved = JsonListParser.toListOrDefault(row.getJSONArray("picture_urls_not_removed"), String.class, pictureUrlsNotRemoved);
            } catch (JSONException e) {
            }
            try {
                mailToOwner = row.getString("mail_to_owner");
            } catch (JSONException e) {
            }
            try {
                mailToOwnerError = row.getString("mail_to_owner_error");
            } catch (JSONException e) {
            }
            try {
                error = row.getString("error");
            } catch (JSONException e) {
            }
        }

        /**
         * True only for a non-null value that still has characters after trimming, so "  " counts
         * as no error.
         */
        public boolean hasCommentsRemoveError() {
            return commentsRemoveError != null && commentsRemoveError.trim().length() > 0;
        }

        public boolean hasError() {
            return error != null && error.trim().length() > 0;
        }

        public boolean hasMailToOwnerError() {
            return mailToOwnerError != null && mailToOwnerError.trim().length() > 0;
        }

        public boolean hasRemoveReason() {
            return removeReason != null && removeReason.trim().length() > 0;
        }

        /**
         * Any single failure makes the result false. Leftover picture URLs count even without an
         * error string. A mail error counts only when a remove reason is also present:
         * removeReason "x" with mailToOwnerError "y" fails, while removeReason "" with
         * mailToOwnerError "y" passes if every other check is clear.
         */
        public boolean isSuccess() {
            if (hasCommentsRemoveError()) {
                return false;
            }
            if (pictureUrlsNotRemoved.size() > 0) {
                return false;
            }
            if (hasRemoveReason() && hasMailToOwnerError()) {
                return false;
            }
            if (hasError()) {
                return false;
            }
            return true;
        }

        @Override
        public JSONObject toJson() {
            // Starts from the base record's JSON and adds the outcome keys to it, each put guarded
            // on its own so one failure does not drop the rest.
            JsonBuilder builder = new JsonBuilder(super.toJson());
            try {
                builder.put("remove_reason", removeReason);
            } catch (JSONException e) {
            }
            try {
                builder.put("comments_removed_count", commentsRemovedCount);
            } catch (JSONException e) {
            }
            try {
                builder.put("comments_remove_error", commentsRemoveError);
            } catch (JSONException e) {
            }
            try {
                builder.put("picture_urls_not_removed", pictureUrlsNotRemoved);
            } catch (JSONException e) {
            }
            try {
                builder.put("mail_to_owner", mailToOwner);
            } catch (JSONException e) {
            }
            try {
                builder.put("mail_to_owner_error", mailToOwnerError);
            } catch (JSONException e) {
            }
            try {
                builder.put("error", error);
            } catch (JSONException e) {
            }
            return builder.getJson();
        }
    }

    /**
     * Record whose row also carries outcome keys for an update. It offers checks for the error and
     * mail-error strings only.
     */
    public static class UpdateResult extends Record {
        /**
         * updateReason, newPicturesError and fieldsUpdated are private and, within this class, are
         * read only by toJson.
         */
        private String updateReason = "";
        private String newPicturesError = "";
        private ArrayList<String> fieldsUpdated = new ArrayList<>();
        public String mailToOwner = "";
        public String mailToOwnerError = "";
        public String error = "";

        /**
         * Reads the base record fields, then the outcome keys, each in its own try.
         */
        public UpdateResult(JSONObject row) {
            super(row);
            try {
                updateReason = row.getString("update_reason");
            } catch (JSONException e) {
            }
            try {
                newPicturesError = row.getString("new_pictures_error");
            } catch (JSONException e) {
            }
            try {
                fieldsUpdated = JsonListParser.toListOrDefault(row.getJSONArray("fields_updated"), String.class, fieldsUpdated);
            } catch (JSONException e) {
            }
            try {
                mailToOwner = row.getString("mail_to_owner");
            } catch (JSONException e) {
            }
            try {
                mailToOwnerError = row.getString("mail_to_owner_error");
            } catch (JSONException e) {
            }
            try {
                error = row.getString("error");
            } catch (JSONException e) {
            }
        }

        /**
         * Same blank-as-absent rule as PlanRecord: a null or whitespace-only string gives false.
         */
        public boolean hasError() {
            return error != null && error.trim().length() > 0;
        }

        public boolean hasMailToOwnerError() {
            return mailToOwnerError != null && mailToOwnerError.trim().length() > 0;
        }

        @Override
        public JSONObject toJson() {
            // Base record keys first, then the six outcome keys, each guarded on its own try.
            JsonBuilder builder = new JsonBuilder(super.toJson());
            try {
                builder.put("update_reason", updateReason);
            } catch (JSONException e) {
            }
            try {
                builder.put("new_pictures_error", newPicturesError);
            } catch (JSONException e) {
            }
            try {
                builder.put("fields_updated", fieldsUpdated);
            } catch (JSONException e) {
            }
            try {
                builder.put("mail_to_owner", mailToOwner);
            } catch (JSONException e) {
            }
            try {
                builder.put("mail_to_owner_error", mailToOwnerError);
            } catch (JSONException e) {
            }
            try {
                builder.put("error", error);
            } catch (JSONException e) {
            }
            return builder.getJson();
        }
    }

    public UserProfile getUser() {
        return user;
    }

    /**
     * Reads the id from the attached user rather than the userId field. It returns 0 when no user
     * is attached, even if userId was parsed.
     */
    public int getUserId() {
        if (user == null) {
            return 0;
        }
        return user.userId;
    }

    /**
     * Empty string when no user is attached, so callers can display the result without a null
     * check.
     */
    public String getUserFullName() {
        if (user == null) {
            return "";
        }
        return user.getFullName();
    }

    /**
     * Mirrors RecordType.isTrek for the plan types. toUploadMap uses it to decide whether an edit
     * resends the track.
     */
    public boolean isPlan() {
        return type == RecordType.ASCENT_PLAN || type == RecordType.TREK_PLAN;
    }

    public void setDateBegin(Calendar dateBegin) {
        this.dateBegin = dateBegin;
    }

    public void setDateEnd(Calendar dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * Stores the given list as is, with no length check against summitDates. A mismatch later
     * makes getPeakDates return an empty list.
     */
    public void setPeakIds(ArrayList<Integer> peakIds) {
        this.peakIds = peakIds;
    }

    public void setPrivacy(Privacy privacy) {
        this.privacy = privacy;
    }

    public void setSummitDates(ArrayList<Calendar> summitDates) {
        this.summitDates = summitDates;
    }

    /**
     * Clears the four parallel lists and peaks in place and refills them in the order of peakDates,
     * so index i in each list refers to the same entry. Because the lists are cleared rather than
     * replaced, any list handed in earlier through setPeakIds or setSummitDates is emptied and
     * refilled too.
     */
    public void setPeakDates(ArrayList<PeakDate> peakDates) {
        peakIds.clear();
        summitDates.clear();
        peakEles.clear();
        peakNames.clear();
        peaks.clear();

        for (PeakDate day : peakDates) {
            peakIds.add(day.getPeakId());
            summitDates.add(day.getDate());
            // Elevation is narrowed to float because peakEles holds Float values.
            peakEles.add((float) day.getPeak().ele);
            peakNames.add(day.getPeak().name);
            peaks.add(new Peak(day.getPeak()));
        }
    }

    public void setTrack(Track2 track) {
        this.track = track;
    }

    public void setType(RecordType type) {
        this.type = type;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    /**
     * Returns true for an empty list as well as for a list holding only nulls. With [null, date]
     * it returns false.
     */
    public boolean hasNoSummitDates() {
        for (Calendar a : summitDates) {
            if (a != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also true for an empty list. With [null, date] it returns false. toUploadMap requires this
     * for plan types.
     */
    public boolean hasAllSummitDates() {
        for (Calendar a : summitDates) {
            if (a == null) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<RecordComment> getComments() {
        return comments;
    }

    @Override
    public JSONObject toJson() {
        // Builds a fresh object with one key per field, using the same key names the JSON
        // constructor reads, each guarded so a failing put is skipped.
        JsonBuilder builder = new JsonBuilder();
        try {
            builder.put("id", id);
        } catch (JSONException e) {
        }
        try {
            builder.put("strava_id", stravaId);
        } catch (JSONException e) {
        }
        try {
            builder.put("user_id", userId);
        } catch (JSONException e) {
        }
        try {
            builder.put("user", user);
        } catch (JSONException e) {
        }
        try {
            builder.put("type", type);
        } catch (JSONException e) {
        }
        try {
            builder.put("verified", verified);
        } catch (JSONException e) {
        }
        try {
            builder.put("name", name);
        } catch (JSONException e) {
        }
        try {
            builder.put("peak_ids", peakIds);
        } catch (JSONException e) {
        }
        try {
            builder.put("summit_dates", summitDates);
        } catch (JSONException e) {
        }
        try {
            builder.put("peak_names", peakNames);
        } catch (JSONException e) {
        }
        try {
            builder.put("peak_eles", peakEles);
        } catch (JSONException e) {
        }
        try {
            builder.put("peaks", peaks);
        } catch (JSONException e) {
        }
        try {
            builder.put("peaks_min_h", peaksMinH);
        } catch (JSONException e) {
        }
        try {
            builder.put("peaks_max_h", peaksMaxH);
        } catch (JSONException e) {
        }
        try {
            builder.put("date_begin", dateBegin);
        } catch (JSONException e) {
        }
        try {
            builder.put("date_end", dateEnd);
        } catch (JSONException e) {
        }
        try {
            builder.put("track", track);
        } catch (JSONException e) {
        }
        try {
            builder.put("track_segments_cnt", trackSegmentsCount);
        } catch (JSONException e) {
        }
        try {
            builder.put("track_length", trackLength);
        } catch (JSONException e) {
        }
        try {
            builder.put("track_duration", trackDuration);
        } catch (JSONException e) {
        }
        try {
            builder.put("track_elev_gain", trackElevGain);
        } catch (JSONException e) {
        }
        try {
            builder.put("track_elev_loss", trackElevLoss);
        } catch (JSONException e) {
        }
        try {
            builder.put("lat_min", latMin);
        } catch (JSONException e) {
        }
        try {
            builder.put("lat_max", latMax);
        } catch (JSONException e) {
        }
        try {
            builder.put("lon_min", lonMin);
        } catch (JSONException e) {
        }
        try {
            builder.put("lon_max", lonMax);
        } catch (JSONException e) {
        }
        try {
            builder.put("picture_urls", pictureUrls);
        } catch (JSONException e) {
        }
        try {
            builder.put("description", description);
        } catch (JSONException e) {
        }
        try {
            builder.put("comments_count", commentsCount);
        } catch (JSONException e) {
        }
        try {
            builder.put("comments", comments);
        } catch (JSONException e) {
        }
        try {
            builder.put("likes", likes);
        } catch (JSONException e) {
        }
        try {
            builder.put("likes_preview", likesPreview);
        } catch (JSONException e) {
        }
        try {
            builder.put("privacy", privacy);
        } catch (JSONException e) {
        }
        try {
            builder.put("date_created", dateCreated);
        } catch (JSONException e) {
        }
        try {
            builder.put("pictures", pictures);
        } catch (JSONException e) {
        }
        return builder.getJson();
    }


    public Calendar getDateBegin() {
        return dateBegin;
    }

    /**
     * Falls back only when dateBegin is null; a set date is returned unchanged.
     */
    public Calendar getDateBeginOr(Calendar defaultVal) {
        if (dateBegin == null) {
            return defaultVal;
        }
        return dateBegin;
    }

    public Calendar getDateEnd() {
        return dateEnd;
    }

    public Calendar getDateEndOr(Calendar defaultVal) {
        if (dateEnd == null) {
            return defaultVal;
        }
        return dateEnd;
    }

    /**
     * Formats with the shared date patterns held as static fields on MainActivity.
     */
    public String getDateRangeText() {
        return DisplayUtils.DurationFormatter.formatRange(dateBegin, dateEnd, MainActivity.dateFormat, MainActivity.dayMonthFormat);
    }

    public ArrayList<Integer> getLikes() {
        return likes;
    }

    public ArrayList<Like> getLikesPreview() {
        return likesPreview;
    }

    /**
     * Trek types just show the record name. Ascent types list each peak as "name (elevation)"
     * joined by ", ", for example "A (e1), B (e2)", where each elevation is formatted by
     * ElevationFormatter for the context.
     */
    public String getPeakNamesText(Context context) {
        if (type != RecordType.ASCENT && type != RecordType.ASCENT_PLAN) {
            return name;
        }

        StringBuilder text = new StringBuilder();
        // Names and elevations are read by the same index as peakIds, so any length mismatch gives
        // an empty string rather than risking an out-of-range index.
        if (peakIds.size() != peakNames.size() || peakIds.size() != peakEles.size()) {
            return text.toString();
        }

        for (int i = 0; i < peakIds.size(); i++) {
            // After the first entry the text always holds at least "()", so the separator goes
            // before every later entry.
            if (text.toString().trim().length() > 0) {
                text.append(", ");
            }
            text.append(peakNames.get(i));
            text.append(" (");
            text.append(ElevationFormatter.fromMeters(peakEles.get(i)).format(context));
            text.append(")");
        }
        return text.toString();
    }

    /**
     * Linear search that returns the first peak with that id, or null when none matches.
     */
    public Peak getPeak(int id) {
        for (Peak peak : peaks) {
            if (peak.id == id) {
                return peak;
            }
        }
        return null;
    }

    /**
     * Pairs each peak id with the summit date at the same index. It returns an empty list when
     * peakIds and summitDates differ in length.
     */
    public ArrayList<PeakDate> getPeakDates() {
        ArrayList<PeakDate> result = new ArrayList<>();
        if (peakIds.size() != summitDates.size()) {
            return result;
        }
        for (int i = 0; i < peakIds.size(); i++) {
            int id = peakIds.get(i);
            Calendar date = summitDates.get(i);
            // Every Peak whose id matches adds an entry, so an id with no Peak adds nothing and a
            // duplicated Peak adds two. The result can therefore differ in length from peakIds.
            for (Peak elem : peaks) {
                if (elem.id == id) {
                    result.add(new PeakDate(elem, date));
                }
            }
        }
        return result;
    }

    public ArrayList<Integer> getPeakIds() {
        return peakIds;
    }

    /**
     * Highest elevation among valid peak visits that have a summit date, truncated to int.
     * Elevations 812.7 (dated) and 950.2 (undated) give 812, and no qualifying visit gives 0.
     */
    public int getMaxElevation() {
        int result = 0;
        for (PeakDate pd : getPeakDates()) {
            if (pd.isInvalid()) {
                continue;
            }
            if (pd.getPeak().ele > result && pd.getDate() != null) {
                result = (int) pd.getPeak().ele;
            }
        }
        return result;
    }

    public ArrayList<Photo> getPictures() {
        return pictures;
    }

    /**
     * Counts pictureUrls, not the pictures list that toUploadMap encodes.
     */
    public int getPictureCount() {
        return pictureUrls.size();
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    /**
     * Prints every field, with lists and nested objects shown through their own toString.
     */
    @Override
    public String toString() {
        return "PFRecord{" +
                "id=" + id +
                ", stravaId=" + stravaId +
                ", userId=" + userId +
                ", user=" + user +
                ", type=" + type +
                ", verified=" + verified +
                ", name='" + name + '\'' +
                ", peakIds=" + peakIds +
                ", summitDates=" + summitDates +
                ", peakNames=" + peakNames +
                ", peakEles=" + peakEles +
                ", peaks=" + peaks +
                ", peaksMinH=" + peaksMinH +
                ", peaksMaxH=" + peaksMaxH +
                ", dateBegin=" + dateBegin +
                ", dateEnd=" + dateEnd +
                ", track=" + track +
                ", trackSegmentsCount=" + trackSegmentsCount +
                ", trackLength=" + trackLength +
                ", trackDuration=" + trackDuration +
                ", trackElevGain=" + trackElevGain +
                ", trackElevLoss=" + trackElevLoss +
                ", latMin=" + latMin +
                ", latMax=" + latMax +
                ", lonMin=" + lonMin +
                ", lonMax=" + lonMax +
                ", pictureUrls=" + pictureUrls +
                ", description='" + description + '\'' +
                ", commentsCount=" + commentsCount +
                ", comments=" + comments +
                ", likes=" + likes +
                ", likesPreview=" + likesPreview +
                ", privacy=" + privacy +
                ", dateCreated=" + dateCreated +
                ", pictures=" + pictures +
                '}';
    }

    /**
     * Falls back only when privacy is null.
     */
    public Privacy getPrivacyOr(Privacy defaultVal) {
        if (privacy == null) {
            return defaultVal;
        }
        return privacy;
    }

    public ArrayList<Calendar> getSummitDates() {
        return summitDates;
    }

    public Track2 getTrack() {
        return track;
    }

    /**
     * Falls back only when track is null; an empty track is still returned.
     */
    public Track2 getTrackOr(Track2 defaultVal) {
        if (track == null) {
            return defaultVal;
        }
        return track;
    }

    public RecordType getType() {
        return type;
    }

    /**
     * Builds the upload parameters. A new record (id 0) is validated in a fixed order and the
     * first failing check throws FilterException, with a localized message when context is given
     * and an English one otherwise. An existing record skips validation and sends only id,
     * description, pictures, privacy and, for plans, the track.
     */
    public Map<String, String> toUploadMap(Context context) throws FilterException {
        Params params = new Params();
        if (id == 0) {
            // Trek types need a non-empty name; the check is skipped for ascents.
            if ((type == RecordType.TREK || type == RecordType.TREK_PLAN) && name.length() == 0) {
                if (context == null) {
                    throw new FilterException("Missing name");
                }
                throw new FilterException(context.getString(R.string.Missing_name));
            }
            // A trek plan's region is the first track segment, read as a polygon. It must have at
            // least 4 points and must not cross itself.
            if (type == RecordType.TREK_PLAN) {
                LatLngPolygon poly = new LatLngPolygon();
                // A null or empty track leaves the empty polygon in place, so it fails the size
                // check below instead of reaching getFirstSegment.
                if (track != null && track.size() > 0) {
                    poly = new LatLngPolygon(getTrack().getFirstSegment().getLatLngs());
                }
                if (poly.size() < 4) {
                    if (context == null) {
                        throw new FilterException("Region must consist of at least 4 points");
                    }
                    throw new FilterException(context.getString(R.string.Region_must_consist_of_at_least_4_points));
                }
                if (poly.isSelfIntersecting()) {
                    if (context == null) {
                        throw new FilterException("Region is self-intersecting");
                    }
                    throw new FilterException(context.getString(R.string.Region_is_self_intersecting));
                }
            }
            // Ascent types need at least one peak id; treks may have none.
            if ((type == RecordType.ASCENT || type == RecordType.ASCENT_PLAN) && peakIds.size() == 0) {
                if (context == null) {
                    throw new FilterException("Missing peak");
                }
                throw new FilterException(context.getString(R.string.Missing_peak));
            }
            // Plan types need a summit date on every peak entry. An empty summitDates list passes,
            // because hasAllSummitDates is true for it.
            if ((type == RecordType.ASCENT_PLAN || type == RecordType.TREK_PLAN) && !hasAllSummitDates()) {
                if (context == null) {
                    throw new FilterException("All peak must be summited");
                }
                throw new FilterException(context.getString(R.string.All_peaks_must_be_summited));
            }
            if (dateBegin == null) {
                if (context == null) {
                    throw new FilterException("Missing date begin");
                }
                throw new FilterException(context.getString(R.string.Missing_date_begin));
            }
            if (dateEnd == null) {
                if (context == null) {
                    throw new FilterException("Missing date end");
                }
                throw new FilterException(context.getString(R.string.Missing_date_end));
            }
            // Equal times pass; only a begin strictly later than the end is refused.
            if (dateBegin.getTimeInMillis() > dateEnd.getTimeInMillis()) {
                if (context == null) {
                    throw new FilterException("Date begin after date end");
                }
                throw new FilterException(context.getString(R.string.Date_begin_after_date_end));
            }
            // The upper limit is the last millisecond of today in the device's time zone, so any
            // end time during today is accepted and anything from tomorrow on is refused.
            Calendar end = Calendar.getInstance();
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);
            if (dateEnd.getTimeInMillis() > end.getTimeInMillis()) {
                if (context == null) {
                    throw new FilterException("Date end is in the future");
                }
                throw new FilterException(context.getString(R.string.Date_end_is_in_the_future));
            }

            // The loop variable shadows the id field inside this loop only.
            JSONArray peakIdsData = new JSONArray();
            for (Integer id : getPeakIds()) {
                peakIdsData.put(id.intValue());
            }
            JSONArray summitDatesData = new JSONArray();
            for (Calendar cal : getSummitDates()) {
                // A missing summit date is sent as an empty string, which keeps every position
                // aligned with peak_ids.
                summitDatesData.put(cal == null ? "" : MainActivity.isoDateTimeFormat.format(cal.getTime()));
            }

            JSONArray picturesData = new JSONArray();
            // Photos that are null or have no bitmap are skipped; the rest are JPEG-encoded to
            // Base64 text by BitmapUtils.
            for (Photo photo : getPictures()) {
                if (photo == null) {
                    continue;
                }
                if (photo.bitmap == null) {
                    continue;
                }
                picturesData.put(BitmapUtils.toBase64WithFormat(photo.bitmap, Bitmap.CompressFormat.JPEG));
            }

            // The type is sent as its wire string, for example "ascent-plan".
            params.put("type", getType().value);
            params.putBoolean("verified", verified);
            params.put("name", name);
            params.putJsonArray("peak_ids", peakIdsData);
            params.putJsonArray("summit_dates", summitDatesData);
            // Begin and end are sent with isoDateFormat, while summit dates above use
            // isoDateTimeFormat. Both dates were already checked as non-null above.
            params.put("date_begin", MainActivity.isoDateFormat.format(getDateBeginOr(Calendar.getInstance()).getTime()));
            params.put("date_end", MainActivity.isoDateFormat.format(getDateEndOr(Calendar.getInstance()).getTime()));
            // The track key is left out entirely when there is no track.
            if (getTrack() != null) {
                params.putJsonArray("track", getTrack().toJson());
            }
            params.put("description", description);
            params.putJsonArray("pictures", picturesData);
        } else {
            // Same picture encoding as the create branch: null photos and photos without a bitmap
            // are skipped.
            JSONArray picturesData = new JSONArray();
            for (Photo photo : getPictures()) {
                if (photo == null) {
                    continue;
                }
                if (photo.bitmap == null) {
                    continue;
                }
                picturesData.put(BitmapUtils.toBase64WithFormat(photo.bitmap, Bitmap.CompressFormat.JPEG));
            }
            params.putInt("id", id);
            // On an edit, only plan types resend the track; for ascents and treks, track changes
            // are not uploaded from here.
            if (isPlan() && getTrack() != null) {
                params.putJsonArray("track", getTrack().toJson());
            }
            params.put("description", description);
            params.putJsonArray("pictures", picturesData);
        }
        // Applied in both branches, with PUBLIC sent when privacy is null.
        params.put("privacy", getPrivacyOr(Privacy.PUBLIC).value);
        return params;

    }
}

/*
 * Holds one user account as a mutable record. It can start blank, copy another instance, or be
 * built from server JSON, and toJson writes it back out. Each JSON constructor first sets the same
 * defaults as the no-argument constructor, then reads every key in its own try block, so a bad key
 * only leaves that one field at its default. The friend, request and admin-scope queries read the
 * lists filled during parsing. Nested report types extend the profile parse with per-step results
 * of removing a user or a friend link, and UserSummary carries totals nested under the "summary"
 * key.
 */
package eu.branevex.peakfinder.model;

import android.graphics.Bitmap;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.api.CacheableRequest;
import eu.branevex.peakfinder.model.Record.PlanRecord;

import app.model.JsonBuilder;
import app.location.BitmapUtils;
import app.location.DateUtils2;
import app.location.IntListJson;
import app.location.JsonArrayConverter;
import app.location.JsonArrayParser;
import app.location.JsonListParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields are read and written directly by callers, and private ones go through the
 * accessors further down. Several of those accessors hand out or store the list object itself, not
 * a copy.
 */
public class UserProfile extends CacheableRequest
{
    /**
     * Zero means the profile has no server id yet. isUnsaved, isSummitActive, isFriendOf and
     * hasFriendRequestFrom all treat zero that way.
     */
    public int userId;
    public boolean verified;
    public String verifCode;
    public String fbId;
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String countryIsoId;
    public String country;
    public String city;
    /**
     * birthMonth is 1-based (1 to 12), unlike Calendar.MONTH: getBirthDate subtracts one and
     * setBirthDate adds one. All three parts are 0 after setBirthDate(null), and a day of 0
     * becomes 15 when a Calendar is built.
     */
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public boolean hideAge;
    public String profilePictureUrl;
    /**
     * Ids parsed from the "friends" array. hasFriendId scans it front to back, so a lookup costs
     * time linear in its size.
     */
    private ArrayList<Integer> friends;
    private ArrayList<Integer> friendRequests;
    /**
     * Stays null unless the "date_reg" key parses or setDateReg is called; getDateRegOr supplies a
     * fallback for that case.
     */
    private Calendar dateReg;
    /**
     * Null means no privacy was set. getAccountPrivacyOr replaces null with the caller's fallback,
     * and toJson leaves the key out.
     */
    private Privacy accountPrivacy;
    public boolean eagleEye;
    private Privacy eagleEyePrivacy;
    private ArrayList<GeoFix> lastLocations;
    private LoginType loginType;
    public String backgroundPictureUrl;
    /**
     * Each entry is tried against a requested scope in hasAdminScope. An empty list makes isAdmin
     * false.
     */
    private ArrayList<DotPath> adminScopes;
    private Gender gender;
    /**
     * Compared with the current time in isSummitActive. It is null unless set from the "summit"
     * key or through setSummit.
     */
    private Calendar summit;
    public int summitTrial;
    /**
     * Kept as the raw array received, with no parsing into objects.
     */
    public JSONArray sessions;
    private String authToken;
    /**
     * Filled from base64 text under "profile_picture" in the JSON constructor, separately from
     * profilePictureUrl, which holds a relative path.
     */
    public Bitmap profilePicture;
    public Bitmap backgroundPicture;
    /**
     * Never null after the no-argument or JSON constructor, since both start from an empty
     * UserSummary.
     */
    private UserSummary summary;

    /**
     * These defaults are repeated word for word at the start of the other two constructors. A new
     * field needs its default in all three places, or the constructors will disagree.
     */
    public UserProfile()
    {
        userId = 0;
        verified = false;
        verifCode = "";
        fbId = "";
        email = "";
        password = "";
        firstName = "";
        lastName = "";
        gender = Gender.MALE;
        loginType = LoginType.EMAIL;
        summit = null;
        summitTrial = 0;
        countryIsoId = "";
        country = "";
        city = "";
        birthYear = 0;
        birthMonth = 0;
        birthDay = 0;
        hideAge = false;
        dateReg = null;
        accountPrivacy = null;
        friends = new ArrayList<>();
        friendRequests = new ArrayList<>();
        profilePictureUrl = "";
        profilePicture = null;
        backgroundPictureUrl = "";
        backgroundPicture = null;
        eagleEye = false;
        eagleEyePrivacy = null;
        lastLocations = new ArrayList<>();
        adminScopes = new ArrayList<>();
        sessions = new JSONArray();
        summary = new UserSummary();
        authToken = "";
    }

    /**
     * Sets every field to its default and then overwrites each one from user, so the defaults only
     * matter while the constructor runs. A null user throws NullPointerException at the first read
     * of user.userId.
     */
    public UserProfile(UserProfile user)
    {
        userId = 0;
        verified = false;
        verifCode = "";
        fbId = "";
        email = "";
        password = "";
        firstName = "";
        lastName = "";
        gender = Gender.MALE;
        loginType = LoginType.EMAIL;
        summit = null;
        summitTrial = 0;
        countryIsoId = "";
        country = "";
        city = "";
        birthYear = 0;
        birthMonth = 0;
        birthDay = 0;
        hideAge = false;
        dateReg = null;
        accountPrivacy = null;
        friends = new ArrayList<>();
        friendRequests = new ArrayList<>();
        profilePictureUrl = "";
        profilePicture = null;
        backgroundPictureUrl = "";
        backgroundPicture = null;
        eagleEye = false;
        eagleEyePrivacy = null;
        lastLocations = new ArrayList<>();
        adminScopes = new ArrayList<>();
        sessions = new JSONArray();
        summary = new UserSummary();
        authToken = "";

        userId = user.userId;
        verified = user.verified;
        verifCode = user.verifCode;
        fbId = user.fbId;
        email = user.email;
        password = user.password;
        firstName = user.firstName;
        lastName = user.lastName;
        gender = user.gender;
        loginType = user.loginType;
        summit = user.summit;
        summitTrial = user.summitTrial;
        countryIsoId = user.countryIsoId;
        country = user.country;
        city = user.city;
        birthYear = user.birthYear;
        birthMonth = user.birthMonth;
        birthDay = user.birthDay;
        hideAge = user.hideAge;
        dateReg = user.dateReg;
        accountPrivacy = user.accountPrivacy;
        // These calls and the plain assignments copy references, not contents. The friends,
        // friendRequests, lastLocations and adminScopes lists, the summary, the sessions array,
        // both Calendars and both Bitmaps are shared with user, so a change made through either
        // profile shows in both.
        setFriends(user.friends);
        setFriendRequests(user.friendRequests);
        profilePictureUrl = user.profilePictureUrl;
        profilePicture = user.profilePicture;
        backgroundPictureUrl = user.backgroundPictureUrl;
        backgroundPicture = user.backgroundPicture;
        eagleEye = user.eagleEye;
        eagleEyePrivacy = user.eagleEyePrivacy;
        setLastLocations(user.lastLocations);
        adminScopes = user.adminScopes;
        summary = user.summary;
        sessions = user.sessions;
        authToken = user.authToken;
    }

    /**
     * Each key is read in its own try block whose empty catch swallows JSONException. A missing
     * key or a value of the wrong type leaves only that field at its default, and parsing goes on.
     * For example {"id": 7, "email": "a"} gives userId 7, email "a", and every other field as in
     * the no-argument constructor.
     */
    public UserProfile(JSONObject json)
    {
        userId = 0;
        verified = false;
        verifCode = "";
        fbId = "";
        email = "";
        password = "";
        firstName = "";
        lastName = "";
        gender = Gender.MALE;
        loginType = LoginType.EMAIL;
        summit = null;
        summitTrial = 0;
        countryIsoId = "";
        country = "";
        city = "";
        birthYear = 0;
        birthMonth = 0;
        birthDay = 0;
        hideAge = false;
        dateReg = null;
        accountPrivacy = null;
        friends = new ArrayList<>();
        friendRequests = new ArrayList<>();
        profilePictureUrl = "";
        profilePicture = null;
        backgroundPictureUrl = "";
        backgroundPicture = null;
        eagleEye = false;
        eagleEyePrivacy = null;
        lastLocations = new ArrayList<>();
        adminScopes = new ArrayList<>();
        sessions = new JSONArray();
        summary = new UserSummary();
        authToken = "";

        try {
            this.userId = json.getInt("id");
        } catch (JSONException e) {
        }
        try {
            // EMAIL is passed to fromValueOrDefault as the fallback. The same value stays when the
            // key is absent, because the default was set above.
            this.loginType = LoginType.fromValueOrDefault(json.getString("login_type"), LoginType.EMAIL);
        } catch (JSONException e) {
        }
        try {
            this.fbId = json.getString("fb_id");
        } catch (JSONException e) {
        }
        try {
            this.email = json.getString("email");
        } catch (JSONException e) {
        }
        try {
            this.password = json.getString("password");
        } catch (JSONException e) {
        }
        try {
            // Only the integer 1 yields true; 0, 2 or any other number gives false, and a missing
            // key keeps false.
            this.verified = json.getInt("verified") == 1;
        } catch (JSONException e) {
        }
        try {
            this.verifCode = json.getString("verif_code");
        } catch (JSONException e) {
        }
        try {
            // The gender arrives as the short code that toJson writes through gender.code, with
            // MALE as the fallback handed to fromCodeOrDefault.
            this.gender = Gender.fromCodeOrDefault(json.getString("gender"), Gender.MALE);
        } catch (JSONException e) {
        }
        try {
            this.firstName = json.getString("first_name");
        } catch (JSONException e) {
        }
        try {
            this.lastName = json.getString("last_name");
        } catch (JSONException e) {
        }
        try {
            this.countryIsoId = json.getString("country_iso_id");
        } catch (JSONException e) {
        }
        try {
            this.country = json.getString("country");
        } catch (JSONException e) {
        }
        try {
            this.city = json.getString("city");
        } catch (JSONException e) {
        }
        try {
            this.birthYear = json.getInt("birth_year");
        } catch (JSONException e) {
        }
        try {
            this.birthMonth = json.getInt("birth_month");
        } catch (JSONException e) {
        }
        try {
            this.birthDay = json.getInt("birth_day");
        } catch (JSONException e) {
        }
        try {
            this.hideAge = json.getInt("hide_age") == 1;
        } catch (JSONException e) {
        }
        try {
            this.profilePictureUrl = json.getString("profile_pic_url");
        } catch (JSONException e) {
        }
        try {
            // Only the JSONException from the key lookup is caught here. When "profile_picture" is
            // absent, profilePicture keeps its null default.
            this.profilePicture = BitmapUtils.decodeBase64Bitmap(json.getString("profile_picture"));
        } catch (JSONException e) {
        }
        try {
            this.backgroundPictureUrl = json.getString("bgr_pic_url");
        } catch (JSONException e) {
        }
        try {
            this.backgroundPicture = BitmapUtils.decodeBase64Bitmap(json.getString("background_picture"));
        } catch (JSONException e) {
        }
        try {
            // When the key is present, the list built by IntListJson replaces the empty default
            // list as a whole. The two lists are not merged.
            this.friends = IntListJson.toIntList(json.getJSONArray("friends"));
        } catch (JSONException e) {
        }
        try {
            this.friendRequests = IntListJson.toIntList(json.getJSONArray("friend_requests"));
        } catch (JSONException e) {
        }
        try {
            // A missing "date_reg" key keeps dateReg null, which toJson then skips.
            this.dateReg = DateUtils2.parseDate(json.getString("date_reg"));
        } catch (JSONException e) {
        }
        try {
            this.summit = DateUtils2.parseDate(json.getString("summit"));
        } catch (JSONException e) {
        }
        try {
            this.summitTrial = json.getInt("summit_trial");
        } catch (JSONException e) {
        }
        try {
            // When "account_privacy" is absent, accountPrivacy stays null; getAccountPrivacyOr and
            // toJson both handle that case.
            this.accountPrivacy = Privacy.fromString(json.getString("account_privacy"));
        } catch (JSONException e) {
        }
        try {
            eagleEye = json.getInt("eagle_eye") == 1;
        } catch (JSONException e) {
        }
        try {
            eagleEyePrivacy = Privacy.fromString(json.getString("eagle_eye_privacy"));
        } catch (JSONException e) {
        }
        try {
            // The empty default list is passed as the fallback that toListOrDefault may return.
            lastLocations = JsonListParser.toListOrDefault(json.getJSONArray("last_locations"), GeoFix.class, lastLocations);
        } catch (JSONException e) {
        }
        try {
            this.adminScopes = DotPath.fromJsonArray(json.getJSONArray("admin_scopes"));
        } catch (JSONException e) {
        }
        try {
            // org.json returns the stored array itself, so sessions and the source JSONObject
            // share one JSONArray, and a later change to either shows in both.
            this.sessions = json.getJSONArray("sessions");
        } catch (JSONException e) {
        }
        try {
            // If "summary" is missing or not an object, the empty UserSummary created above stays
            // in place.
            this.summary = new UserSummary(json.getJSONObject("summary"));
        } catch (JSONException e) {
        }
        try {
            this.authToken = json.getString("auth_token");
        } catch (JSONException e) {
        }
    }

    /**
     * Items that are not JSON objects are skipped by the per-item catch, so the result can be
     * shorter than the array. For example [{...}, 5, {...}] gives two profiles. A null array
     * throws NullPointerException at array.length().
     */
    public static ArrayList<UserProfile> fromJsonArray(JSONArray array)
    {
        ArrayList<UserProfile> users = new ArrayList<>();

        for(int i = 0; i < array.length(); i++)
        {
            try {
                JSONObject item = array.getJSONObject(i);
                users.add(new UserProfile(item));
            } catch (JSONException e) {
            }
        }

        return users;
    }

    /**
     * Turns the text into a DotPath and returns true at the first held scope whose matches call
     * accepts it. An empty requested path is turned away before the loop, and the matching rules
     * belong to DotPath.matches.
     */
    public boolean hasAdminScope(String scope)
    {
        DotPath pathWanted = new DotPath(scope);

        if(pathWanted.isEmpty()) return false;

        if(adminScopes != null)
        {
            for(DotPath path : adminScopes)
            {
                if(path.matches(pathWanted)) return true;
            }
        }

        return false;
    }

    /**
     * True when the user holds at least one admin scope.
     */
    public boolean isAdmin()
    {
        return adminScopes != null && !adminScopes.isEmpty();
    }

    /**
     * Each Integer element is unboxed for the == against the int argument, so values are compared
     * rather than references. A null element in the list would throw NullPointerException on
     * unboxing.
     */
    public boolean hasFriendId(int userId)
    {
        for(Integer id : friends)
        {
            if(id == userId) return true;
        }

        return false;
    }

    /**
     * Same value comparison as hasFriendId, but over the ids in friendRequests.
     */
    public boolean hasFriendRequestId(int userId)
    {
        for(Integer id : friendRequests)
        {
            if(id == userId) return true;
        }

        return false;
    }

    /**
     * A zero id marks an unsaved profile, which is rejected before the list scan.
     */
    public boolean hasFriendRequestFrom(UserProfile otherUser)
    {
        if(otherUser == null) return false;
        if(otherUser.userId == 0) return false;

        return hasFriendRequestId(otherUser.userId);
    }

    /**
     * True when otherUser's id is in this profile's friends list; the other profile's own list is
     * never looked at.
     */
    public boolean isFriendOf(UserProfile otherUser)
    {
        if(otherUser == null) return false;
        if(otherUser.userId == 0) return false;

        return hasFriendId(otherUser.userId);
    }

    /**
     * True only while summit lies strictly in the future and the profile has a server id. Dividing
     * by the day length keeps the sign, so a difference of 1 ms already counts as active and 0
     * does not. Example: summit two days ahead gives diff 172800000 and a ratio of 2.0, which is
     * above 0.
     */
    public boolean isSummitActive()
    {
        if(summit == null) return false;
        if(userId == 0) return false;

        long diff = summit.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

        // 8.64E07 ms = one day
        return (double)diff/8.64E07 > 0.0;
    }

    public boolean isUnsaved()
    {
        return userId == 0;
    }

    /**
     * Result of removing one friend link, parsed from an element of a user removal's "friends"
     * array. The two removed flags start at true, so a relation that never existed counts as
     * removed.
     */
    public static class FriendRemovalReport extends UserProfile
    {
        public boolean inFriends = false;
        public boolean inRequests = false;
        public boolean removedFromFriends = true;
        public boolean removedFromRequests = true;
        public String error = "";

        /**
         * The server sends the friend's profile with the keys that toJson writes.
         */
        public FriendRemovalReport(JSONObject json)
        {
            super(json);

            // optInt returns 0 for a missing key, so inFriends and inRequests default to false.
            // The removed flags pass 1 as their fallback and default to true, and optString gives
            // an empty error when the key is absent.
            inFriends = json.optInt("in_friends") == 1;
            inRequests = json.optInt("in_requests") == 1;
            removedFromFriends = json.optInt("removed_from_friends", 1) == 1;
            removedFromRequests = json.optInt("removed_from_requests", 1) == 1;
            error = json.optString("error");
        }

        /**
         * A link that did not exist needs no removal and passes. For example inFriends true with
         * removedFromFriends false fails, while inFriends false passes whatever removedFromFriends
         * holds.
         */
        public boolean isFullyRemoved()
        {
            boolean friendsRes = this.inFriends ? this.removedFromFriends : true;
            boolean requestsRes = this.inRequests ? this.removedFromRequests : true;

            return friendsRes && requestsRes;
        }

        @Override
        public JSONObject toJson() {
            // Starts from the profile keys that UserProfile.toJson writes, then adds the report
            // keys. Booleans are written as 1 or 0, so they read back through optInt == 1.
            JSONObject json = super.toJson();

            try {
                json.put("in_friends", this.inFriends ? 1 : 0);
            } catch (JSONException e) {
            }
            try {
                json.put("in_requests", this.inRequests ? 1 : 0);
            } catch (JSONException e) {
            }
            try {
                json.put("removed_from_friends", this.removedFromFriends ? 1 : 0);
            } catch (JSONException e) {
            }
            try {
                json.put("removed_from_requests", this.removedFromRequests ? 1 : 0);
            } catch (JSONException e) {
            }
            try {
                json.put("error", this.error);
            } catch (JSONException e) {
            }

            return json;
        }
    }

    /**
     * Per-step result of deleting a user account. For peaks, trails and comments it holds the
     * count before and after reset or removal, plus a list of record results, a result per friend,
     * and one error text per step.
     */
    public static class UserRemovalReport extends UserProfile
    {
        public boolean removed;
        public String removeError;
        public boolean profilePictureRemoved;
        public boolean backgroundPictureRemoved;
        public int peaksAddedCount;
        public int peaksResetCount;
        public String peaksResetError;
        public int trailsAddedCount;
        public int trailsResetCount;
        public String trailsResetError;
        public ArrayList<PlanRecord> records;
        public String recordsError;
        public int commentsCount;
        public int commentsRemovedCount;
        public String commentsRemoveError;
        /**
         * A list of FriendRemovalReport, separate from the inherited private friends id list that
         * getFriends returns.
         */
        public ArrayList<FriendRemovalReport> friends;
        public String friendsError;

        /**
         * Every flag starts false, every count 0, every error text empty, and both lists empty, so
         * the check methods below work without null tests.
         */
        public UserRemovalReport()
        {
            super();

            removed = false;
            removeError = "";
            profilePictureRemoved = false;
            backgroundPictureRemoved = false;
            peaksAddedCount = 0;
            peaksResetCount = 0;
            peaksResetError = "";
            trailsAddedCount = 0;
            trailsResetCount = 0;
            trailsResetError = "";
            records = new ArrayList<>();
            recordsError = "";
            commentsCount = 0;
            commentsRemovedCount = 0;
            commentsRemoveError = "";
            friends = new ArrayList<>();
            friendsError = "";
        }

        /**
         * The server sends the removed user's profile with the keys that toJson writes. A missing
         * key keeps the value of the constructor above.
         */
        public UserRemovalReport(JSONObject json)
        {
            super(json);

            // optInt and optString give 0 and an empty string for a missing key, so an absent flag
            // reads false and an absent count reads 0.
            removed = json.optInt("removed") == 1;
            removeError = json.optString("remove_error");
            profilePictureRemoved = json.optInt("profile_picture_removed") == 1;
            backgroundPictureRemoved = json.optInt("background_picture_removed") == 1;
            peaksAddedCount = json.optInt("peaks_added_count");
            peaksResetCount = json.optInt("peaks_reset_count");
            peaksResetError = json.optString("peaks_reset_error");
            trailsAddedCount = json.optInt("trails_added_count");
            trailsResetCount = json.optInt("trails_reset_count");
            trailsResetError = json.optString("trails_reset_error");
            recordsError = json.optString("records_error");
            commentsCount = json.optInt("comments_count");
            commentsRemovedCount = json.optInt("comments_removed_count");
            commentsRemoveError = json.optString("comments_remove_error");
            friendsError = json.optString("friends_error");
            try {
                // optJSONArray gives null for an absent key, and toListOrDefault gets a fresh
                // empty list as its fallback. Elements of "records" become PlanRecord and elements
                // of "friends" become FriendRemovalReport.
                records = JsonListParser.toListOrDefault(json.optJSONArray("records"), PlanRecord.class, new ArrayList<>());
                friends = JsonListParser.toListOrDefault(json.optJSONArray("friends"), FriendRemovalReport.class, new ArrayList<>());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // After these guards, records and friends are non-null whatever happened above, so the
            // loops in the check and count methods need no null tests.
            if (records == null) records = new ArrayList<>();
            if (friends == null) friends = new ArrayList<>();
        }

        /**
         * Compares the peaks the user had added with the peaks that were reset. Equal counts,
         * including 0 and 0, mean none were left.
         */
        public boolean allPeaksReset()
        {
            return peaksAddedCount == peaksResetCount;
        }

        /**
         * True for an empty list; otherwise false at the first record whose isSuccess is false.
         */
        public boolean allRecordsCleanedUp()
        {
            for(PlanRecord record : records)
            {
                if(!record.isSuccess()) return false;
            }
            return true;
        }

        /**
         * Counts the same failures that make allRecordsCleanedUp false. For example three records,
         * one failing, give 1.
         */
        public int countRecordFailures()
        {
            int numFailed = 0;
            for(PlanRecord record : records)
            {
                if(!record.isSuccess()) numFailed++;
            }
            return numFailed;
        }

        /**
         * Same counting rule as allPeaksReset, applied to trails.
         */
        public boolean allTrailsReset()
        {
            return trailsAddedCount == trailsResetCount;
        }

        /**
         * Same counting rule as allPeaksReset, applied to comments.
         */
        public boolean allCommentsRemoved()
        {
            return commentsCount == commentsRemovedCount;
        }

        /**
         * A non-empty friendsError fails the check before any friend result is looked at. Text
         * that is only whitespace counts as empty because of trim. Otherwise every
         * FriendRemovalReport must be fully removed.
         */
        public boolean friendsCleanedUp()
        {
            if(this.friendsError.trim().length() > 0) return false;

            for(FriendRemovalReport r : friends)
            {
                if(!r.isFullyRemoved()) return false;
            }
            return true;
        }

        /**
         * Looks only at the per-friend results and ignores friendsError. It can return 0 while
         * friendsCleanedUp is false.
         */
        public int countFriendFailures()
        {
            int numFailed = 0;
            for(FriendRemovalReport r : friends)
            {
                if(!r.isFullyRemoved()) numFailed++;
            }
            return numFailed;
        }

        @Override
        public JSONObject toJson() {
            // Writes the report keys under the same names the JSON constructor reads, on top of
            // the profile keys. Both lists go through JsonArrayConverter.
            JSONObject json = super.toJson();

            try {
                json.put("removed", this.removed ? 1 : 0);
            } catch (JSONException e) {
            }
            try {
                json.put("remove_error", this.removeError);
            } catch (JSONException e) {
            }
            try {
                json.put("profile_picture_removed", this.profilePictureRemoved ? 1 : 0);
            } catch (JSONException e) {
            }
            try {
                json.put("background_picture_removed", this.backgroundPictureRemoved ? 1 : 0);
            } catch (JSONException e) {
            }
            try {
                json.put("peaks_added_count", this.peaksAddedCount);
            } catch (JSONException e) {
            }
            try {
                json.put("peaks_reset_count", this.peaksResetCount);
            } catch (JSONException e) {
            }
            try {
                json.put("peaks_reset_error", this.peaksResetError);
            } catch (JSONException e) {
            }
            try {
                json.put("trails_added_count", this.trailsAddedCount);
            } catch (JSONException e) {
            }
            try {
                json.put("trails_reset_count", this.trailsResetCount);
            } catch (JSONException e) {
            }
            try {
                json.put("trails_reset_error", this.trailsResetError);
            } catch (JSONException e) {
            }
            try {
                json.put("records", JsonArrayConverter.toJsonArray(this.records));
            } catch (JSONException e) {
            }
            try {
                json.put("records_error", this.recordsError);
            } catch (JSONException e) {
            }
            try {
                json.put("comments_count", this.commentsCount);
            } catch (JSONException e) {
            }
            try {
                json.put("comments_removed_count", this.commentsRemovedCount);
            } catch (JSONException e) {
            }
            try {
                json.put("comments_remove_error", this.commentsRemoveError);
            } catch (JSONException e) {
            }
            try {
                json.put("friends", JsonArrayConverter.toJsonArray(this.friends));
            } catch (JSONException e) {
            }
            try {
                json.put("friends_error", this.friendsError);
            } catch (JSONException e) {
            }

            return json;
        }
    }

    /**
     * Totals for a user, read from the "summary" object. It extends CacheableRequest directly
     * rather than UserProfile, so it carries no profile fields.
     */
    public static class UserSummary extends CacheableRequest
    {
        public int peaksAdded;
        public int trailsAdded;
        public int ascents;
        public int multiAscents;
        public int treks;
        public int ascentPlans;
        public int multiAscentPlans;
        public int trekPlans;
        public int peakAscents;
        public int peakSummits;
        public int trails;
        public int highestAltitude;
        public int totalAltitude;
        public Peak highestPeak;
        public int[] elevationGroupsAscended; // number of peaks ascended in each elevation group (9 values)
        public int[] elevationGroupsAscendedVerified; // number of peaks verified-ascended in each elevation group (9 values)
        public int[] elevationGroupsSummited; // number of peaks summited in each elevation group (9 values)
        public int[] elevationGroupsSummitedVerified; // number of peaks verified-summited in each elevation group (9 values)
        public Record nextPlan;
        /**
         * Ids kept apart from the profile's own friends list, which is parsed separately from the
         * top-level "friends" key.
         */
        public ArrayList<Integer> friends;
        public ArrayList<Integer> friendRequests;
        public ArrayList<Integer> inFriends;
        public ArrayList<Integer> inFriendRequests;
        public ArrayList<Integer> peakIds;
        public ArrayList<Peak> peaks;
        public boolean eagleEye;

        public UserSummary()
        {
            peaksAdded = 0;
            trailsAdded = 0;
            ascents = 0;
            multiAscents = 0;
            treks = 0;
            ascentPlans = 0;
            multiAscentPlans = 0;
            trekPlans = 0;
            peakAscents = 0;
            peakSummits = 0;
            trails = 0;
            highestAltitude = 0;
            totalAltitude = 0;
            highestPeak = null;
            elevationGroupsAscended = new int[]{0,0,0,0,0,0,0,0,0};
            elevationGroupsAscendedVerified = new int[]{0,0,0,0,0,0,0,0,0};
            elevationGroupsSummited = new int[]{0,0,0,0,0,0,0,0,0};
            elevationGroupsSummitedVerified = new int[]{0,0,0,0,0,0,0,0,0};
            nextPlan = null;
            friends = new ArrayList<>();
            friendRequests = new ArrayList<>();
            inFriends = new ArrayList<>();
            inFriendRequests = new ArrayList<>();
            peakIds = new ArrayList<>();
            peaks = new ArrayList<>();
            eagleEye = false;
        }

        /**
         * Same per-key try pattern as the profile constructor. Each absent or wrongly typed key
         * keeps the zero, null or empty default set just above.
         */
        public UserSummary(JSONObject json)
        {
            peaksAdded = 0;
            trailsAdded = 0;
            ascents = 0;
            multiAscents = 0;
            treks = 0;
            ascentPlans = 0;
            multiAscentPlans = 0;
            trekPlans = 0;
            peakAscents = 0;
            peakSummits = 0;
            trails = 0;
            highestAltitude = 0;
            totalAltitude = 0;
            highestPeak = null;
            elevationGroupsAscended = new int[]{0,0,0,0,0,0,0,0,0};
            elevationGroupsAscendedVerified = new int[]{0,0,0,0,0,0,0,0,0};
            elevationGroupsSummited = new int[]{0,0,0,0,0,0,0,0,0};
            elevationGroupsSummitedVerified = new int[]{0,0,0,0,0,0,0,0,0};
            nextPlan = null;
            friends = new ArrayList<>();
            friendRequests = new ArrayList<>();
            inFriends = new ArrayList<>();
            inFriendRequests = new ArrayList<>();
            peakIds = new ArrayList<>();
            peaks = new ArrayList<>();
            eagleEye = false;

            try {
                // This key is spelled "peaksAdded" while the others use underscores. toJson writes
                // the same spelling, so the value survives a round trip.
                this.peaksAdded = json.getInt("peaksAdded");
            } catch (JSONException e) {
            }
            try {
                this.trailsAdded = json.getInt("trails_added");
            } catch (JSONException e) {
            }
            try {
                this.ascents = json.getInt("ascents");
            } catch (JSONException e) {
            }
            try {
                this.multiAscents = json.getInt("multi_ascents");
            } catch (JSONException e) {
            }
            try {
                this.treks = json.getInt("treks");
            } catch (JSONException e) {
            }
            try {
                this.ascentPlans = json.getInt("ascent_plans");
            } catch (JSONException e) {
            }
            try {
                this.multiAscentPlans = json.getInt("multi_ascent_plans");
            } catch (JSONException e) {
            }
            try {
                this.trekPlans = json.getInt("trek_plans");
            } catch (JSONException e) {
            }
            try {
                this.peakAscents = json.getInt("peak_ascents");
            } catch (JSONException e) {
            }
            try {
                this.peakSummits = json.getInt("peak_summits");
            } catch (JSONException e) {
            }
            try {
                this.trails = json.getInt("trails");
            } catch (JSONException e) {
            }
            try {
                this.highestAltitude = json.getInt("highest_altitude");
            } catch (JSONException e) {
            }
            try {
                this.totalAltitude = json.getInt("total_altitude");
            } catch (JSONException e) {
            }
            try {
                // highestPeak stays null when the key is absent, and toJson then leaves
                // "highest_peak" out.
                this.highestPeak = new Peak(json.getJSONObject("highest_peak"));
            } catch (JSONException e) {
            }
            try {
                // The current array of nine zeros is the fallback that toArrayOrDefault may
                // return.
                this.elevationGroupsAscended = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_ascended"), int[].class, this.elevationGroupsAscended);
            } catch (JSONException e) {
            }
            try {
                this.elevationGroupsAscendedVerified = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_ascended_verified"), int[].class, this.elevationGroupsAscendedVerified);
            } catch (JSONException e) {
            }
            try {
                this.elevationGroupsSummited = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_summited"), int[].class, this.elevationGroupsSummited);
            } catch (JSONException e) {
            }
            try {
                this.elevationGroupsSummitedVerified = JsonArrayParser.toArrayOrDefault(json.getJSONArray("elevation_groups_summited_verified"), int[].class, this.elevationGroupsSummitedVerified);
            } catch (JSONException e) {
            }
            try {
                // nextPlan stays null when absent; getTotalPlans and the counts above do not
                // depend on it.
                this.nextPlan = new Record(json.getJSONObject("next_plan"));
            } catch (JSONException e) {
            }
            try {
                // The current empty list is passed as the fallback, matching the pattern for the
                // other id lists below.
                this.friends = JsonListParser.toListOrDefault(json.getJSONArray("friends"), Integer.class, this.friends);
            } catch (JSONException e) {
            }
            try {
                this.friendRequests = JsonListParser.toListOrDefault(json.getJSONArray("friend_requests"), Integer.class, this.friendRequests);
            } catch (JSONException e) {
            }
            try {
                this.inFriends = JsonListParser.toListOrDefault(json.getJSONArray("in_friends"), Integer.class, this.inFriends);
            } catch (JSONException e) {
            }
            try {
                this.inFriendRequests = JsonListParser.toListOrDefault(json.getJSONArray("in_friend_requests"), Integer.class, this.inFriendRequests);
            } catch (JSONException e) {
            }
            try {
                this.peakIds = JsonListParser.toListOrDefault(json.getJSONArray("peak_ids"), Integer.class, this.peakIds);
            } catch (JSONException e) {
            }
            try {
                this.peaks = JsonListParser.toListOrDefault(json.getJSONArray("peaks"), Peak.class, this.peaks);
            } catch (JSONException e) {
            }
            try {
                eagleEye = json.getInt("eagle_eye") == 1;
            } catch (JSONException e) {
            }
        }

        public Peak getHighestPeak()
        {
            return highestPeak;
        }

        /**
         * Adds ascentPlans and trekPlans only, leaving out multiAscentPlans. For example 3 ascent
         * plans, 2 trek plans and 4 multi-ascent plans give 5.
         */
        public int getTotalPlans()
        {
            return this.ascentPlans + this.trekPlans;
        }

        @Override
        public JSONObject toJson()
        {
            // Uses the same key names the JSON constructor reads. highest_peak and next_plan are
            // left out when null, which the constructor treats as absent and maps back to null.
            JSONObject json = new JSONObject();

            try {
                json.put("peaksAdded", this.peaksAdded);
            } catch (JSONException e) {
            }
            try {
                json.put("trails_added", this.trailsAdded);
            } catch (JSONException e) {
            }
            try {
                json.put("ascents", this.ascents);
            } catch (JSONException e) {
            }
            try {
                json.put("multi_ascents", this.multiAscents);
            } catch (JSONException e) {
            }
            try {
                json.put("treks", this.treks);
            } catch (JSONException e) {
            }
            try {
                json.put("ascent_plans", this.ascentPlans);
            } catch (JSONException e) {
            }
            try {
                json.put("multi_ascent_plans", this.multiAscentPlans);
            } catch (JSONException e) {
            }
            try {
                json.put("trek_plans", this.trekPlans);
            } catch (JSONException e) {
            }
            try {
                json.put("peak_ascents", this.peakAscents);
            } catch (JSONException e) {
            }
            try {
                json.put("peak_summits", this.peakSummits);
            } catch (JSONException e) {
            }
            try {
                json.put("trails", this.trails);
            } catch (JSONException e) {
            }
            try {
                json.put("highest_altitude", this.highestAltitude);
            } catch (JSONException e) {
            }
            try {
                json.put("total_altitude", this.totalAltitude);
            } catch (JSONException e) {
            }
            try {
                if(highestPeak != null) json.put("highest_peak", this.highestPeak.toJson());
            } catch (JSONException e) {
            }
            try {
                json.put("elevation_groups_ascended", JsonArrayConverter.toJsonArray(this.elevationGroupsAscended));
            } catch (JSONException e) {
            }
            try {
                json.put("elevation_groups_ascended_verified", JsonArrayConverter.toJsonArray(this.elevationGroupsAscendedVerified));
            } catch (JSONException e) {
            }
            try {
                json.put("elevation_groups_summited", JsonArrayConverter.toJsonArray(this.elevationGroupsSummited));
            } catch (JSONException e) {
            }
            try {
                json.put("elevation_groups_summited_verified", JsonArrayConverter.toJsonArray(this.elevationGroupsSummitedVerified));
            } catch (JSONException e) {
            }
            try {
                if(this.nextPlan != null) json.put("next_plan", this.nextPlan.toJson());
            } catch (JSONException e) {
            }
            try {
                json.put("friends", JsonArrayConverter.toJsonArray(this.friends));
            } catch (JSONException e) {
            }
            try {
                json.put("friend_requests", JsonArrayConverter.toJsonArray(this.friendRequests));
            } catch (JSONException e) {
            }
            try {
                json.put("in_friends", JsonArrayConverter.toJsonArray(this.inFriends));
            } catch (JSONException e) {
            }
            try {
                json.put("in_friend_requests", JsonArrayConverter.toJsonArray(this.inFriendRequests));
            } catch (JSONException e) {
            }
            try {
                json.put("peak_ids", JsonArrayConverter.toJsonArray(this.peakIds));
            } catch (JSONException e) {
            }
            try {
                json.put("peaks", JsonArrayConverter.toJsonArray(peaks));
            } catch (JSONException e) {
            }
            try {
                json.put("eagle_eye", eagleEye ? 1 : 0);
            } catch (JSONException e) {
            }

            return json;
        }
    }

    public Privacy getAccountPrivacy()
    {
        return accountPrivacy;
    }

    /**
     * Only null is replaced by the fallback; any set privacy is returned as it is.
     */
    public Privacy getAccountPrivacyOr(Privacy defaultPrivacy)
    {
        if(accountPrivacy == null)
        {
            return defaultPrivacy;
        }
        else
        {
            return accountPrivacy;
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public Privacy getEagleEyePrivacy() {
        return eagleEyePrivacy;
    }

    public Gender getGender() {
        return gender;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public void setLoginType(LoginType loginType)
    {
        this.loginType = loginType;
    }

    public void setSummit(Calendar summit) {
        this.summit = summit;
    }

    /**
     * Builds a Locale with an empty language and the stored code as its region, and returns its
     * display name in the device's default locale. For example "FR" gives "France" under an
     * English default, and an empty code gives an empty string.
     */
    public String getCountryName()
    {
        return new Locale("", countryIsoId).getDisplayName();
    }

    /**
     * Age is the year difference, minus one when today's month and day come before the birth
     * date's month and day. For example, a birth year 30 years back gives 30, or 29 if this
     * year's birthday has not yet been reached.
     */
    public int getAge()
    {
        // getBirthDate fills an unknown day with 15, so for birthDay 0 the comparison below uses
        // the middle of the birth month.
        Calendar dateOfBirth = this.getBirthDate();
        Calendar today = Calendar.getInstance();
        int diff = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if(today.get(Calendar.MONTH) < dateOfBirth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dateOfBirth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH)))
        {
            diff--;
        }

        return diff;
    }

    /**
     * Starts from the current instant, so the time of day comes from now and only the year, month
     * and day are replaced. Calendar is lenient by default, so a stored month of 0 becomes -1 and
     * rolls to December of the year before; birthYear 1990 with month 0 gives December 1989.
     */
    public Calendar getBirthDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, this.birthYear);
        cal.set(Calendar.MONTH, this.birthMonth - 1);
        cal.set(Calendar.DAY_OF_MONTH, (this.birthDay == 0 ? 15 : this.birthDay));

        return cal;
    }

    /**
     * Joins the parts with one space even when one is empty. For example firstName "A" with an
     * empty lastName gives "A ".
     */
    public String getFullName()
    {
        return this.firstName + " " + this.lastName;
    }

    /**
     * Prefixes MainActivity.baseUrl to the stored relative path; an empty path gives the base URL
     * alone.
     */
    public String getProfilePictureUrl()
    {
        return MainActivity.baseUrl + this.profilePictureUrl;
    }

    public String getBackgroundPictureUrl()
    {
        return MainActivity.baseUrl + this.backgroundPictureUrl;
    }

    /**
     * Stores the given list itself, so later changes by the caller show up in hasFriendId and
     * getFriends.
     */
    public void setFriends(ArrayList<Integer> friends) {
        this.friends = friends;
    }

    public void setFriendRequests(ArrayList<Integer> friendRequests) {
        this.friendRequests = friendRequests;
    }

    public ArrayList<Integer> getFriends() {
        return friends;
    }

    public ArrayList<Integer> getFriendRequests() {
        return friendRequests;
    }

    public void setLastLocations(ArrayList<GeoFix> lastLocations) {
        this.lastLocations = lastLocations;
    }

    public ArrayList<GeoFix> getLastLocations() {
        return lastLocations;
    }

    public ArrayList<DotPath> getAdminScopes() {
        return adminScopes;
    }

    /**
     * Each scope is written as its toString text, in list order.
     */
    public JSONArray getAdminScopesJson()
    {
        JSONArray json = new JSONArray();
        for(DotPath p : adminScopes)
        {
            json.put(p.toString());
        }
        return json;
    }

    /**
     * The PermissionList built from the array becomes the adminScopes list itself, so it must be a
     * list of DotPath for this assignment to compile.
     */
    public void setAdminScopesJson(JSONArray scopes) {
        this.adminScopes = new PermissionList(scopes);
    }

    public void setAdminScopes(ArrayList<DotPath> adminScopes) {
        this.adminScopes = adminScopes;
    }

    public Calendar getDateReg() {
        return dateReg;
    }

    public Calendar getDateRegOr(Calendar defaultCal) {
        if(dateReg == null)
        {
            return defaultCal;
        }
        else
        {
            return dateReg;
        }
    }

    public void setDateReg(Calendar dateReg) {
        this.dateReg = dateReg;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Calendar getSummit() {
        return summit;
    }

    /**
     * Turns Calendar's 0-based month back into the 1-based birthMonth, and null clears all three
     * parts to 0. Example: a Calendar on 5 March gives birthMonth 3 and birthDay 5.
     */
    public void setBirthDate(Calendar birthDate)
    {
        if(birthDate == null)
        {
            this.birthYear = 0;
            this.birthMonth = 0;
            this.birthDay = 0;
        }
        else
        {
            this.birthYear = birthDate.get(Calendar.YEAR);
            this.birthMonth = birthDate.get(Calendar.MONTH) + 1;
            this.birthDay = birthDate.get(Calendar.DAY_OF_MONTH);
        }
    }

    public UserSummary getSummary() {
        return summary;
    }

    @Override
    public JSONObject toJson()
    {
        // Raw field values, including enums, Calendars, Bitmaps, lists and the summary object, are
        // handed to JsonBuilder.put, which decides how each becomes JSON.
        JsonBuilder json = new JsonBuilder();

        try {
            json.put("id", this.userId);
        } catch (JSONException e) {
        }
        try {
            json.put("login_type", this.loginType);
        } catch (JSONException e) {
        }
        try {
            json.put("fb_id", this.fbId);
        } catch (JSONException e) {
        }
        try {
            json.put("email", this.email);
        } catch (JSONException e) {
        }
        try {
            json.put("password", this.password);
        } catch (JSONException e) {
        }
        try {
            json.put("verified", this.verified);
        } catch (JSONException e) {
        }
        try {
            json.put("verif_code", this.verifCode);
        } catch (JSONException e) {
        }
        try {
            // The gender code written here is the value the JSON constructor passes to
            // Gender.fromCodeOrDefault.
            json.put("gender", this.gender.code);
        } catch (JSONException e) {
        }
        try {
            json.put("first_name", this.firstName);
        } catch (JSONException e) {
        }
        try {
            json.put("last_name", this.lastName);
        } catch (JSONException e) {
        }
        try {
            json.put("country_iso_id", this.countryIsoId);
        } catch (JSONException e) {
        }
        try {
            json.put("country", this.country);
        } catch (JSONException e) {
        }
        try {
            json.put("city", this.city);
        } catch (JSONException e) {
        }
        try {
            json.put("birth_year", this.birthYear);
        } catch (JSONException e) {
        }
        try {
            json.put("birth_month", this.birthMonth);
        } catch (JSONException e) {
        }
        try {
            json.put("birth_day", this.birthDay);
        } catch (JSONException e) {
        }
        try {
            json.put("hide_age", this.hideAge);
        } catch (JSONException e) {
        }
        try {
            json.put("friends", this.friends);
        } catch (JSONException e) {
        }
        try {
            json.put("friend_requests", this.friendRequests);
        } catch (JSONException e) {
        }
        try {
            // Null dates, privacies and pictures are skipped rather than written, so reading the
            // result back keeps the constructor's null defaults for them.
            if(this.dateReg != null) json.put("date_reg", this.dateReg);
        } catch (JSONException e) {
        }
        try {
            if(this.summit != null) json.put("summit", this.summit);
        } catch (JSONException e) {
        }
        try {
            json.put("summit_trial", this.summitTrial);
        } catch (JSONException e) {
        }
        try {
            if(this.accountPrivacy != null) json.put("account_privacy", this.accountPrivacy);
        } catch (JSONException e) {
        }
        try {
            json.put("eagle_eye", this.eagleEye);
        } catch (JSONException e) {
        }
        try {
            if(this.eagleEyePrivacy != null) json.put("eagle_eye_privacy", this.eagleEyePrivacy);
        } catch (JSONException e) {
        }
        try {
            json.put("last_locations", this.lastLocations);
        } catch (JSONException e) {
        }
        try {
            json.put("admin_scopes", this.adminScopes);
        } catch (JSONException e) {
        }
        try {
            json.put("sessions", this.sessions);
        } catch (JSONException e) {
        }
        try {
            if(this.profilePicture != null) json.put("profile_picture", this.profilePicture);
        } catch (JSONException e) {
        }
        try {
            if(this.backgroundPicture != null) json.put("background_picture", this.backgroundPicture);
        } catch (JSONException e) {
        }
        try {
            // Nested under "summary", which the JSON constructor reads back through new
            // UserSummary.
            json.put("summary", this.summary);
        } catch (JSONException e) {
        }
        try {
            json.put("auth_token", this.authToken);
        } catch (JSONException e) {
        }

        return json.getJson();
    }

    /**
     * Keeps each accepted scope for which hasAdminScope is false, in input order; duplicates in
     * acceptedScopes stay duplicated. Example: with acceptedScopes [x, y] where only x is held,
     * the result is [y].
     */
    public ArrayList<String> withoutAdminScopes(ArrayList<String> acceptedScopes)
    {
        ArrayList<String> filtered = new ArrayList<>();

        for(String scope : acceptedScopes)
        {
            if(!hasAdminScope(scope)) filtered.add(scope);
        }

        return filtered;
    }

    @Override
    public String toString() {
        // The label before the braces is fixed text, so subclasses such as UserRemovalReport print
        // the same label and none of their own fields.
        return "PFUser{" +
                "id=" + userId +
                ", loginType=" + loginType +
                ", fbId='" + fbId + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", verified=" + verified +
                ", verifCode='" + verifCode + '\'' +
                ", gender=" + gender +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", countryIsoId='" + countryIsoId + '\'' +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", birthYear=" + birthYear +
                ", birthMonth=" + birthMonth +
                ", birthDay=" + birthDay +
                ", hideAge=" + hideAge +
                ", profilePictureUrl='" + profilePictureUrl + '\'' +
                ", profilePicture=" + profilePicture +
                ", backgroundPictureUrl='" + backgroundPictureUrl + '\'' +
                ", backgroundPicture=" + backgroundPicture +
                ", friends=" + friends +
                ", friendRequests=" + friendRequests +
                ", dateReg=" + dateReg +
                ", summit=" + summit +
                ", summitTrial=" + summitTrial +
                ", accountPrivacy=" + accountPrivacy +
                ", eagleEye=" + eagleEye +
                ", eagleEyePrivacy=" + eagleEyePrivacy +
                ", lastLocations=" + lastLocations +
                ", adminScopes=" + adminScopes +
                ", sessions=" + sessions +
                ", summary=" + summary +
                ", authToken='" + authToken + '\'' +
                '}';
    }
}

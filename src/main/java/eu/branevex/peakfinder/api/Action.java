/*
 * Defines a fixed catalogue of server actions, each pairing the name the server calls it by with
 * the Class expected back in the reply. The type parameter ties an Action<T> to a Class<T>, so
 * code holding, say, USER_LOGIN knows at compile time that its result is a UserProfile. Callers
 * read getName to address the request and getReturnType to decode the reply, for example through
 * Response.getResult. Instances expose no setters, so the shared static constants act as
 * unchanging keys that any number of requests can reuse.
 */
package eu.branevex.peakfinder.api;

import android.graphics.Bitmap;

import eu.branevex.peakfinder.model.PeakList;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.RecordComment;
import eu.branevex.peakfinder.model.EmptyHolder;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserAcceptance;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.model.PathFinder;
import eu.branevex.peakfinder.model.SearchResults;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.model.LogEntries;
import eu.branevex.peakfinder.model.GeoFix;
import eu.branevex.peakfinder.model.EntryLog;
import eu.branevex.peakfinder.model.MountainRange;
import eu.branevex.peakfinder.model.PeakStatistics;
import eu.branevex.peakfinder.model.PointList;
import eu.branevex.peakfinder.model.Purchase2;
import eu.branevex.peakfinder.model.RouteLists;
import eu.branevex.peakfinder.model.ItemList;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This holds the action name and the class that should be returned.
 *
 */
public class Action<ReturnType> {

    /**
     * Void.class marks actions whose reply carries no value, so an Action<Void> caller should
     * expect nothing back; the same pattern is used for logout, password, email and notification
     * actions below.
     */
    public static final Action<Void> ROOT = new Action<>("r", Void.class);
    /**
     * Names follow a group.method pattern, where the prefix before the dot is shared by related
     * actions, as with every user. entry down to the friend-request ones.
     */
    public static final Action<UserProfile> USER_REGISTER = new Action<>("user.register", UserProfile.class);
    public static final Action<UserProfile> USER_LOGIN = new Action<>("user.login", UserProfile.class);
    public static final Action<Void> USER_LOGOUT = new Action<>("user.logout", Void.class);
    public static final Action<UserProfile> USER_UPDATE = new Action<>("user.update", UserProfile.class);
    public static final Action<UserProfile> USER_GET = new Action<>("user.get", UserProfile.class);
    public static final Action<GeoFix> USER_ADD_LAST_LOCATION = new Action<>("user.addLastLocation", GeoFix.class);
    /**
     * Numeric and flag results use boxed classes such as Integer and Boolean, because a Java type
     * parameter cannot be a primitive.
     */
    public static final Action<Integer> USER_GET_ID = new Action<>("user.getId", Integer.class);
    public static final Action<Boolean> USER_GET_EAGLE_EYE = new Action<>("user.getEagleEye", Boolean.class);
    /**
     * A Calendar return type means the reply holds a date-time value rather than a model object;
     * MANAGER_USER_RESET_SUMMIT_MEMBERSHIP uses the same type.
     */
    public static final Action<Calendar> USER_GET_SUMMIT = new Action<>("user.getSummit", Calendar.class);
    public static final Action<Boolean> USER_IS_SUMMIT_ACTIVE = new Action<>("user.isSummitActive", Boolean.class);
    public static final Action<Integer> USER_GET_SUMMIT_TRIAL = new Action<>("user.getSummitTrial", Integer.class);
    /**
     * A nested class can be the return type too; the Class literal names UserProfile.UserSummary
     * itself, not the enclosing UserProfile.
     */
    public static final Action<UserProfile.UserSummary> USER_GET_SUMMARY = new Action<>("user.getSummary", UserProfile.UserSummary.class);
    public static final Action<PeakStatistics> USER_GET_STATS = new Action<>("user.getStats", PeakStatistics.class);
    /**
     * An array class literal such as Peak[].class yields Action<Peak[]>, so the caller receives
     * every item of the reply at once, typed as an array.
     */
    public static final Action<Peak[]> USER_GET_ASCENDED_PEAKS = new Action<>("user.getAscendedPeaks", Peak[].class);
    public static final Action<Boolean> USER_SET_EAGLE_EYE = new Action<>("user.setEagleEye", Boolean.class);
    public static final Action<Void> USER_CLEAR_EAGLE_EYE_HISTORY = new Action<>("user.clearEagleEyeHistory", Void.class);
    public static final Action<Integer> USER_ACTIVATE_SUMMIT_TRIAL = new Action<>("user.activateSummitTrial", Integer.class);
    public static final Action<Void> USER_CHANGE_PASSWORD = new Action<>("user.changePassword", Void.class);
    public static final Action<Void> USER_SEND_PASSWORD_RESET_EMAIL = new Action<>("user.sendPasswordResetEmail", Void.class);
    public static final Action<Void> USER_SEND_DELETE_ACCOUNT_EMAIL = new Action<>("user.sendDeleteAccountEmail", Void.class);
    public static final Action<UserProfile.UserRemovalReport> USER_DELETE_ACCOUNT = new Action<>("user.deleteAccount", UserProfile.UserRemovalReport.class);
    public static final Action<Integer> USER_SEND_FRIEND_REQUEST = new Action<>("user.sendFriendRequest", Integer.class);
    public static final Action<UserAcceptance> USER_ACCEPT_FRIEND_REQUEST = new Action<>("user.acceptFriendRequest", UserAcceptance.class);
    public static final Action<Integer> USER_CANCEL_FRIEND_REQUEST = new Action<>("user.cancelFriendRequest", Integer.class);
    public static final Action<Integer> USER_REMOVE_FRIEND = new Action<>("user.removeFriend", Integer.class);
    /**
     * The plural "users." actions return arrays, here UserProfile[].class, rather than a single UserProfile.
     */
    public static final Action<UserProfile[]> USERS_SEARCH = new Action<>("users.search", UserProfile[].class);
    public static final Action<UserProfile[]> USERS_GET_BY_IDS = new Action<>("users.getByIds", UserProfile[].class);
    public static final Action<Peak> PEAK_GET = new Action<>("peak.get", Peak.class);
    public static final Action<Peak> PEAK_ADD = new Action<>("peak.add", Peak.class);
    public static final Action<Integer> PEAK_UNAPPROVE = new Action<>("peak.unapprove", Integer.class);
    public static final Action<Peak.RemoveResult> PEAK_REMOVE = new Action<>("peak.remove", Peak.RemoveResult.class);
    /**
     * Unlike its neighbours in the peak group, this action returns a String rather than a Peak or
     * a result object.
     */
    public static final Action<String> PEAK_ADD_PICTURE = new Action<>("peak.addPicture", String.class);
    public static final Action<RouteLists> PEAK_CHECK = new Action<>("peak.check", RouteLists.class);
    public static final Action<Peak[]> PEAKS_SEARCH = new Action<>("peaks.search", Peak[].class);
    public static final Action<Peak[]> PEAKS_GET_BY_IDS= new Action<>("peaks.getByIds", Peak[].class);
    public static final Action<Peak[]> PEAKS_GET_SIMPLE_IN_REGION = new Action<>("peaks.getSimpleInRegion", Peak[].class);
    /**
     * JSONArray and JSONObject return types leave the reply as raw org.json structures that the
     * caller reads field by field.
     */
    public static final Action<JSONArray> PEAKS_GET_SUMMITED_ALONG_A_TRACK = new Action<>("peaks.getSummitedAlongATrack", JSONArray.class);
    public static final Action<Trail> TRAIL_GET = new Action<>("trail.get", Trail.class);
    public static final Action<Trail> TRAIL_ADD = new Action<>("trail.add", Trail.class);
    public static final Action<ItemList> TRAIL_CHECK = new Action<>("trail.check", ItemList.class);
    public static final Action<MountainRange[]> MOUNTAIN_RANGE_GET_ALL = new Action<>("mountainRange.getAll", MountainRange[].class);
    public static final Action<MountainRange> MOUNTAIN_RANGE_GET = new Action<>("mountainRange.get", MountainRange.class);
    public static final Action<MountainRange> MOUNTAIN_RANGE_ADD = new Action<>("mountainRange.add", MountainRange.class);
    public static final Action<MountainRange> MOUNTAIN_RANGE_CHANGE_PARENT = new Action<>("mountainRange.changeParent", MountainRange.class);
    public static final Action<Integer[]> MOUNTAIN_RANGE_REMOVE = new Action<>("mountainRange.remove", Integer[].class);
    /**
     * The explicit <Record> type argument is equivalent to the diamond used elsewhere; both
     * produce the same Action<Record>.
     */
    public static final Action<Record> RECORD_GET = new Action<Record>("record.get", Record.class);
    public static final Action<Record> RECORD_ADD = new Action<Record>("record.add", Record.class);
    public static final Action<Record.PlanRecord> RECORD_REMOVE = new Action<>("record.remove", Record.PlanRecord.class);
    public static final Action<Boolean> RECORD_ADD_LIKE = new Action<>("record.addLike", Boolean.class);
    public static final Action<RecordComment> RECORD_ADD_COMMENT = new Action<>("record.addComment", RecordComment.class);
    public static final Action<Long> RECORD_REMOVE_COMMENT = new Action<>("record.removeComment", Long.class);
    public static final Action<PeakList> RECORDS_GET = new Action<>("records.get", PeakList.class);
    public static final Action<Record[]> RECORDS_GET_SIMPLE = new Action<>("records.getSimple", Record[].class);
    public static final Action<JSONArray> RECORDS_GET_PICTURES = new Action<>("records.getPictures", JSONArray.class);
    /**
     * Names may have more than two segments, as in record.comments.get or manager.user.get; this
     * class stores the name as a single string and gives the dots no meaning.
     */
    public static final Action<PointList> RECORD_COMMENTS_GET = new Action<>("record.comments.get", PointList.class);
    public static final Action<UserTrail> USERS_TRAIL_GET = new Action<>("usersTrail.get", UserTrail.class);
    public static final Action<UserTrail> USERS_TRAIL_ADD = new Action<>("usersTrail.add", UserTrail.class);
    public static final Action<UserTrail.UserTrailWithRemoval> USERS_TRAIL_REMOVE = new Action<>("usersTrail.remove", UserTrail.UserTrailWithRemoval.class);
    public static final Action<UserTrail[]> USERS_TRAILS_GET = new Action<>("usersTrails.get", UserTrail[].class);
    public static final Action<PeakTrip> MAP_GET_OFFLINE = new Action<>("map.getOffline", PeakTrip.class);
    public static final Action<SearchResults> MAP_GET_OBJECTS_IN_REGION = new Action<>("map.getObjectsInRegion", SearchResults.class);
    public static final Action<EmptyHolder> WEATHER_GET_CURRENT = new Action<>("weather.getCurrent", EmptyHolder.class);
    public static final Action<JSONObject> WEATHER_GET_FORECAST = new Action<>("weather.getForecast", JSONObject.class);
    public static final Action<JSONObject> PATHFINDER_GET_CONSTANTS = new Action<>("pathfinder.getConstants", JSONObject.class);
    public static final Action<PathFinder.RouteResult> PATHFINDER_FIND_PATH = new Action<>("pathfinder.findPath", PathFinder.RouteResult.class);
    public static final Action<Void> FIREBASE_SEND_NOTIFICATION = new Action<>("firebase.sendNotification", Void.class);
    public static final Action<JSONObject> LEADERBOARD_GET = new Action<>("leaderboard.get", JSONObject.class);
    public static final Action<JSONObject> NOTIFICATION_GET = new Action<JSONObject>("notification.get", JSONObject.class);
    public static final Action<Purchase2> PURCHASE_VERIFY = new Action<>("purchase.verify", Purchase2.class);
    public static final Action<Void> PURCHASE_SEND_EMAIL = new Action<>("purchase.sendEmail", Void.class);
    /**
     * A few names, such as getResizedPicture, globalSearch, validateUrl and test, have no group
     * prefix; nothing in this class requires one.
     */
    public static final Action<Bitmap> GET_RESIZED_PICTURE = new Action<>("getResizedPicture", Bitmap.class);
    public static final Action<JSONObject> GLOBAL_SEARCH = new Action<>("globalSearch", JSONObject.class);
    public static final Action<Boolean> VALIDATE_URL = new Action<Boolean>("validateUrl", Boolean.class);
    public static final Action<String> TEST = new Action<String>("test", String.class);
    public static final Action<Integer> LOG_REMOVE = new Action<>("log.remove", Integer.class);
    public static final Action<LogEntries> LOGS_GET = new Action<>("logs.get", LogEntries.class);
    public static final Action<EntryLog[]> LOGS_GET_NAMES_WITH_DETAILS = new Action<>("logs.getNamesWithDetails", EntryLog[].class);
    public static final Action<JSONObject> LOGS_REMOVE_NAME = new Action<>("logs.removeName", JSONObject.class);
    public static final Action<Integer> LOGS_REMOVE_ALL = new Action<>("logs.removeAll", Integer.class);
    /**
     * The manager. group collects actions that mostly return raw JSON or UserProfile arrays, with
     * user-level and users-level subgroups.
     */
    public static final Action<JSONObject> MANAGER_GET_OVERVIEW = new Action<>("manager.getOverview", JSONObject.class);
    public static final Action<JSONObject> MANAGER_USER_GET = new Action<>("manager.user.get", JSONObject.class);
    public static final Action<JSONArray> MANAGER_USER_UPDATE_ADMIN_SCOPES = new Action<JSONArray>("manager.user.updateAdminScopes", JSONArray.class);
    public static final Action<String> MANAGER_USER_REMOVE_SESSION = new Action<String>("manager.user.removeSession", String.class);
    public static final Action<String> MANAGER_USER_RESEND_VERIFICATION_EMAIL = new Action<String>("manager.user.resendVerificationEmail", String.class);
    public static final Action<String[]> MANAGER_DEFORM_MY_EMAILS = new Action<String[]>("manager.deformMyEmails", String[].class);
    public static final Action<Calendar> MANAGER_USER_RESET_SUMMIT_MEMBERSHIP = new Action<Calendar>("manager.user.resetSummitMembership", Calendar.class);
    public static final Action<JSONArray> MANAGER_USERS_GET_AGE_PROFILE = new Action<JSONArray>("manager.users.getAgeProfile", JSONArray.class);
    public static final Action<JSONObject> MANAGER_USERS_GET_COUNTRIES_PROFILE = new Action<JSONObject>("manager.users.getCountriesProfile", JSONObject.class);
    public static final Action<UserProfile[]> MANAGER_USERS_GET = new Action<UserProfile[]>("manager.users.get", UserProfile[].class);
    public static final Action<UserProfile[]> MANAGER_USERS_GET_UNVERIFIED = new Action<UserProfile[]>("manager.users.getUnverified", UserProfile[].class);
    public static final Action<JSONArray> MANAGER_GET_PURCHASE_LOGS = new Action<JSONArray>("manager.getPurchaseLogs", JSONArray.class);
    public static final Action<String> MANAGER_SEND_EMAIL = new Action<>("manager.sendEmail", String.class);

    /**
     * The empty default is always replaced, because the only constructor assigns this field; a
     * null passed in is stored unchanged.
     */
    private String name = "";
    private Class<ReturnType> returnType;

    /**
     *
     * @param name the name that the action will be called on the server
     * @param returnType  the class name of the expected return value or Void if none
     */
    public Action(String name, Class<ReturnType> returnType) {
        this.name = name;
        this.returnType = returnType;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same Class token given to the constructor, which Response.getResult accepts in
     * order to parse the reply text into a ReturnType value.
     */
    public Class<ReturnType> getReturnType() {
        return returnType;
    }

    @Override
    public String toString() {
        // Example output: Action{name='user.login', returnTypeClass=class
        // eu.branevex.peakfinder.model.UserProfile}.
        return "Action{" +
                "name='" + name + '\'' +
                ", returnTypeClass=" + returnType +
                '}';
    }
}

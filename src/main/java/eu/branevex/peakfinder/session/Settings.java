/*
 * Loads the user preferences from the default SharedPreferences into a snapshot object, and offers
 * static helpers that read or write single keys directly. The constructor reads every key once, so
 * an instance does not see writes made later through the static setters; to get a fresh value,
 * build a new Settings or use a static reader. Each static writer takes a commit flag: true writes
 * synchronously and returns the editor's success result, while false queues an asynchronous apply
 * and returns true at once. The two popup checks compare a stored timestamp's calendar day with
 * today, so each popup shows at most once per day.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.model.DateFormatSettings;

import java.util.Calendar;

public class Settings {

    /**
     * Only a placeholder: the constructor always overwrites it with what
     * MainActivity.nightModeToValue gives for the stored "nightMode" string, which is read with an
     * empty-string fallback.
     */
    private int nightMode = -1;
    /**
     * Public and mutable. It holds the "freeARViewsCnt" value read at construction, and this class
     * never writes it back.
     */
    public int freeARViewsCount = 0;
    private boolean imperialUnits = false;
    private boolean fahrenheit = false;
    private DateFormatSettings.DateOrder dateFormatType = DateFormatSettings.DateOrder.DMY;
    private String dateSeparator = ".";
    private boolean dateFormatTwoDigits = false;

    private boolean backgroundSummitCheck = true;

    private boolean  friendRequestNotification = true;
    private boolean  newRecordNotification = true;
    private boolean  recordLikeNotification = true;
    private boolean  recordCommentNotification = true;
    private boolean  otherNotifications = true;

    public long backgroundLocationPermissionCheckDate = 0;
    public long hikePlannerPopupShowTime = 0;
    public long pathFollowPopupShowTime = 0;

    public Settings(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        nightMode = MainActivity.nightModeToValue(sharedPrefs.getString("nightMode", ""));
        freeARViewsCount = sharedPrefs.getInt("freeARViewsCnt", 0);
        // Passing the field itself as the fallback makes each initializer above the default when
        // the key is absent, so imperialUnits stays false on a fresh install.
        imperialUnits = sharedPrefs.getBoolean("imperialUnits", imperialUnits);
        fahrenheit = sharedPrefs.getBoolean("fahrenheit", fahrenheit);
        // The stored enum name is resolved by DateOrder.fromNameOrDefault, with DMY, the field's
        // initial value, as the fallback. saveDateFormat writes this key using name().
        dateFormatType = DateFormatSettings.DateOrder.fromNameOrDefault(sharedPrefs.getString("dateFormatType", ""), dateFormatType);
        dateSeparator = sharedPrefs.getString("dateSeparator", dateSeparator);
        dateFormatTwoDigits = sharedPrefs.getBoolean("dateFormatTwoDigits", dateFormatTwoDigits);

        backgroundSummitCheck = sharedPrefs.getBoolean("backgroundSummitCheck", true);

        friendRequestNotification = sharedPrefs.getBoolean("friendRequestNotification", true);
        newRecordNotification = sharedPrefs.getBoolean("newRecordNotification", true);
        recordLikeNotification = sharedPrefs.getBoolean("recordLikeNotification", true);
        recordCommentNotification = sharedPrefs.getBoolean("recordCommentNotification", true);
        otherNotifications = sharedPrefs.getBoolean("otherNotifications", true);

        // Zero is the fallback for all three timestamps. For the popup checks, a zero timestamp
        // falls at the epoch, so it never matches today.
        backgroundLocationPermissionCheckDate = sharedPrefs.getLong("backgroundLocationPermissionCheckDate", 0);
        hikePlannerPopupShowTime = sharedPrefs.getLong("hikePlannerPopupShowTime", 0);
        pathFollowPopupShowTime = sharedPrefs.getLong("pathFollowPopupShowTime", 0);
    }

    /**
     * Removes every key in the default preferences file, not only the keys this class reads.
     * Existing Settings instances keep their old values.
     */
    public static boolean clearPreferences(boolean commit, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.clear();

        if(commit) {
            return editor.commit();
        }
        else {
            editor.apply();
            return true;
        }
    }

    public static int getFreeARViewsCount(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("freeARViewsCnt", 0);
    }

    /**
     * Adds count to the stored total with plain int addition, and an absent key counts as 0. A
     * negative count lowers the total. For example, stored 3 and count 2 stores 5.
     */
    public static boolean addFreeARViews(Context context, int count, boolean commit) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        int oldCount = sharedPrefs.getInt("freeARViewsCnt", 0);
        int newCount = oldCount + count;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("freeARViewsCnt", newCount);

        if(commit) {
            return editor.commit();
        }
        else {
            editor.apply();
            return true;
        }
    }

    public static boolean setBackgroundLocationPermissionCheckDate(Context context, boolean commit, long timestamp) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("backgroundLocationPermissionCheckDate", timestamp);

        if(commit) {
            return editor.commit();
        }
        else {
            editor.apply();
            return true;
        }
    }

    /**
     * All three date-format keys go through one editor, so a single commit or apply persists them
     * together. The order is stored by enum name so the constructor can map it back.
     */
    public static boolean saveDateFormat(Context context, DateFormatSettings dateFormat, boolean commit) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("dateFormatType", dateFormat.getDateOrder().name());
        editor.putString("dateSeparator", dateFormat.getSeparator());
        editor.putBoolean("dateFormatTwoDigits", dateFormat.isPadded());

        if(commit) {
            return editor.commit();
        }
        else {
            editor.apply();
            return true;
        }
    }

    /**
     * Saving the current time here makes shouldShowHikePlannerPopup return false for the rest of
     * that calendar day.
     */
    public static boolean setHikePlannerPopupShowTime(Context context, long timestamp, boolean commit) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("hikePlannerPopupShowTime", timestamp);

        if(commit) {
            return editor.commit();
        }
        else {
            editor.apply();
            return true;
        }
    }

    public static boolean setPathFollowPopupShowTime(Context context, long timestamp, boolean commit) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("pathFollowPopupShowTime", timestamp);

        if(commit) {
            return editor.commit();
        }
        else {
            editor.apply();
            return true;
        }
    }

    /**
     * Returns true when the saved show time falls on a different calendar day from now, in the
     * device's default time zone. For example, saved at 23:50 yesterday and checked at 00:05 today
     * gives true, while saved at 08:00 today gives false until midnight. A missing key reads as 0,
     * the epoch, and gives true.
     */
    public static boolean shouldShowHikePlannerPopup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long showTime = sharedPrefs.getLong("hikePlannerPopupShowTime", 0);

        Calendar currentCal = Calendar.getInstance();
        Calendar showDayCal = Calendar.getInstance();
        showDayCal.setTimeInMillis(showTime);
        long currentTime = System.currentTimeMillis();

        // All three fields must match to return false. Comparing only DAY_OF_MONTH would treat the
        // same date in another month as today.
        if ( showDayCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR)
                || showDayCal.get(Calendar.MONTH) != currentCal.get(Calendar.MONTH)
                || showDayCal.get(Calendar.DAY_OF_MONTH) != currentCal.get(Calendar.DAY_OF_MONTH) ) {
            return true;
        }

        return false;
    }

    /**
     * The same day test as shouldShowHikePlannerPopup, applied to the key that
     * setPathFollowPopupShowTime writes.
     */
    public static boolean shouldShowPathFollowPopup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long showTime = sharedPrefs.getLong("pathFollowPopupShowTime", 0);

        Calendar currentCal = Calendar.getInstance();
        Calendar showDayCal = Calendar.getInstance();
        showDayCal.setTimeInMillis(showTime);
        long currentTime = System.currentTimeMillis();

        if ( showDayCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR)
                || showDayCal.get(Calendar.MONTH) != currentCal.get(Calendar.MONTH)
                || showDayCal.get(Calendar.DAY_OF_MONTH) != currentCal.get(Calendar.DAY_OF_MONTH) ) {
            return true;
        }

        return false;
    }

    public boolean isOtherNotificationsEnabled() {
        return otherNotifications;
    }

    public boolean isFahrenheit() {
        return fahrenheit;
    }

    /**
     * Each call returns a new object built from the three snapshot fields.
     */
    public DateFormatSettings getDateFormat() {
        return new DateFormatSettings(dateFormatType, dateSeparator, dateFormatTwoDigits);
    }

    public DateFormatSettings.DateOrder getDateFormatType() {
        return dateFormatType;
    }

    public String getDateSeparator() {
        return dateSeparator;
    }

    public boolean isImperialUnits() {
        return imperialUnits;
    }

    public boolean isBackgroundSummitCheck() {
        return backgroundSummitCheck;
    }

    public boolean isFriendRequestNotification() {
        return friendRequestNotification;
    }

    public boolean isNewRecordNotification() {
        return newRecordNotification;
    }

    public boolean isRecordCommentNotification() {
        return recordCommentNotification;
    }

    public boolean isRecordLikeNotification() {
        return recordLikeNotification;
    }

}

/*
 * Holds the signed-in user's profile and keeps it in one private SharedPreferences file. The
 * Context constructor reads every stored key and falls back to defaults, and save writes the same
 * keys back, so both must change together when a field is added. Static helpers read single values
 * such as the id, token or summit date without building the whole object. logout sets presence
 * offline, starts a server logout, wipes the local stores and preferences, broadcasts a logout
 * intent and signs out of Firebase.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

import app.location.BitmapUtils;
import app.location.IntListJson;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.LogoutRequest;
import eu.branevex.peakfinder.model.Gender;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.model.PresenceStatus;
import eu.branevex.peakfinder.model.UserProfile;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class LoggedUser extends UserProfile {

    /**
     * Replaced in the Context constructor by a fixed past date or the stored check time;
     * isSummitCheckDue measures the time since this value.
     */
    public Calendar summitCheckDate = Calendar.getInstance();

    public LoggedUser() {}

    public LoggedUser(Context context){
        // Missing keys take the defaults given here, so on a fresh install userId is 0 and
        // isLoggedIn reports false.
        SharedPreferences prefs = context.getSharedPreferences("eu.branevex.peakfinder.loggedUser", Context.MODE_PRIVATE);
        userId = prefs.getInt("id", 0);
        verified = prefs.getBoolean("verified", true);
        setLoginType(LoginType.fromValueOrDefault(prefs.getString("loginType", LoginType.EMAIL.code), LoginType.EMAIL));
        fbId = prefs.getString("fbId", "");
        email = prefs.getString("email", "");
        password = prefs.getString("password", "");
        setGender(Gender.fromCodeOrDefault(prefs.getString("gender", Gender.MALE.code), Gender.MALE));
        firstName = prefs.getString("firstName", "");
        lastName = prefs.getString("lastName", "");
        country = prefs.getString("country", "Slovakia");
        countryIsoId = prefs.getString("countryIsoId", "SK");
        city = prefs.getString("city", "");
        // Each stored value is parsed in its own try block, so one unreadable entry does not stop
        // the rest from loading. An empty birth date fails to parse and leaves the inherited value
        // unchanged.
        try {
            String birthDate = prefs.getString("birthDate", "");
            if (birthDate != null) {
                Date date = MainActivity.isoDateFormat.parse(birthDate);
                if (date != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    setBirthDate(cal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            setFriends(IntListJson.toIntList(new JSONArray(prefs.getString("friends", "[]"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setFriendRequests(IntListJson.toIntList(new JSONArray(prefs.getString("friend_requests", "[]"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            setAdminScopesJson(new JSONArray(prefs.getString("adminScopes", "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String summitDate = prefs.getString("summit", "");
            if (summitDate != null) {
                Date date = MainActivity.isoDateFormat.parse(summitDate);
                if (date != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // The summit date is moved to the last millisecond of its day, so it still
                    // counts as ahead for the whole of that day.
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    setSummit(cal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        summitCheckDate = Calendar.getInstance();
        // Calendar months count from zero, so this is 1 February 2018. With no stored check time,
        // this past date makes isSummitCheckDue return true.
        summitCheckDate.set(2018, 1, 1);
        try {
            String summitDate = prefs.getString("dateSummitCheck", "");
            if(summitDate != null) {
                Date date = MainActivity.isoDateFormat.parse(summitDate);
                if(date != null) {
                    summitCheckDate.setTime(date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        profilePictureUrl = prefs.getString("profilePictureUrl", profilePictureUrl);
        profilePicture = BitmapUtils.decodeBase64Bitmap(prefs.getString("profilePicture", ""));
        setAuthToken(prefs.getString("authToken", ""));
    }

    public LoggedUser(UserProfile userProfile){
        super(userProfile);
    }

    /**
     * Wipes every stored key but copies nightMode back in first, so the display setting survives a
     * logout. With commit true it writes at once and returns whether the write worked; otherwise
     * apply writes in the background and true is returned without knowing the outcome.
     */
    public static boolean clearPreferences(Context context, boolean commit){
        SharedPreferences prefs = context.getSharedPreferences("eu.branevex.peakfinder.loggedUser", Context.MODE_PRIVATE);
        String nightMode = prefs.getString("nightMode", "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putString("nightMode", nightMode);
        if(commit){
            return editor.commit();
        }
        editor.apply();
        return true;
    }

    public static String getAuthToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("eu.branevex.peakfinder.loggedUser", Context.MODE_PRIVATE);
        return prefs.getString("authToken", "");
    }

    public static int getUserId(Context context){
        SharedPreferences prefs = context.getSharedPreferences("eu.branevex.peakfinder.loggedUser", Context.MODE_PRIVATE);
        return prefs.getInt("id", 0);
    }

    public static Calendar getSummitDate(Context context){
        SharedPreferences prefs = context.getSharedPreferences("eu.branevex.peakfinder.loggedUser", Context.MODE_PRIVATE);
        Calendar summit = Calendar.getInstance();
        // Used when no summit is stored or parsing fails, so callers always get a Calendar, never
        // null.
        summit.set(2018, 1, 1);
        try {
            String summitDate = prefs.getString("summit", "");
            if (summitDate != null) {
                Date date = MainActivity.isoDateFormat.parse(summitDate);
                if (date != null) {
                    summit.setTime(date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return summit;
    }

    public static boolean isLoggedIn(Context context){
        // A user counts as logged in only when a nonzero id is stored, which is what save writes
        // after sign-in.
        return getUserId(context) != 0;
    }

    public static boolean isSummitInFuture(Context context) {
        Calendar summitDate = getSummitDate(context);
        Calendar today = Calendar.getInstance();
        long diff = summitDate.getTimeInMillis() - today.getTimeInMillis();
        double days = (diff / 1000.0 /*sec*/) / 60.0 /*min*/ / 60.0 /*hour*/ / 24.0 /*day*/;
        // Any positive gap counts. A summit 30 minutes away gives about 0.02 days, which is still
        // true.
        return days > 0;
    }

    public boolean hasUserId(){
        return userId != 0;
    }

    public void logout(final Context context) {
        //firebase set status offline
        FirebaseUsers.updateStatus(context, PresenceStatus.OFFLINE);
        // The server logout runs on its own thread, and the local cleanup below does not wait for
        // it. A failure is only logged.
        new Thread(new LogoutRequest(context, new BaseRequest.Callback<Void>() {
            @Override
            public Context getErrorContext(Response errorResponse) {
                Log.w("Logged user", "Failed log out from database: " + errorResponse.message);
                return null;
            }

            @Override
            public void onResult(Void result, Response response) {
                Log.w("Logged user", "logged out from database");
            }
        })).start();

        // Local stores, the offline cache and the user preferences are cleared before the
        // broadcast, so receivers of the logout intent see a signed-out state.
        Settings.clearPreferences(true, context);
        FileStorage.ProfilePicThumbnails.loadAllThumbnails(context);
        FileStorage.LoggedUserStore.clearAll(context);
        //delete offline cache
        OfflineContent.clearAll(context, true);
        clearPreferences(context, true);
        Intent bcIntent = new Intent("eu.branevex.peakfinder.broadcast.user.logout");
        context.sendBroadcast(bcIntent);
        FirebaseAuth.getInstance().signOut();
    }

    public boolean isSummitCheckDue(){
        Calendar today = Calendar.getInstance();
        long diff = today.getTimeInMillis() - summitCheckDate.getTimeInMillis();
        double days = (diff / 1000.0 /*sec*/) / 60.0 /*min*/ / 60.0 /*hour*/ / 24.0 /*day*/;
        // Due only after more than a full day. A check at 10:00 yesterday gives about 1.02 days at
        // 10:30 today, so it is due; at 09:30 it is not.
        return days > 1;
    }

    /**
     * Writes the same keys the Context constructor reads. The commit and apply behaviour matches
     * clearPreferences.
     */
    public boolean save(Context context, boolean commit){
        SharedPreferences prefs = context.getSharedPreferences("eu.branevex.peakfinder.loggedUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("id", userId);
        editor.putBoolean("verified", verified);
        editor.putString("loginType", getLoginType().code);
        editor.putString("fbId", fbId);
        editor.putString("email", email);
        editor.putString("password", password);
        editor.putString("gender", getGender().code);
        editor.putString("firstName", firstName);
        editor.putString("lastName", lastName);
        editor.putString("country", country);
        editor.putString("countryIsoId", countryIsoId);
        editor.putString("city", city);
        editor.putString("adminScopes", getAdminScopesJson().toString());
        getBirthDate();

        String birthDate = MainActivity.isoDateFormat.format(getBirthDate().getTime());
        editor.putString("birthDate", birthDate);
        editor.putString("friends", IntListJson.toJsonArray(getFriends()).toString());
        editor.putString("friend_requests", IntListJson.toJsonArray(getFriendRequests()).toString());
        // With no summit set, the key is not touched, so any summit saved earlier stays stored.
        if(getSummit() != null){
            editor.putString("summit", MainActivity.isoDateFormat.format(getSummit().getTime()));
        }
        // Written with the date-time format, while the constructor reads this key back with
        // isoDateFormat.
        editor.putString("dateSummitCheck", MainActivity.isoDateTimeFormat.format(summitCheckDate.getTime()));
        editor.putString("profilePictureUrl", profilePictureUrl);
        // The field itself is replaced by the scaled bitmap, so the in-memory picture changes
        // along with the stored Base64 copy.
        profilePicture = BitmapUtils.scaleToArea(profilePicture, 10000);
        editor.putString("profilePicture", BitmapUtils.toBase64(profilePicture));
        editor.putString("authToken", getAuthToken());

        if(commit){
            return editor.commit();
        }
        editor.apply();
        return true;
    }
}

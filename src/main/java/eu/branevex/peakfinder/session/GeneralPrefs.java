/*
 * Keeps app-wide settings in one private SharedPreferences file: whether the privacy policy was
 * accepted, a list of saved email addresses, and the times of the last update check and crash
 * upload. The constructor copies all of them into public fields as a snapshot. The static save
 * methods write single keys straight to the file, so a snapshot made earlier doesn't see later
 * saves. isUpdateCheckDue works on the snapshot's lastUpdateCheckTime.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.location.JsonListParser;

public class GeneralPrefs {
    public boolean privacyPolicyAccepted = false;
    public ArrayList<String> savedEmails = new ArrayList<>();
    public long lastUpdateCheckTime = 0;
    public long lastCrashesSentTime = 0;

    /**
     * Every save method here ends the same way. commit writes synchronously and returns whether
     * the write reached storage. apply queues the write, so the method reports true without
     * knowing the outcome.
     */
    public static boolean savePrivacyPolicyAccepted(Context context, boolean privacyPolicyAccepted, boolean isCommit) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("privacyPolicyAccepted", privacyPolicyAccepted);
        if (isCommit)
            return editor.commit();
        else {
            editor.apply();
            return true;
        }
    }

    public static boolean saveLastUpdateCheckTime(Context context, long lastTime, boolean isCommit) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastUpdateCheckTime", lastTime);
        if (isCommit)
            return editor.commit();
        else {
            editor.apply();
            return true;
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("eu.branevex.peakfinder.offlineContent.general",
                Context.MODE_PRIVATE);
    }

    public static boolean addSavedEmail(Context context, String email, boolean isCommit) {
        SharedPreferences preferences = getPreferences(context);
        JSONArray savedEmails = new JSONArray();
        try {
            // If the stored text doesn't parse, the error is only printed and the empty array made
            // above is used, so this email becomes the first entry.
            savedEmails = new JSONArray(preferences.getString("savedEmails", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean notSaved = true;

        for (int i = 0; i < savedEmails.length(); i++) {
            try {
                // Matching ignores outer spaces and letter case, so an entry that differs only in
                // those counts as a duplicate; the new email is stored exactly as given,
                // untrimmed.
                if (savedEmails.getString(i).trim().toLowerCase().equals(email.trim().toLowerCase()))
                    notSaved = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A duplicate returns false before anything is written.
        if (notSaved) savedEmails.put(email);
        else return false;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("savedEmails", savedEmails.toString());

        if (isCommit)
            return editor.commit();
        else {
            editor.apply();
            return true;
        }
    }

    public GeneralPrefs(Context context) {
        SharedPreferences preferences = getPreferences(context);

        // Each field falls back to its initializer when its key is absent. savedEmails keeps its
        // empty initial list when the stored text fails to parse.
        privacyPolicyAccepted = preferences.getBoolean("privacyPolicyAccepted",
                privacyPolicyAccepted);

        try {
            JSONArray jsonArray = new JSONArray(preferences.getString("savedEmails", ""));
            savedEmails = JsonListParser.toListOrDefault(jsonArray, String.class, new ArrayList<String>());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lastUpdateCheckTime = preferences.getLong("lastUpdateCheckTime", lastUpdateCheckTime);
        lastCrashesSentTime = preferences.getLong("lastCrashesSentTime", lastCrashesSentTime);
    }

    public boolean isUpdateCheckDue() {
        long currentTime = System.currentTimeMillis();
        // Elapsed milliseconds are divided by 86,400,000 ms per day. For example, 172,800,000 ms
        // since the last check gives 2.0 days, which counts as due. A lastUpdateCheckTime of 0
        // gives an elapsed span of decades, so a never-checked install is due.
        double days = ((double)(currentTime - lastUpdateCheckTime)) / (1000 * 60 * 60 * 24);

        if(days>=2)
            return true;
        else
            return false;
    }
}

/*
 * Builds the settings screen: the activity sets up a toolbar with up navigation and hosts one
 * SettingsFragment, which creates every preference in code rather than from XML. Persisted
 * switches and the night mode list store their values under fixed keys in the preference manager's
 * SharedPreferences, and several change listeners also copy the new value straight into
 * MainActivity's static fields or AppCompatDelegate so it takes effect at once. Date format and
 * account actions are plain click preferences that open dialogs, and account deletion is sent as a
 * request on the hosting PFActivity's executor.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.dialogs.ChangePasswordDialog;
import eu.branevex.peakfinder.dialogs.DateFormatDialog;
import eu.branevex.peakfinder.model.DateFormatSettings;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.SendDeleteAccountEmailRequest;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Settings screen opened from the drawer. The switches and the night mode list write the default
 * SharedPreferences keys that session/Settings reads; the date format goes through DateFormatDialog
 * and Settings.saveDateFormat. A logged-in user also gets password change (email accounts) and the
 * account deletion email.
 */
public class SettingsActivity extends PFActivity {

    /**
     * Sets up the toolbar as the action bar, then adds the fragment that holds the preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The null check keeps the two display calls from failing if no action bar is available
        // after setSupportActionBar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(getString(R.string.Settings));

        // On recreation the fragment manager restores the existing SettingsFragment itself;
        // replacing it again would swap in a second fresh instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * The preference tree is built in code. Only the persisted entries have keys, and those are the
     * keys session/Settings reads.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Rebuilds the whole tree each time the fragment creates its preferences, in three
         * categories, the last added only for a logged-in user.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preference manager's context is used for every preference so all of them bind to
            // the same storage as the screen.
            final Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            setPreferenceScreen(screen);

            // General
            PreferenceCategory general = new PreferenceCategory(context);
            general.setTitle(getString(R.string.General));
            screen.addPreference(general);

            ListPreference nightMode = new ListPreference(context);
            nightMode.setKey("nightMode");
            nightMode.setTitle(getString(R.string.Night_mode));
            nightMode.setDialogTitle(getString(R.string.Night_mode));
            nightMode.setEntries(new CharSequence[]{
                    getString(R.string.Night_mode_off),
                    getString(R.string.Night_mode_on),
                    getString(R.string.Night_mode_system),
                    getString(R.string.Night_mode_battery)
            });
            // The values are the strings MainActivity.nightModeToValue understands.
            nightMode.setEntryValues(new CharSequence[]{"off", "on", "system", "battery"});
            // When the key has no stored value as the preference is attached, this value is shown
            // and stored.
            nightMode.setDefaultValue("off");
            // The summary shows the label of the current entry, so a stored "system" displays as
            // the Night_mode_system text rather than the raw value.
            nightMode.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            nightMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Runs before the new value is stored; returning true lets it be saved.
                    // setDefaultNightMode applies the mode at once and can recreate open AppCompat
                    // activities.
                    AppCompatDelegate.setDefaultNightMode(MainActivity.nightModeToValue((String) newValue));
                    return true;
                }
            });
            general.addPreference(nightMode);

            SwitchPreferenceCompat imperialUnits = new SwitchPreferenceCompat(context);
            imperialUnits.setKey("imperialUnits");
            imperialUnits.setTitle(getString(R.string.Imperial_units));
            imperialUnits.setDefaultValue(false);
            imperialUnits.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A switch passes its new state as a Boolean, so the cast holds; returning
                    // true then stores it under "imperialUnits".
                    MainActivity.imperialUnits = (Boolean) newValue;
                    return true;
                }
            });
            general.addPreference(imperialUnits);

            SwitchPreferenceCompat fahrenheit = new SwitchPreferenceCompat(context);
            fahrenheit.setKey("fahrenheit");
            fahrenheit.setTitle(getString(R.string.Temperature_in_Fahrenheit));
            fahrenheit.setDefaultValue(false);
            fahrenheit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same pattern as the unit switch: the static field is updated before the
                    // value is stored under "fahrenheit".
                    MainActivity.useFahrenheit = (Boolean) newValue;
                    return true;
                }
            });
            general.addPreference(fahrenheit);

            // Not persisted: DateFormatDialog saves the three date keys through Settings.
            final Preference dateFormat = new Preference(context);
            dateFormat.setPersistent(false);
            dateFormat.setTitle(getString(R.string.Date_format));
            // The summary is today's date rendered with the saved pattern, so the user sees the
            // format by example rather than as a pattern string.
            dateFormat.setSummary(formatToday(new Settings(context).getDateFormat()));
            dateFormat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The saved format is read again on each click, so the dialog opens on the
                    // value chosen in an earlier click, not the one present when the screen was
                    // built.
                    new DateFormatDialog(requireContext(), new Settings(context).getDateFormat(), new DateFormatDialog.DateFormatListener() {
                        @Override
                        public void onDateFormatSelected(DateFormatSettings selected) {
                            // Order matters: the choice is saved first, then MainActivity's format
                            // is replaced, then the summary is redrawn from the same object.
                            Settings.saveDateFormat(context, selected, true);
                            MainActivity.applyDateFormat(selected);
                            dateFormat.setSummary(formatToday(selected));
                        }

                        @Override
                        public void onCancelled() {
                        }
                    }).show();
                    return true;
                }
            });
            general.addPreference(dateFormat);

            SwitchPreferenceCompat backgroundSummitCheck = new SwitchPreferenceCompat(context);
            backgroundSummitCheck.setKey("backgroundSummitCheck");
            backgroundSummitCheck.setTitle(getString(R.string.Background_summit_check));
            backgroundSummitCheck.setDefaultValue(true);
            // This switch has no change listener; its value is only stored under
            // "backgroundSummitCheck" for readers of that key.
            general.addPreference(backgroundSummitCheck);

            // Notifications
            PreferenceCategory notifications = new PreferenceCategory(context);
            notifications.setTitle(getString(R.string.Notifications));
            screen.addPreference(notifications);

            // Each notification switch comes from createSwitch, so all five start as on when their
            // keys have no stored value.
            notifications.addPreference(createSwitch(context, "friendRequestNotification", R.string.Friend_requests));
            notifications.addPreference(createSwitch(context, "newRecordNotification", R.string.New_records_of_friends));
            notifications.addPreference(createSwitch(context, "recordLikeNotification", R.string.Likes));
            notifications.addPreference(createSwitch(context, "recordCommentNotification", R.string.Comments));
            notifications.addPreference(createSwitch(context, "otherNotifications", R.string.Other_notifications));

            // Account, only for a logged-in user
            LoggedUser loggedUser = new LoggedUser(context);
            // Evaluated only while the tree is built, so logging in or out while the screen is
            // open does not add or remove this category until the fragment builds its preferences
            // again.
            if (loggedUser.hasUserId()) {
                PreferenceCategory account = new PreferenceCategory(context);
                account.setTitle(getString(R.string.Account));
                screen.addPreference(account);

                // A Facebook account has no password of its own to change.
                if (loggedUser.getLoginType() == LoginType.EMAIL) {
                    Preference changePassword = new Preference(context);
                    changePassword.setPersistent(false);
                    changePassword.setTitle(getString(R.string.Change_password));
                    changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new ChangePasswordDialog(requireContext()).show();
                            return true;
                        }
                    });
                    account.addPreference(changePassword);
                }

                Preference deleteAccount = new Preference(context);
                deleteAccount.setPersistent(false);
                deleteAccount.setTitle(getString(R.string.Delete_account));
                deleteAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        confirmDeleteAccount();
                        return true;
                    }
                });
                account.addPreference(deleteAccount);
            }
        }

        /**
         * Builds a persisted switch with default true, unlike the unit and temperature switches,
         * which default to false.
         */
        private static SwitchPreferenceCompat createSwitch(Context context, String key, int titleId) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(context);
            preference.setKey(key);
            preference.setTitle(context.getString(titleId));
            preference.setDefaultValue(true);
            return preference;
        }

        /**
         * Formats the current time with the settings' string used as a SimpleDateFormat pattern
         * and the default locale; a pattern SimpleDateFormat rejects makes the constructor throw
         * IllegalArgumentException.
         */
        private static String formatToday(DateFormatSettings dateFormat) {
            return new SimpleDateFormat(dateFormat.toString(), Locale.getDefault()).format(Calendar.getInstance().getTime());
        }

        /**
         * The account is not deleted here: the server sends an email whose link confirms the
         * deletion.
         */
        private void confirmDeleteAccount() {
            // Nothing is sent unless the positive button is pressed; the negative button only
            // closes the dialog.
            new AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.Delete_account))
                    .setMessage(getString(R.string.Delete_account_confirmation_email_info))
                    .setPositiveButton(getString(R.string.to_Send), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request and its toast use the application context, so they do
                            // not depend on the fragment still being attached; the cast assumes
                            // the fragment sits in a PFActivity, which SettingsActivity is.
                            final Context appContext = requireContext().getApplicationContext();
                            ((PFActivity) requireActivity()).executor.submit(new SendDeleteAccountEmailRequest(appContext, new BaseRequest.Callback<Void>() {
                                @Override
                                public void onResult(Void result, Response response) {
                                    Toast.makeText(appContext, appContext.getString(R.string.Email_sent), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public Context getErrorContext(Response response) {
                                    // Errors from the request are reported against the application
                                    // context as well.
                                    return appContext;
                                }
                            }));
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .show();
        }
    }
}

/*
 * Robolectric tests that drive the app's background work from the broadcast receivers down to
 * posted notifications. Each test fires a receiver's onReceive by hand. The enqueued
 * JobIntentService work, captured by the EnqueuedJobs shadow, is then run by runQueuedJobs in
 * first-in, first-out order, each item on its own thread. Jobs that a running job enqueues are
 * appended to the same queue and run after it. Results are checked on three sides: the shadow
 * NotificationManager's posted notifications, the in-process server store, and local session data.
 */
package eu.branevex.peakfinder.job;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import eu.branevex.peakfinder.AddRecordActivity;
import eu.branevex.peakfinder.AppTest;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.Zone;
import eu.branevex.peakfinder.receivers.AcquireLocationReceiver;
import eu.branevex.peakfinder.receivers.GetUnseenNotificationsReceiver;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.GeneralPrefs;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.OfflineNotifications;
import eu.branevex.peakfinder.session.SummitedPeaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background chain from a GPS fix to a summit notification, and the notifications of friends' doings. */
@Config(shadows = EnqueuedJobs.class)
public class BackgroundJobsTest extends AppTest {

    @Before
    public void clearJobs() {
        // The queue is static and outlives a test, so work left over from an earlier test would
        // otherwise run first and break the exact job-order assertions.
        EnqueuedJobs.clear();
    }

    /** Runs the queued jobs, and those they queue, as the system would: each on a worker thread. */
    private static List<String> runQueuedJobs(Runnable whileRunning) throws Exception {
        // Simple class names of the jobs in the order they finished, for example the four-name
        // chain asserted in the summit test.
        List<String> ran = new ArrayList<>();
        // The loop re-polls after each job. Work that a job enqueued while it ran is picked up in
        // the same call, and the loop ends only once the queue is empty.
        for (Intent work = EnqueuedJobs.next(); work != null; work = EnqueuedJobs.next()) {
            // The component was set by EnqueuedJobs to the job's service, so its class name tells
            // which JobIntentService subclass to build.
            Class<?> type = Class.forName(work.getComponent().getClassName());
            // create() runs the service's onCreate before any work is handed to it.
            JobIntentService job = (JobIntentService) Robolectric.buildService(type.asSubclass(JobIntentService.class)).create().get();
            // onHandleWork is protected and declared on the subclass itself, so it is looked up
            // with getDeclaredMethod and made accessible.
            Method handleWork = type.getDeclaredMethod("onHandleWork", Intent.class);
            handleWork.setAccessible(true);
            // Lambdas can only capture effectively final locals, so the worker reports a failure
            // through this one-slot array and the work intent is copied into a final local.
            Throwable[] failure = new Throwable[1];
            Intent intent = work;
            Thread worker = new Thread(() -> {
                try {
                    // A throw inside onHandleWork arrives here wrapped in
                    // InvocationTargetException, which becomes the cause of the AssertionError
                    // below.
                    handleWork.invoke(job, intent);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            worker.start();
            // whileRunning runs on each check of the condition, not once. A job that only starts
            // listening for locations partway through still receives a simulated fix.
            waitUntil(() -> {
                whileRunning.run();
                return !worker.isAlive();
            });
            // The check comes after the thread has ended, so a failure is reported with the job's
            // name instead of being lost on the worker thread.
            if (failure[0] != null) {
                throw new AssertionError(type.getSimpleName() + " failed", failure[0]);
            }
            ran.add(type.getSimpleName());
        }
        return ran;
    }

    /** The posted notification whose title starts with the given text, or null. */
    private static Notification notificationTitled(String title) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" rather than throwing. The
            // match is by prefix, and the first match in the manager's order wins.
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith(title)) {
                return notification;
            }
        }
        return null;
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Altitude and accuracy are fixed and the time is the current clock, so every fix this
        // builds differs only in latitude and longitude.
        location.setAltitude(2480);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The location alarm gets a fix near Kriváň, uploads it, refreshes the offline map and reports the summit. */
    @Test
    public void fixNearPeakEndsInSummitNotification() throws Exception {
        // Both location permissions are granted before the receiver runs. Without them the
        // location job would have no fix to work with.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject user = newUser("Karol");
        logIn(user.getString("email"), "secret12");
        // Eagle-eye zones with one default Zone in the exclude list are saved before the chain
        // starts.
        OfflineContent.EagleEyeZones zones = new OfflineContent.EagleEyeZones(context());
        zones.excludeZones.add(new Zone());
        zones.save(true, context());
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);

        new AcquireLocationReceiver().onReceive(context(), new Intent());
        // The same fix is simulated on every poll while any job runs, so whichever job is
        // listening gets it.
        List<String> ran = runQueuedJobs(() -> shadowOf(locations).simulateLocation(fix(49.1627, 19.9998)));

        // The exact list checks both that each job enqueued the next one and the first-in,
        // first-out order in which they were run.
        assertEquals(List.of("AcquireLocationJob", "AddLastLocationJob", "DownloadOfflineMapJob", "CheckLocationForSummitJob"), ran);
        assertNotNull(notificationTitled("Kriváň"));
        // The user's last_locations array on the server must hold exactly the one uploaded fix.
        assertEquals(1, server.store.users.get(user.getInt("id")).optJSONArray("last_locations").length());
        assertTrue(new FileStorage.OfflineMapData(context()).getPeaks().stream().anyMatch(peak -> peak.id == 6));
    }

    /** The start of the home screen arms the two alarms, whose receivers queue the location and notification jobs. */
    @Test
    public void homeStartArmsBackgroundAlarms() throws Exception {
        home();
        List<String> receivers = new ArrayList<>(), jobs = new ArrayList<>();
        // Every alarm scheduled during home() is visited, including any beyond the two this test
        // expects.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The system hands the alarm's broadcast to the receiver it names.
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            // The receiver is created by reflection through its public no-argument constructor and
            // given the saved broadcast, as the alarm would deliver it.
            receivers.add(broadcast.getComponent().getClassName());
            ((BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).getConstructor().newInstance()).onReceive(context(), broadcast);
        }
        // The queue is only drained here, not run, so the test sees which jobs the receivers
        // enqueued without executing them.
        for (Intent work = EnqueuedJobs.next(); work != null; work = EnqueuedJobs.next()) {
            jobs.add(work.getComponent().getClassName());
        }
        // containsAll allows other alarms or jobs besides the two named ones.
        assertTrue(receivers.containsAll(List.of(AcquireLocationReceiver.class.getName(), GetUnseenNotificationsReceiver.class.getName())));
        assertTrue(jobs.containsAll(List.of(AcquireLocationJob.class.getName(), GetUnseenNotificationsJob.class.getName())));
    }

    /** A fix a kilometre from the nearest peak records no summit. */
    @Test
    public void fixAwayFromPeaksRecordsNoSummit() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);

        new AcquireLocationReceiver().onReceive(context(), new Intent());
        List<String> ran = runQueuedJobs(() -> shadowOf(locations).simulateLocation(fix(49.1715, 19.9996)));

        // The chain must still reach the summit check, so the empty summit list comes from the
        // check itself and not from an earlier job stopping.
        assertTrue(ran.contains("CheckLocationForSummitJob"));
        assertTrue(new SummitedPeaks(context()).isEmpty());
    }

    /** With the background summit check turned off in the settings, the location alarm starts no job. */
    @Test
    public void summitCheckOffStartsNoJob() throws Exception {
        // commit() writes synchronously, so the receiver reads the disabled setting right away.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("backgroundSummitCheck", false).commit();
        new AcquireLocationReceiver().onReceive(context(), new Intent());
        // An empty list means the receiver enqueued no work at all.
        assertEquals(List.of(), runQueuedJobs(() -> { }));
    }

    private JSONObject sendFriendRequest(JSONObject from, JSONObject to) throws Exception {
        // The request is authenticated as the sender, with the sender's token and id, and names
        // the receiver as user_id.
        return serverCall("user.sendFriendRequest", "app_auth_token", from.getString("auth_token"),
                "logged_user_id", from.getString("id"), "user_id", to.getString("id"));
    }

    /** The notifications job posts a friend request that arrived while the app was closed. */
    @Test
    public void unseenFriendRequestIsPostedByJob() throws Exception {
        JSONObject me = newUser("Lenka"), friend = newUser("Ondrej");
        logIn(me.getString("email"), "secret12");
        // The request is made straight on the server before the receiver runs, so the job has to
        // find it as unseen.
        sendFriendRequest(friend, me);

        new GetUnseenNotificationsReceiver().onReceive(context(), new Intent());
        runQueuedJobs(() -> { });

        // Waiting for the title also catches a notification that is posted after onHandleWork has
        // returned.
        waitUntil(() -> notificationTitled("Ondrej Test") != null);
        assertEquals(context().getString(R.string.sent_you_a_friend_request),
                String.valueOf(notificationTitled("Ondrej Test").extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** Kinds turned off in the settings are skipped: a friend request is not posted, a like on my ascent is. */
    @Test
    public void disabledKindIsSkippedOthersPosted() throws Exception {
        JSONObject me = newUser("Silvia"), friend = newUser("Viktor");
        String today = MainActivity.isoDateFormat.format(new java.util.Date());
        // An ascent by this user on peak 7, dated today and public, which the friend's like below
        // refers to.
        JSONObject record = serverCall("record.add", "app_auth_token", me.getString("auth_token"), "logged_user_id", me.getString("id"),
                "type", "ascent", "peak_ids", "[7]", "summit_dates", "[\"" + today + " 10:00:00\"]",
                "date_begin", today + " 08:00:00", "date_end", today + " 16:00:00", "privacy", "public").getJSONObject("result");
        sendFriendRequest(friend, me);
        serverCall("record.addLike", "app_auth_token", friend.getString("auth_token"), "logged_user_id", friend.getString("id"),
                "record_id", record.getString("id"));
        // Logging in only after the server-side events leaves both the request and the like
        // unseen.
        logIn(me.getString("email"), "secret12");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("friendRequestNotification", false).commit();

        new GetUnseenNotificationsReceiver().onReceive(context(), new Intent());
        runQueuedJobs(() -> { });

        waitUntil(() -> notificationTitled("Viktor Test") != null);
        assertTrue(String.valueOf(notificationTitled("Viktor Test").extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Slavkovský štít"));
        // Exactly one notification in total: the like was posted and the disabled friend request
        // was not.
        assertEquals(1, shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    /** With the app open, a friend request is posted at once, and "Approve" on it accepts the friend. */
    @Test
    public void liveFriendRequestCanBeApprovedFromNotification() throws Exception {
        JSONObject me = newUser("Jana"), friend = newUser("Rudolf");
        logIn(me.getString("email"), "secret12");
        // Privacy consent is stored first so the home screen can set up normally.
        GeneralPrefs.savePrivacyPolicyAccepted(context(), true, true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The request is sent only after sign-in, so it arrives while the app is live rather than
        // through the background job.
        waitUntil(() -> home.firebaseSignedIn);
        sendFriendRequest(friend, me);

        waitUntil(() -> notificationTitled("Rudolf Test") != null);
        // The first action is sent as the notification's "Approve" button would send it.
        notificationTitled("Rudolf Test").actions[0].actionIntent.send();
        waitUntil(() -> home.getString(R.string.Friend_request_accepted).equals(lastToast()));
        // A substring check on the friends array's JSON text for the friend's id.
        assertTrue(server.store.users.get(me.getInt("id")).optJSONArray("friends").toString().contains(friend.getString("id")));
    }

    /** With two summits reported, "Upload" on the older one's notification uploads that peak, not the newer one. */
    @Test
    public void olderSummitNotificationUploadsItsOwnPeak() throws Exception {
        JSONObject user = newUser("Marek");
        logIn(user.getString("email"), "secret12");
        Calendar now = Calendar.getInstance();
        // Both summits share the same Calendar and the same third argument, so they differ only in
        // the peak.
        OfflineNotifications.showOfflineSummitNotification(context(), new PeakDate(new Peak2(new JSONObject("{\"id\": 6, \"name\": \"Kriváň\", \"lat\": 49.1625, \"lon\": 19.9996}")), now, 20));
        OfflineNotifications.showOfflineSummitNotification(context(), new PeakDate(new Peak2(new JSONObject("{\"id\": 5, \"name\": \"Rysy\", \"lat\": 49.1795, \"lon\": 20.0881}")), now, 20));

        // The first action of the older notification is used. The activity it starts is rebuilt
        // from the shadow's next started intent, so the screen sees exactly the extras that action
        // carried.
        notificationTitled("Kriváň").actions[0].actionIntent.send();
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class, shadowOf((Application) context()).getNextStartedActivity()).setup().visible().get();
        waitUntil(() -> shows(add, "Kriváň"));
        assertFalse(shows(add, "Rysy"));
    }
}

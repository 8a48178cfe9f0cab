/*
 * Turns entries under the logged-in user's notifications node in Firebase Realtime Database into
 * Android system notifications. initListener first trims the node down to its last seven children
 * in snapshot order, then attaches a child listener whose onChildAdded passes each entry to a new
 * NotificationHandler. The handler checks the entry against the user's settings and either shows a
 * plain title and text notification at once or fetches details through GetNotificationRequest and
 * builds a friend, record, like or comment notification from the JSON reply. Shown entries are
 * reported through FirebaseUsers.sendNotification with the entry key. stop, or a later
 * initListener, detaches the listener, and the pendingTrim field keeps a trim still in flight from
 * attaching it afterwards.
 */
package eu.branevex.peakfinder.session;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.location.PendingIntentFlags;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.RecordActivity;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetNotificationRequest;
import eu.branevex.peakfinder.broadcast.FriendRequestResponse;
import eu.branevex.peakfinder.model.Comment;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.RecordComment;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListener {
    public static final String LOG_TAG = "l";

    /**
     * Wraps the constructor's context; every NotificationHandler created in onChildAdded receives
     * this wrapper.
     */
    private ContextWrapper contextWrapper;
    private com.google.firebase.database.FirebaseDatabase database;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
     * run on a thread that has one; stop clears anything queued on it.
     */
    private Handler handler;
    /**
     * Set by initListener and read by removeListener to detach the child listener; stays null
     * until the first initListener with a user id.
     */
    private com.google.firebase.database.DatabaseReference notificationsRef;
    /**
     * The one trim allowed to attach childListener. removeListener nulls it and initListener
     * replaces it, so a trim that completes later sees it is no longer current and attaches
     * nothing.
     */
    private com.google.firebase.database.ValueEventListener pendingTrim;
    /**
     * Static, so it mutes every instance at once: while true, onChildAdded drops new entries
     * without handling them, and they are not seen again unless the listener is attached anew.
     */
    public static boolean providerDisabled = false;

    public NotificationListener(Context context) {
        Log.d(LOG_TAG, "Construct");
        this.contextWrapper = new ContextWrapper(context);
        this.database = com.google.firebase.database.FirebaseDatabase.getInstance();
        handler = new Handler();
    }

    /**
     * Reads the last limit children of the logged-in user's notifications node once and passes the
     * snapshot to callback; with limit 5 on a node of 12 entries the callback gets 5. Without a
     * logged-in user it throws before touching the database.
     */
    public static void queryUserNotifications(Context context, int limit, com.google.firebase.database.ValueEventListener callback) throws Exception {
        if(!LoggedUser.isLoggedIn(context))
            throw new Exception("User not logged");
        com.google.firebase.database.FirebaseDatabase database = com.google.firebase.database.FirebaseDatabase.getInstance();
        database.getReference("users/" + LoggedUser.getUserId(context) + "/notifications")
                .limitToLast(limit)
                .addListenerForSingleValueEvent(callback);
    }

    /**
     * Does all its work from the constructor, one instance per database entry: the entry is
     * checked, then shown at once or resolved through a request whose reply reaches
     * showNotificationFromResponse. The caller need not keep the instance; callback, when not
     * null, hears of rejections and posted notifications.
     */
    public static class NotificationHandler {
        /**
         * onNotificationReady gets the notification that was just posted; onError gets a message
         * for a rejected entry, a failed request or an unreadable reply.
         */
        public static interface NotificationCallback {
            public void onNotificationReady(Notification notification);
            public void onError(String message);
        }

        private ContextWrapper contextWrapper;
        private String notificationKey = "";
        private com.google.firebase.database.DataSnapshot dataSnapshot = null;
        private NotificationCallback callback;
        private boolean handled = false;
        /**
         * Future of the submitted GetNotificationRequest; stays null when the entry is rejected or
         * the constructor throws first.
         */
        private Future<?> request;
        private final ExecutorWrapper executor;
        private LoggedUser session;

        public NotificationHandler(Context context, com.google.firebase.database.DataSnapshot dataSnapshot, NotificationCallback callback) {
            this.executor = ExecutorWrapper.getInstance();
            this.contextWrapper = new ContextWrapper(context);
            this.session = new LoggedUser(context);
            this.dataSnapshot = dataSnapshot;
            this.callback = callback;
            // The entry key travels with the request and is what sendNotification reports once the
            // notification is shown.
            this.notificationKey = this.dataSnapshot.getKey();

            // Any exception in here, such as a ClassCastException from a value of an unexpected
            // type, is only printed and the callback is not told.
            try {
                // Every rejection in this constructor follows the same pattern of onError, handled
                // = true and return, so no request is sent for a rejected entry.
                if (!dataSnapshot.hasChild("type")) {
                    Log.e("GetNotification", "New notification, missing type");
                    if (this.callback != null)
                        this.callback.onError(contextWrapper.getString(R.string.Unknown_notification_type));
                    handled = true;
                    return;
                }

                // The value is cast to String, so a type stored as any other kind of value throws
                // into the catch below.
                FirebaseUsers.NotificationType type = FirebaseUsers.NotificationType.fromLabel((String) dataSnapshot.child("type").getValue());

                Log.w("GetNotification", "New notification: " + type.name() + " "+ notificationKey);
                if (type == FirebaseUsers.NotificationType.UNKNOWN) {
                    if (this.callback != null)
                        this.callback.onError(contextWrapper.getString(R.string.Unknown_notification_type));
                    handled = true;
                    return;
                }

                // Every request carries the entry key and type label; each branch below checks its
                // own setting first and then adds the ids that type needs.
                Params params = new Params();
                params.put("key", notificationKey);
                params.put("type", type.label);
                // Friend requests and their approvals share the friend-request setting and both
                // need userId.
                if (type == FirebaseUsers.NotificationType.FRIEND_REQUEST) {
                    Settings settings = new Settings(context);
                    if (!settings.isFriendRequestNotification()) {
                        Log.w("GetNotification", "Notification disabled");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Notification_disabled));
                        handled = true;
                        return;
                    }
                    if (!dataSnapshot.hasChild("userId")) {
                        Log.e("GetNotification", "Missing user id");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Missing_input_data));
                        handled = true;
                        return;
                    }
                    // The cast unboxes a Long, which is how the database returns whole numbers; a
                    // value of any other type throws into the catch.
                    long userId = (long) dataSnapshot.child("userId").getValue();
                    params.putLong("user_id", userId);
                }
                else if (type == FirebaseUsers.NotificationType.FRIEND_REQUEST_APPROVED) {
                    Settings settings = new Settings(context);
                    if (!settings.isFriendRequestNotification()) {
                        Log.w("GetNotification", "Notification disabled");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Notification_disabled));
                        handled = true;
                        return;
                    }
                    if (!dataSnapshot.hasChild("userId")) {
                        Log.e("GetNotification", "Missing user id");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Missing_input_data));
                        handled = true;
                        return;
                    }
                    long userId = (long) dataSnapshot.child("userId").getValue();
                    params.putLong("user_id", userId);
                }
                else if (type == FirebaseUsers.NotificationType.NEW_RECORD) {
                    Settings settings = new Settings(context);
                    if (!settings.isNewRecordNotification()) {
                        Log.w("GetNotification", "Notification disabled");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Notification_disabled));
                        handled = true;
                        return;
                    }
                    // New-record entries keep their record id in the child named id, not recordId,
                    // and it is sent as record_id.
                    if (!dataSnapshot.hasChild("id")) {
                        Log.e("GetNotification", "Missing recor type or id");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Missing_input_data));
                        handled = true;
                        return;
                    }
                    long recordId = (long) dataSnapshot.child("id").getValue();
                    params.putLong("record_id", recordId);
                }
                else if (type == FirebaseUsers.NotificationType.RECORD_LIKE) {
                    Settings settings = new Settings(context);
                    if (!settings.isRecordLikeNotification()) {
                        Log.w("GetNotification", "Notification disabled");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Notification_disabled));
                        handled = true;
                        return;
                    }
                    // Likes need both the record and the liking user's id.
                    if (!dataSnapshot.hasChild("recordId") || !dataSnapshot.hasChild("userId")) {
                        Log.e("GetNotification", "Missing record id or user id");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Missing_input_data));
                        handled = true;
                        return;
                    }

                    long recordId = (long) dataSnapshot.child("recordId").getValue();
                    long userId = (long) dataSnapshot.child("userId").getValue();
                    params.putLong("record_id", recordId);
                    params.putLong("user_id", userId);
                }
                else if (type == FirebaseUsers.NotificationType.RECORD_COMMENT) {
                    Settings settings = new Settings(context);
                    if (!settings.isRecordCommentNotification()) {
                        Log.w("GetNotification", "Notification disabled");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Notification_disabled));
                        handled = true;
                        return;
                    }
                    // Comments need the record and comment ids; the commenting user comes back in
                    // the reply.
                    if (!dataSnapshot.hasChild("recordId") || !dataSnapshot.hasChild("commentId")) {
                        Log.e("GetNotification", "Missing record type or record id or comment id");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Missing_input_data));
                        handled = true;
                        return;
                    }

                    long recordId = (long) dataSnapshot.child("recordId").getValue();
                    long commentId = (long) dataSnapshot.child("commentId").getValue();
                    params.putLong("record_id", recordId);
                    params.putLong("comment_id", commentId);
                }
                else {
                    Settings settings = new Settings(context);
                    if (!settings.isOtherNotificationsEnabled()) {
                        Log.w("GetNotification", "Notification disabled");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Notification_disabled));
                        handled = true;
                        return;
                    }
                    if (!dataSnapshot.hasChild("title") || !dataSnapshot.hasChild("text")) {
                        Log.e("GetNotification", "Missing title or text");
                        if (this.callback != null)
                            this.callback.onError(contextWrapper.getString(R.string.Missing_input_data));
                        handled = true;
                        return;
                    }
                    String title = (String) dataSnapshot.child("title").getValue();
                    String text = (String) dataSnapshot.child("text").getValue();

                    androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, "general")
                            .setSmallIcon(R.drawable.logo_notif)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
                            .setWhen(System.currentTimeMillis())
                            .setVibrate(MainActivity.vibrationPattern)
                            .setGroup("other")
                            .setGroupSummary(true)
                            .setLights(MainActivity.accentColor, 800, 800);

                    androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(context);
                    Notification notification = notificationBuilder.build();
                    // The id is fixed at 99, so each such notification replaces the previous one
                    // still on screen.
                    notificationManager.notify(99, notification);

                    if (this.callback != null)
                        this.callback.onNotificationReady(notification);

                    int userId = session.userId;
                    // Reports the entry key with the session user id. Execution then continues to
                    // the request submission below, as it does for the typed branches.
                    FirebaseUsers.sendNotification(userId, notificationKey);
                }

                // Runs on the shared executor. A failed request reports response.message through
                // onError; a successful one passes its JSON body to showNotificationFromResponse.
                request = this.executor.submitWithResult(new GetNotificationRequest(contextWrapper, params, new BaseRequest.Callback<JSONObject>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        if (callback != null)
                            callback.onError(response.message);
                        handled = true;
                        return null;
                    }

                    @Override
                    public void onResult(JSONObject data, Response response) {
                        showNotificationFromResponse(data);
                    }
                }));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Needs key and type in the reply, plus user for friend events, record for new records,
         * record and user for likes, and record and comment for comments. A type matching none of
         * the branches posts nothing. Missing or malformed JSON goes to onError with a
         * processing-error message.
         */
        private void showNotificationFromResponse(JSONObject data) {
            try {
                String key = data.getString("key");
                FirebaseUsers.NotificationType notificationType = FirebaseUsers.NotificationType.fromLabel(data.getString("type"));

                int userId;
                // With user id 42 the profile tap uses request code 10000042, Approve uses
                // 20000042, Remove uses 30000042, and the notification id is 20000042. Offsetting
                // by user keeps each user's PendingIntents apart, so FLAG_UPDATE_CURRENT only
                // refreshes that user's own.
                if (notificationType == FirebaseUsers.NotificationType.FRIEND_REQUEST) {
                    UserProfile user = new UserProfile(data.getJSONObject("user"));
                    Intent intentUser = UserActivity.createIntent(contextWrapper, user.userId);
                    Context context2 = contextWrapper;
                    PendingIntent piUser = PendingIntent.getActivity(context2, user.userId + 10000000, intentUser, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                    // Approve and Remove broadcast FriendRequestResponse intents carrying the user
                    // id with true and false respectively.
                    FriendRequestResponse broadcastApprove = new FriendRequestResponse(user.userId, true);
                    FriendRequestResponse broadcastRemove = new FriendRequestResponse(user.userId, false);
                    PendingIntent piApprove = PendingIntent.getBroadcast(contextWrapper, user.userId + 20000000, broadcastApprove.toIntent(), PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                    PendingIntent piRemove = PendingIntent.getBroadcast(contextWrapper, user.userId + 30000000, broadcastRemove.toIntent(), PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

                    androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(contextWrapper, "general")
                        .setSmallIcon(R.drawable.logo_notif)
                        .setAutoCancel(true)
                        .setContentTitle(user.getFullName())
                        .setContentText(contextWrapper.getString(R.string.sent_you_a_friend_request))
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().setBigContentTitle(user.getFullName()).bigText(contextWrapper.getString(R.string.sent_you_a_friend_request)))
                        .setContentIntent(piUser)
                        .addAction(0, contextWrapper.getString(R.string.to_Approve), piApprove)
                        .addAction(0, contextWrapper.getString(R.string.to_Remove), piRemove)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(MainActivity.vibrationPattern)
                        .setGroup("user:" + user.userId)
                        .setGroupSummary(true)
                        .setLights(MainActivity.accentColor, 800, 800);
                        // The large icon is set only when the parsed profile holds a picture;
                        // otherwise only the small icon shows.
                        if (user.profilePicture != null) notificationBuilder.setLargeIcon(user.profilePicture);

                    androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(contextWrapper);
                    Notification notification = notificationBuilder.build();
                    // The approval branch below posts under the same id, so an approval from user
                    // 42 replaces that user's pending request notification.
                    notificationManager.notify(user.userId + 20000000, notification);

                    if (this.callback != null)
                        this.callback.onNotificationReady(notification);

                    userId = session.userId;
                    FirebaseUsers.sendNotification(userId, key);
                }
                else if (notificationType == FirebaseUsers.NotificationType.FRIEND_REQUEST_APPROVED) {
                    UserProfile user = new UserProfile(data.getJSONObject("user"));
                    Intent intentUser = UserActivity.createIntent(contextWrapper, user.userId);
                    Context context2 = contextWrapper;
                    PendingIntent piUser = PendingIntent.getActivity(context2, user.userId + 10000000, intentUser, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

                    androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(contextWrapper, "general")
                        .setSmallIcon(R.drawable.logo_notif)
                        .setAutoCancel(true)
                        .setContentTitle(user.getFullName())
                        .setContentText(contextWrapper.getString(R.string.Friend_request_accepted))
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().setBigContentTitle(user.getFullName()).bigText(contextWrapper.getString(R.string.Friend_request_accepted)))
                        .setContentIntent(piUser)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(MainActivity.vibrationPattern)
                        .setGroup("user:" + user.userId)
                        .setGroupSummary(true)
                        .setLights(MainActivity.accentColor, 800, 800);
                        if (user.profilePicture != null) notificationBuilder.setLargeIcon(user.profilePicture);

                    androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(contextWrapper);
                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(user.userId + 20000000, notification);

                    if (this.callback != null)
                        this.callback.onNotificationReady(notification);

                    userId = session.userId;
                    FirebaseUsers.sendNotification(userId, key);
                }
                else if (notificationType == FirebaseUsers.NotificationType.NEW_RECORD) {
                    Record record = new Record(data.getJSONObject("record"));

                    String title = record.getUserFullName();
                    // Chooses the heading by record type, and an unmatched type gives an empty
                    // summary, so the text then starts with ": ". For a TREK the text is the
                    // New_trek string, ": ", then the peak names.
                    String summary = (record.getType() == Record.RecordType.ASCENT) ? contextWrapper.getString(R.string.New_ascent) : (record.getType() == Record.RecordType.TREK) ? contextWrapper.getString(R.string.New_trek) : (record.getType() == Record.RecordType.ASCENT_PLAN) ? contextWrapper.getString(R.string.New_ascent_plan) : (record.getType() == Record.RecordType.TREK_PLAN) ? contextWrapper.getString(R.string.New_trek_plan) : "";
                    String text = summary + ": " + record.getPeakNamesText(contextWrapper);

                    Intent intentRecord = RecordActivity.createIntent(contextWrapper, record.id);
                    Context context2 = contextWrapper;
                    // New-record, like and comment notifications for one record all open
                    // RecordActivity for that record under request code record.id + 300000000.
                    PendingIntent piRecord = PendingIntent.getActivity(context2, record.id + 300000000, intentRecord, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

                    androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(contextWrapper, "general")
                        .setSmallIcon(R.drawable.logo_notif)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
                        .setContentIntent(piRecord)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(MainActivity.vibrationPattern)
                        .setGroup("user:" + record.getUserId())
                        .setGroupSummary(true)
                        .setLights(MainActivity.accentColor, 800, 800);
                        // Large icon: first photo of the record, otherwise the author's profile picture
                        if (record.getPictures().size() > 0 && ((Photo) record.getPictures().get(0)).bitmap != null)
                            notificationBuilder.setLargeIcon(((Photo) record.getPictures().get(0)).bitmap);
                        else if (record.getUser() != null && record.getUser().profilePicture != null)
                            notificationBuilder.setLargeIcon(record.getUser().profilePicture);

                    androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(contextWrapper);
                    Notification notification = notificationBuilder.build();
                    // Notification ids differ by event: record 15 gives 400000015 for a new
                    // record, 500000015 for a like and 600000015 for a comment, so a like does not
                    // replace the new-record notification.
                    notificationManager.notify(record.id + 400000000, notification);

                    if (this.callback != null)
                        this.callback.onNotificationReady(notification);

                    userId = session.userId;
                    FirebaseUsers.sendNotification(userId, key);
                }
                else if (notificationType == FirebaseUsers.NotificationType.RECORD_LIKE) {
                    Record record = new Record(data.getJSONObject("record"));
                    UserProfile user = new UserProfile(data.getJSONObject("user"));

                    String title = user.getFullName();
                    // Same type-to-heading choice as for new records, but the summary is followed
                    // by a space rather than ": ".
                    String summary = (record.getType() == Record.RecordType.ASCENT) ? "" + contextWrapper.getString(R.string.Liked_your_ascent) : (record.getType() == Record.RecordType.TREK) ? "" + contextWrapper.getString(R.string.Liked_your_trek) : (record.getType() == Record.RecordType.ASCENT_PLAN) ? "" + contextWrapper.getString(R.string.Liked_your_ascent_plan) : (record.getType() == Record.RecordType.TREK_PLAN) ? "" + contextWrapper.getString(R.string.Liked_your_trek_plan) : "";
                    String text = summary + " " + record.getPeakNamesText(contextWrapper);

                    Intent intentRecord = RecordActivity.createIntent(contextWrapper, record.id);
                    Context context2 = contextWrapper;
                    PendingIntent piRecord = PendingIntent.getActivity(context2, record.id + 300000000, intentRecord, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

                    androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(contextWrapper, "general")
                        .setSmallIcon(R.drawable.logo_notif)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
                        .setContentIntent(piRecord)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(MainActivity.vibrationPattern)
                        .setGroup("user:" + user.userId)
                        .setGroupSummary(true)
                        .setLights(MainActivity.accentColor, 800, 800);
                        // Likes are grouped under the liking user, not under the record's author.
                        if (user.profilePicture != null) notificationBuilder.setLargeIcon(user.profilePicture);

                    androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(contextWrapper);
                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(record.id + 500000000, notification);

                    if (this.callback != null)
                        this.callback.onNotificationReady(notification);

                    userId = session.userId;
                    FirebaseUsers.sendNotification(userId, key);
                }
                else if (notificationType == FirebaseUsers.NotificationType.RECORD_COMMENT) {
                    Record record = new Record(data.getJSONObject("record"));
                    // Parsed as a RecordComment; its user supplies the title, the group and the
                    // large icon.
                    Comment comment = new RecordComment(data.getJSONObject("comment"));

                    String title = comment.user.getFullName();
                    // The body is the peak names, ": ", then the comment text.
                    String text = record.getPeakNamesText(contextWrapper) + ": " + comment.text;

                    Intent intentRecord = RecordActivity.createIntent(contextWrapper, record.id);
                    Context context2 = contextWrapper;
                    PendingIntent piRecord = PendingIntent.getActivity(context2, record.id + 300000000, intentRecord, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

                    androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(contextWrapper, "general")
                        .setSmallIcon(R.drawable.logo_notif)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
                        .setContentIntent(piRecord)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(MainActivity.vibrationPattern)
                        .setGroup("user:" + comment.user.userId)
                        .setGroupSummary(true)
                        .setLights(MainActivity.accentColor, 800, 800);
                        if (comment.user.profilePicture != null) notificationBuilder.setLargeIcon(comment.user.profilePicture);

                    androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(contextWrapper);
                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(record.id + 600000000, notification);

                    if (this.callback != null)
                        this.callback.onNotificationReady(notification);

                    userId = session.userId;
                    FirebaseUsers.sendNotification(userId, key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onError(contextWrapper.getString(R.string.Error_processing_received_data));
            }

            // Runs after a posted notification, an unmatched type and a JSON error alike.
            handled = true;
        }
    }

    /**
     * Without a user id it returns with nothing attached. Otherwise the single-value read below
     * starts the trim, and childListener is attached only from that trim's callbacks.
     */
    public void initListener(LoggedUser session) {
        Log.d(LOG_TAG, "Init listener");
        // Must run before notificationsRef is reassigned, so the listener comes off the previous
        // user's node instead of staying attached there.
        removeListener();
        if (!session.hasUserId()) {
            Log.d(LOG_TAG, "User not logged");
            return;
        }

        notificationsRef = database.getReference("users/" + session.userId + "/notifications");
        // The object below trims the node and then attaches childListener. Both of its methods
        // attach it while it is still the pending trim, so an error during the trim does not stop
        // notifications.
        pendingTrim = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
                // A trim made stale by stop or a newer initListener stops here, so childListener
                // is never attached twice.
                if (pendingTrim != this) return;
                notificationsRef.addChildEventListener(childListener);
            }

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                Log.d(LOG_TAG, "Removing old seen entries");
                final int maxCount = 7;

                long cntEntries = dataSnapshot.getChildrenCount();
                Log.d(LOG_TAG, "Cnt unseen entries: " + cntEntries);
                Log.d(LOG_TAG, "Max unseen entries: " + maxCount);
                int counter = 0;
                for (com.google.firebase.database.DataSnapshot e_child : dataSnapshot.getChildren()) {
                    // Stops once the remaining entries fit: with 10 entries the first three are
                    // removed, then counter 3 gives 3 + 7 >= 10 and the loop breaks, leaving 7.
                    // With 7 or fewer entries nothing is removed.
                    if (counter + maxCount >= cntEntries) break;
                    // removeValue is not awaited; the attach below follows right after the
                    // removals are issued.
                    e_child.getRef().removeValue();
                    counter++;
                }
                Log.d(LOG_TAG, counter + " entries removed");

                // The staleness check comes after the removals, so a stale trim still trims but
                // does not attach.
                if (pendingTrim != this) return;
                notificationsRef.addChildEventListener(childListener);
            }
        };
        // A ChildEventListener also reports each child already present when it is attached, which
        // is why the trim runs first and the listener is attached only from its callbacks.
        notificationsRef.addListenerForSingleValueEvent(pendingTrim);
    }

    /**
     * Detaches in the same way as removeListener and drops anything queued on handler; a later
     * initListener can attach again.
     */
    public void stop() {
        Log.d(LOG_TAG, "Stop");
        removeListener();
        if (handler != null)
            this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Nulling pendingTrim first keeps an in-flight trim from attaching afterwards; the child
     * listener then comes off the current reference if one was set.
     */
    private void removeListener() {
        Log.d(LOG_TAG, "Remove listener");
        pendingTrim = null;
        if (notificationsRef == null) {
            Log.d(LOG_TAG, "Database reference null");
        } else {
            if (childListener != null)
                notificationsRef.removeEventListener(childListener);
            else
                Log.d(LOG_TAG, "Child event listener null");
        }
    }

    /**
     * This single object is reused for every attachment, so removeEventListener with it detaches
     * it. Only additions are acted on; changes, moves, removals and cancellation are ignored.
     */
    private com.google.firebase.database.ChildEventListener childListener = new com.google.firebase.database.ChildEventListener() {
        @Override
        public void onChildAdded(com.google.firebase.database.DataSnapshot dataSnapshot, String s) {
            if (providerDisabled) {
                Log.w(LOG_TAG, "Notification provider disabled");
                return;
            }
            // The handler does its work in its constructor; the empty callbacks discard both the
            // posted notification and any error message.
            new NotificationHandler(contextWrapper, dataSnapshot, new NotificationHandler.NotificationCallback() {
                @Override
                public void onNotificationReady(Notification notification) {

                }

                @Override
                public void onError(String message) {

                }
            });
        }

        @Override
        public void onChildChanged(com.google.firebase.database.DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {

        }

        @Override
        public void onChildRemoved(com.google.firebase.database.DataSnapshot dataSnapshot) {

        }
    };
}

/*
 * Robolectric tests of the record flows, run against AppTest's in-process server: logging ascents
 * and treks, GPX import, live recording, a record's likes and comments, and the user's own records
 * list. Fixture records go straight into `server.store` under its lock through
 * newRecordWithComments, which notes their ids in addedRecords for removeAddedRecords to delete
 * after each test. Results are checked by reading the store with lastRecordOf or recordsOf once a
 * screen has finished. For live recording the screen's LocationService is built by hand from the
 * intent the screen started, and feedLocation supplies positions. startRecording bundles that
 * start-up with the first fix and the opening dialog.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import eu.branevex.peakfinder.dialogs.ActionMenuDialog;
import eu.branevex.peakfinder.dialogs.AddRecordDialog;
import eu.branevex.peakfinder.dialogs.GpxPostProcessDialog;
import eu.branevex.peakfinder.dialogs.PeaksSearchDialog;
import eu.branevex.peakfinder.dialogs.SavedRecordDialog;
import eu.branevex.peakfinder.layout.LikesRow;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;
import eu.branevex.peakfinder.layout.RecordView;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.RecordComment;
import eu.branevex.peakfinder.services.LocationService;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.SummitedPeaks;
import replacement.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records (log, record live, view with likes and comments, my list). */
public class RecordJobsTest extends AppTest {

    /** Records this class put in the shared server's store, taken out again after each test. */
    private final List<Integer> addedRecords = new ArrayList<>();

    /**
     * After every test, passed or failed, removes under the store's lock the records that
     * newRecordWithComments stored.
     */
    @After
    public void removeAddedRecords() {
        synchronized (server.store) {
            addedRecords.forEach(server.store.records::remove);
        }
    }

    /** A trek logged through home's "+" with a name, a text, a privacy, a picture and a peak shows on its record page. */
    @Test
    public void trekFromHomeShowsOnRecordPage() throws Exception {
        // A fresh user means that looking records up by user id finds only what this test stored.
        JSONObject user = newUser("Olga");
        logIn(user.getString("email"), "secret12");
        MainActivity home = home();
        home.findViewById(R.id.add).performClick();
        // The "+" menu is a dialog; the wait makes sure it is the latest dialog before its trek
        // row is tapped.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ActionMenuDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.addTrekRow).performClick();
        AddRecordActivity add = startFrom(home, AddRecordActivity.class);
        ((TextView) add.findViewById(R.id.name)).setText("Tatra loop");
        ((TextView) add.findViewById(R.id.description)).setText("Windy ridge");
        add.findViewById(R.id.addPictures).performClick();
        // The pictures picker is answered with a file URI to a real PNG, after which one thumbnail
        // is expected in the pictures row.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        waitUntil(() -> ((ViewGroup) add.findViewById(R.id.picturesCont)).getChildCount() == 1);
        add.findViewById(R.id.selectPeak).performClick();
        PeaksSearchDialog search = (PeaksSearchDialog) ShadowDialog.getLatestDialog();
        // Typing into the search dialog's field starts a search whose results fill peakList.
        search.searchRow.searchEdit.setText("Rysy");
        // A one-element array lets the lambda keep the row it found, because a lambda may only
        // read effectively final locals.
        int[] rysy = {-1};
        waitUntil(() -> (rysy[0] = positionOf(search.peakList, "Rysy")) >= 0);
        // Picking Rysy's row puts Rysy on the form, which the next wait checks.
        search.peakList.performItemClick(null, rysy[0], rysy[0]);
        waitUntil(() -> shows(add, "Rysy"));
        ((Spinner) add.findViewById(R.id.privacySpinner)).setSelection(2);
        add.findViewById(R.id.addRecord).performClick();
        waitUntil(add::isFinishing);
        // The newest record of the fresh user is the one just sent.
        JSONObject stored = lastRecordOf(user.getInt("id"));
        assertEquals("friends", stored.getString("privacy"));
        // Rysy has id 5, so the stored peak ids are exactly [5].
        assertEquals("[5]", stored.getJSONArray("peak_ids").toString());
        assertEquals(1, stored.getJSONArray("pictures").length());
        // The record page loads the stored record by its id and must show both its name and its
        // text.
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, RecordActivity.createIntent(context(), stored.getInt("id"))).setup().visible().get();
        waitUntil(() -> shows(record, "Tatra loop") && shows(record, "Windy ridge"));
    }

    /** The row of the peak with the given name in a list of peaks, or -1. */
    private static int positionOf(ListView peaks, String name) {
        // Scans the adapter's items from the top, casting each to Peak, and returns the first
        // whose name matches exactly.
        for (int i = 0; i < peaks.getAdapter().getCount(); i++)
            if (((Peak) peaks.getAdapter().getItem(i)).name.equals(name)) return i;
        return -1;
    }

    /** A small PNG file, as the gallery hands one out. */
    private static File picture() throws IOException {
        // The temporary file is deleted when the JVM exits.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // One opaque colour fills the whole bitmap; PNG is lossless, so the quality argument of
        // 100 makes no difference to the output.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The user's newest record on the server. */
    private JSONObject lastRecordOf(int userId) {
        // Keeps the user's record with the highest id and takes it as the newest; for example, of
        // records 7 and 9 it returns 9. The result is null when the user has no record.
        JSONObject last = null;
        synchronized (server.store) {
            for (JSONObject r : server.store.records.values())
                if (r.optInt("user_id") == userId && (last == null || r.optInt("id") > last.optInt("id"))) last = r;
        }
        return last;
    }

    /** An ascent logged from a peak's page is stored on the server. */
    @Test
    public void addAscentFromPeakIsStored() {
        logIn("anna@example.com", "hiking123");
        // Counts Anna's records of peak 12 first, so the check afterwards looks at the difference
        // and holds whatever the store already contained.
        int before = recordsOf(1, 12);
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.createIntentForPeak(context(), Record.RecordType.ASCENT, 12)).setup().visible().get();
        waitUntil(() -> shows(add, "Dufourspitze"));
        // With the peak taken from the intent, Add sends the record without any other input.
        add.findViewById(R.id.addRecord).performClick();
        waitUntil(add::isFinishing);
        assertEquals(before + 1, recordsOf(1, 12));
    }

    /** An ascent without a peak is refused before anything is sent. */
    @Test
    public void ascentWithoutPeakIsRefused() {
        logIn("anna@example.com", "hiking123");
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.createIntent(context(), Record.RecordType.ASCENT)).setup().visible().get();
        // Without a peak, Add shows the Missing_peak toast and the form stays open.
        add.findViewById(R.id.addRecord).performClick();
        assertEquals(add.getString(R.string.Missing_peak), lastToast());
        assertFalse(add.isFinishing());
    }

    /** A summit recorded offline, opened from its notification, uploads as a verified ascent and leaves the offline list. */
    @Test
    public void offlineSummitUploadsAsVerifiedAscent() throws Exception {
        logIn("anna@example.com", "hiking123");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        SummitedPeaks offline = new SummitedPeaks(context());
        // Adds a summit of Kriváň (id 6) dated yesterday to the offline list and saves it.
        offline.addPeak(new Peak2(new JSONObject("{\"id\": 6, \"name\": \"Kriváň\", \"lat\": 49.1625, \"lon\": 19.9996}")), yesterday, 20);
        offline.save(true);
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.createIntentForOffline(context(), offline.getPeak(6, yesterday))).setup().visible().get();
        waitUntil(() -> shows(add, "Kriváň"));
        add.findViewById(R.id.addRecord).performClick();
        waitUntil(add::isFinishing);
        // A new SummitedPeaks reads the saved list again, and peak 6 must no longer be in it.
        assertFalse(new SummitedPeaks(context()).hasPeak(6));
        // The record with the highest key is the uploaded one, and it must carry verified 1.
        assertEquals(1, server.store.records.get(Collections.max(server.store.records.keySet())).optInt("verified"));
    }

    /** GPX import without a membership keeps only the first segment; the peaks along it are found by the server. */
    @Test
    public void gpxImportOfNonMemberKeepsFirstSegment() throws Exception {
        JSONObject user = newUser("Ivo");
        logIn(user.getString("email"), "secret12");
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.createIntent(context(), Record.RecordType.ASCENT)).setup().visible().get();
        // Two segments on consecutive days: the first climbs from 1500 to 2499 m and ends at
        // 49.1795, 20.0881; the second ends at 49.1625, 19.9996, the coordinates given for Kriváň
        // in the offline test.
        importGpx(add, "<gpx><trk><name>Two days</name>"
                + "<trkseg><trkpt lat=\"49.1700\" lon=\"20.0881\"><ele>1500</ele><time>2024-07-20T08:00:00Z</time></trkpt>"
                + "<trkpt lat=\"49.1795\" lon=\"20.0881\"><ele>2499</ele><time>2024-07-20T11:00:00Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"49.1500\" lon=\"19.9996\"><ele>1400</ele><time>2024-07-21T08:00:00Z</time></trkpt>"
                + "<trkpt lat=\"49.1625\" lon=\"19.9996\"><ele>2490</ele><time>2024-07-21T11:00:00Z</time></trkpt></trkseg></trk></gpx>");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GpxPostProcessDialog);
        // button1 confirms the post-process dialog and starts the import.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Only the first segment is kept, so the server finds Rysy along it but not Kriváň.
        waitUntil(() -> shows(add, "Rysy"));
        assertFalse(shows(add, "Kriváň"));
        add.findViewById(R.id.addRecord).performClick();
        waitUntil(add::isFinishing);
        JSONObject stored = lastRecordOf(user.getInt("id"));
        // The stored track holds exactly one segment.
        assertEquals(1, stored.getJSONArray("track").length());
        assertEquals("[5]", stored.getJSONArray("peak_ids").toString());
    }

    /** GPX points carrying temperature and heart-rate extensions, some also cadence, are all imported, none skipped. */
    @Test
    public void gpxImportKeepsPointsWithExtensions() throws Exception {
        JSONObject user = newUser("Eva");
        logIn(user.getString("email"), "secret12");
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.createIntent(context(), Record.RecordType.ASCENT)).setup().visible().get();
        // The extension block carries temperature, heart rate and cadence; the first point gets it
        // with the cadence element cut out.
        String ext = "<extensions><gpxtpx:TrackPointExtension><gpxtpx:atemp>12</gpxtpx:atemp><gpxtpx:hr>120</gpxtpx:hr><gpxtpx:cad>80</gpxtpx:cad></gpxtpx:TrackPointExtension></extensions>";
        importGpx(add, "<gpx><trk><trkseg>"
                + "<trkpt lat=\"49.1795\" lon=\"20.0881\"><ele>2499</ele><time>2024-07-20T08:00:00Z</time>" + ext.replace("<gpxtpx:cad>80</gpxtpx:cad>", "") + "</trkpt>"
                + "<trkpt lat=\"49.1750\" lon=\"20.0881\"><ele>2000</ele><time>2024-07-20T09:00:00Z</time>" + ext + "</trkpt>"
                + "<trkpt lat=\"49.1700\" lon=\"20.0881\"><ele>1500</ele><time>2024-07-20T10:00:00Z</time>" + ext + "</trkpt></trkseg></trk></gpx>");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GpxPostProcessDialog);
        // The points fall from 2499 to 2000 to 1500 m, 499 + 500 = 999 m in all, the figure the
        // elevation row's text ends with.
        assertTrue(((GpxPostProcessDialog) ShadowDialog.getLatestDialog()).elevationRow.valueView.getText().toString().endsWith("/999m"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(add, "Rysy"));
        add.findViewById(R.id.addRecord).performClick();
        waitUntil(add::isFinishing);
        // The stored segment is its flags followed by its points.
        assertEquals(1 + 3, lastRecordOf(user.getInt("id")).getJSONArray("track").getJSONArray(0).length());
    }

    /** A GPX file that cannot be parsed is reported, and nothing is imported. */
    @Test
    public void malformedGpxIsReported() throws Exception {
        logIn("anna@example.com", "hiking123");
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.createIntent(context(), Record.RecordType.ASCENT)).setup().visible().get();
        // Clearing the recorded toasts makes lastToast null until this import reports, so the wait
        // sees only this import's message.
        ShadowToast.reset();
        // The latitude "north" is not a number, so the point cannot be parsed.
        importGpx(add, "<gpx><trk><trkseg><trkpt lat=\"north\" lon=\"20.0881\"></trkpt></trkseg></trk></gpx>");
        waitUntil(() -> lastToast() != null);
        // No post-process dialog may follow the failed parse.
        assertFalse(ShadowDialog.getLatestDialog() instanceof GpxPostProcessDialog);
    }

    /** Picks the GPX file through the screen's "Import from GPX" menu item, as the file picker would return it. */
    private static void importGpx(AddRecordActivity add, String gpx) throws IOException {
        // The GPX text goes into a temporary file, deleted when the JVM exits, and that file is
        // handed to the screen as the picked file.
        File file = File.createTempFile("track", ".gpx");
        file.deleteOnExit();
        Files.writeString(file.toPath(), gpx);
        // Menu item 0 is the GPX import, and it starts a file picker for result.
        shadowOf(add).clickMenuItem(0);
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        // The picker is answered with RESULT_OK and the file's URI as data.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** How many records of the user name the peak. */
    private int recordsOf(int userId, int peakId) {
        // Counts the user's records whose peak_ids is exactly that one peak, comparing text: with
        // peakId 12 a record listing [12] counts, one listing [12,5] does not.
        int n = 0;
        synchronized (server.store) {
            for (JSONObject r : server.store.records.values())
                if (r.optInt("user_id") == userId && r.optJSONArray("peak_ids").toString().equals("[" + peakId + "]")) n++;
        }
        return n;
    }

    /** A live recording up to Rysy is saved as a draft with its track and summit; opened again, the draft's preview shows the summit, and the draft goes to the record form. */
    @Test
    public void liveRecordingSavesTrack() {
        logIn("anna@example.com", "hiking123");
        // startRecording leaves a recording running after a first fix at latitude 49.17.
        RecordActivityActivity rec = startRecording();
        // Eleven fixes go north in 0.0009° steps, from 49.1709 to 49.1799; the draft is then
        // expected to hold a summit date for its peak.
        for (int i = 1; i <= 11; i++) feedLocation(49.17 + i * 0.0009, 20.088);
        rec.findViewById(R.id.start).performClick();
        rec.findViewById(R.id.stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(rec::isFinishing);
        // Constructing SavedRecord from the context loads the saved draft.
        OfflineContent.SavedRecord draft = new OfflineContent.SavedRecord(context());
        // Only the eleven fixes fed after Start are counted; the fix fed in startRecording before
        // Start is not in the track.
        assertEquals(11, draft.track.getAllPoints().size());
        assertNotNull(draft.peaks.get(0).getDate());
        assertTrue(draft.track.getTotalDistance() > 0);
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(rec), "controller")).close();

        RecordActivityActivity again = fromHome(R.id.recordActivity, RecordActivityActivity.class);
        // Robolectric records started services without running them, so the service is created and
        // started by hand from the intent the new screen started.
        Robolectric.buildService(LocationService.class, shadowOf(again).getNextStartedService()).create().startCommand(0, 1);
        feedLocation(49.17, 20.088);
        // With a draft saved, the first fix brings up SavedRecordDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SavedRecordDialog && ShadowDialog.getLatestDialog().isShowing());
        // The draft's row previews its track with the summit marker.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecordView.class).performClick();
        // The preview opened from the draft's row is expected to show exactly one marker, the
        // summit.
        assertEquals(1, mapOf(startFrom(again, MapObjectsPreviewActivity.class)).getMarkers().size());
        // button3 is the dialog's neutral button; it closes this screen and opens the record form
        // with the draft.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        waitUntil(again::isFinishing);
        AddRecordActivity add = startFrom(again, AddRecordActivity.class);
        // The form must be marked From_record and must show Rysy.
        waitUntil(() -> shows(add, add.getString(R.string.From_record)) && shows(add, "Rysy"));
    }

    /** Continuing a live recording with a new segment after a jump needs a membership. */
    @Test
    public void newSegmentNeedsMembership() throws Exception {
        // A newly made user has no summit membership.
        logIn(newUser("Vera").getString("email"), "secret12");
        RecordActivityActivity rec = startRecording();
        feedLocation(49.1709, 20.088);
        rec.findViewById(R.id.start).performClick();
        // Start is tapped twice after the first fix, before the jump arrives.
        rec.findViewById(R.id.start).performClick();
        // The jump is from 49.1709 to 49.19, 0.0191° of latitude or about 2.1 km north, which
        // brings up the new-segment dialog.
        feedLocation(49.19, 20.088);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RecordActivityActivity.NewSegmentDialog);
        // Accepting the new segment is refused with the membership toast.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(rec.getString(R.string.Available_with_summit_membership), lastToast());
    }

    /** Opens live recording for Rysy as its page does, with GPS on and allowed, and starts it after the first fix. */
    private RecordActivityActivity startRecording() {
        // A saved draft would make the screen open SavedRecordDialog instead of AddRecordDialog,
        // so any earlier draft is cleared first.
        OfflineContent.SavedRecord.clearSavedRecord(true, context());
        allowGps();
        // The screen is opened for peak 5, Rysy, as its peak page opens it.
        RecordActivityActivity rec = Robolectric.buildActivity(RecordActivityActivity.class,
                RecordActivityActivity.createPeakIntent(context(), 5)).setup().visible().get();
        // The LocationService intent the screen started is run by hand, as Robolectric does not
        // start services itself.
        Robolectric.buildService(LocationService.class, shadowOf(rec).getNextStartedService()).create().startCommand(0, 1);
        feedLocation(49.17, 20.088);
        // The first fix brings up AddRecordDialog, and the wait holds until it is both the latest
        // dialog and showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AddRecordDialog && ShadowDialog.getLatestDialog().isShowing());
        // An ascent has no trek name, so the dialog shows no field for it.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.trekName).isShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Start is pressed only after the dialog is confirmed, so the recording begins after the
        // first fix.
        rec.findViewById(R.id.start).performClick();
        return rec;
    }

    /** A record shows its peak and comments; the like button adds the user's like on the server, a second tap takes it back. */
    @Test
    public void recordShowsCommentsAndTakesLike() {
        logIn("anna@example.com", "hiking123");
        // The record is owned by user 3 and has one comment, "c1", written by user 3 because i = 1
        // is odd.
        int recordId = newRecordWithComments(3, 1);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, RecordActivity.createIntent(context(), recordId)).setup().visible().get();
        waitUntil(() -> shows(record, "Rysy") && shows(record, "c1"));
        LikesRow likes = record.findViewById(R.id.likesRow);
        likes.likeButton.performClick();
        // Anna is user 1; the wait needs both her id in the stored likes and the like icon visible
        // again.
        waitUntil(() -> Store.contains(server.store.records.get(recordId).optJSONArray("likes"), 1)
                && likes.likeButton.likeIcon.getVisibility() == View.VISIBLE);
        likes.likeButton.performClick();
        // The second tap must take Anna's id out of the stored likes again.
        waitUntil(() -> !Store.contains(server.store.records.get(recordId).optJSONArray("likes"), 1)
                && likes.likeButton.likeIcon.getVisibility() == View.VISIBLE);
    }

    /** From a record's comment button, an empty comment is refused, a comment is stored, and its author removes it again. */
    @Test
    public void commentIsAddedAndRemoved() throws Exception {
        JSONObject user = newUser("Pavol");
        // Sets the fresh user's name and profile picture through the server's user.update call, so
        // the comment posted below has an author picture to carry.
        serverCall("user.update", "app_auth_token", user.getString("auth_token"), "logged_user_id", user.getString("id"), "first_name", "Pavol",
                "last_name", "Test", "profile_picture", java.util.Base64.getEncoder().encodeToString(replacement.Images.tile(3, 1, 1)));
        logIn(user.getString("email"), "secret12");
        int recordId = newRecordWithComments(3, 1);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, RecordActivity.createIntent(context(), recordId)).setup().visible().get();
        waitUntil(() -> shows(record, "c1"));
        record.findViewById(R.id.comment).performClick();
        CommentsActivity comments = startFrom(record, CommentsActivity.class);
        ListView list = comments.findViewById(R.id.listView);
        // The record starts with exactly one comment.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        comments.findViewById(R.id.addCommentIco).performClick();
        // An empty comment is refused with the Missing_text toast.
        assertEquals(comments.getString(R.string.Missing_text), lastToast());
        ((TextView) comments.findViewById(R.id.commentText)).setText("nice");
        comments.findViewById(R.id.addCommentIco).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // The new comment comes at index 1, after the existing one.
        RecordComment mine = (RecordComment) list.getAdapter().getItem(1);
        // The comment id is cast to int to look it up among the store's integer keys.
        assertEquals("nice", server.store.comments.get((int) mine.id).optString("text"));
        assertNotNull(mine.user.profilePicture); // the author's picture, as the screen's options ask
        // A long press on the user's own comment row asks for confirmation before removing it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertFalse(server.store.comments.containsKey((int) mine.id));
    }

    /** The owner removes a record from its page, here a trek passing a peak without summiting it. */
    @Test
    public void ownerRemovesRecord() {
        logIn("anna@example.com", "hiking123");
        int recordId;
        synchronized (server.store) {
            recordId = Store.nextId(server.store.records);
            // A trek listing Rysy in peak_ids with an empty summit date passes the peak without
            // summiting it.
            server.store.records.put(recordId, Store.obj("id", recordId, "user_id", 1, "type", "trek", "name", "Below Rysy", "peak_ids", Store.arr(5),
                    "summit_dates", Store.arr(""), "date_begin", "2024-07-14", "date_end", "2024-07-14",
                    "privacy", "public", "likes", Store.arr(), "date_created", Store.now()));
        }
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, RecordActivity.createIntent(context(), recordId)).setup().visible().get();
        waitUntil(() -> shows(record, "Rysy"));
        // Menu item 2 removes the record once the positive button confirms it.
        shadowOf(record).clickMenuItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(record::isFinishing);
        assertFalse(server.store.records.containsKey(recordId));
    }

    /** Stores a public ascent of Rysy by the owner (Jan: 3) with the given number of comments ("c1" oldest), alternately by Anna and Jan. */
    private int newRecordWithComments(int ownerId, int count) {
        // Under the lock, stores the record first and then its comments, each comment taking the
        // next id from Store.nextId.
        synchronized (server.store) {
            int recordId = Store.nextId(server.store.records);
            server.store.records.put(recordId, Store.obj("id", recordId, "user_id", ownerId, "type", "ascent", "peak_ids", Store.arr(5),
                    "summit_dates", Store.arr("2024-07-14 11:20:00"), "date_begin", "2024-07-14", "date_end", "2024-07-14",
                    "privacy", "public", "likes", Store.arr(), "date_created", Store.now()));
            // The record id is noted for cleanup after the test.
            addedRecords.add(recordId);
            for (int i = 1; i <= count; i++) {
                int id = Store.nextId(server.store.comments);
                // Odd i is written by user 3 and even i by user 1: with count 3 that gives c1 by
                // 3, c2 by 1 and c3 by 3.
                server.store.comments.put(id, Store.obj("id", id, "record_id", recordId, "user_id", i % 2 == 0 ? 1 : 3, "text", "c" + i, "date", Store.now()));
            }
            return recordId;
        }
    }

    /** Tapping a liker's picture opens the likers list with their names. */
    @Test
    public void likersListShowsNames() throws Exception {
        logIn("anna@example.com", "hiking123");
        int recordId = newRecordWithComments(3, 0);
        // The record gets one like, from user 3, and no comments.
        server.store.records.get(recordId).put("likes", Store.arr(3));
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, RecordActivity.createIntent(context(), recordId)).setup().visible().get();
        LikesRow likes = record.findViewById(R.id.likesRow);
        // The liker's avatar appears once the record has loaded.
        waitUntil(() -> likes.avatarContainer.getChildAt(0) instanceof ProfilePictureImageView);
        likes.avatarContainer.getChildAt(0).performClick();
        // The likers list is started as a plain activity, not for result.
        UsersListActivity likers = Robolectric.buildActivity(UsersListActivity.class, shadowOf(record).getNextStartedActivity()).setup().visible().get();
        waitUntil(() -> shows(likers, "Jan Novák"));
    }

    /** Comments thread: older pages come newest first and keep the comments of authors already shown. */
    @Test
    public void commentsThreadLoadsAllPagesOldestFirst() {
        logIn("anna@example.com", "hiking123");
        // Twelve comments are stored, and the first page holds 10 of them.
        int recordId = newRecordWithComments(3, 12);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, CommentsActivity.createIntent(context(), recordId)).setup().visible().get();
        ListView list = comments.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == 10);
        // Selecting the top row and running the looper settles the list before the idle scroll
        // state is reported, which asks for the older page.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        comments.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // All 12 are then listed, with c1 first and its author filled in.
        waitUntil(() -> list.getAdapter().getCount() == 12);
        RecordComment oldest = (RecordComment) list.getAdapter().getItem(0);
        assertEquals("c1", oldest.text);
        assertNotNull(oldest.user);
    }

    /** The drawer's "ascents" row lists the user's ascents; removing one drops it from the list and the server. */
    @Test
    public void myAscentsListsOwnAscent() throws Exception {
        JSONObject user = newUser("Ema");
        newRecordWithComments(user.getInt("id"), 0);
        // Two ascents of the same user; only the second one is removed below.
        int second = newRecordWithComments(user.getInt("id"), 0);
        logIn(user.getString("email"), "secret12");
        MyRecordsActivity screen = fromHome(R.id.ascents, MyRecordsActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        waitUntil(() -> shows(screen, "Rysy") && list.getAdapter().getCount() == 2);
        // The list's order is not assumed; the row holding the second record is looked up.
        int row = ((Record) list.getAdapter().getItem(0)).id == second ? 0 : 1;
        // A long press on that row asks to remove it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertFalse(server.store.records.containsKey(second));
        // The row that remains must not be the removed record.
        assertNotEquals(second, ((Record) list.getAdapter().getItem(0)).id);
        // An ascent added through the list's "+" joins the list.
        screen.findViewById(R.id.add).performClick();
        // The "+" screen is answered with RESULT_OK and, under "id", the id of a newly stored
        // ascent, which the list is expected to add.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("id", newRecordWithComments(user.getInt("id"), 0)));
        waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    /** Tapping another tab while a page is still on its way, then back, lists that tab's records only. */
    @Test
    public void myRecordsTabSwitchedWhileLoadingShowsItsOwnRecords() throws Exception {
        JSONObject user = newUser("Juro");
        int ascent = newRecordWithComments(user.getInt("id"), 0);
        int trek = newRecordWithComments(user.getInt("id"), 0);
        // The second record is turned into a trek, so each tab has one record.
        server.store.records.get(trek).put("type", "trek");
        logIn(user.getString("email"), "secret12");
        MyRecordsActivity screen = fromHome(R.id.ascents, MyRecordsActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        View loading = screen.findViewById(R.id.loading);
        // The ascents tab first shows only the ascent.
        waitUntil(() -> loading.getVisibility() != View.VISIBLE && list.getAdapter().getCount() == 1);
        synchronized (server.store) { // the server answers only once both taps are made
            // Treks is tapped and then Ascents, so the treks request is overtaken by the ascents
            // one before the server answers either.
            screen.findViewById(R.id.treks).performClick();
            screen.findViewById(R.id.ascents).performClick();
        }
        waitUntil(() -> loading.getVisibility() != View.VISIBLE && list.getAdapter().getCount() > 0);
        // Waiting half a second lets a late treks page reach the list, if it were kept.
        Thread.sleep(500); // the treks page, had it been kept, lands too
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one record must be listed, and it must be the ascent.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(ascent, ((Record) list.getAdapter().getItem(0)).id);
    }
}

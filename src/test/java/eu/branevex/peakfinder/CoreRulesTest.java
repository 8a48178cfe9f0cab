/*
 * Checks, against AppTest's replacement server, how requests report results and errors, how dates
 * parse, how binary trail paths decode, how long intent strings travel through a temp file, how
 * trail segments intersect and how path statistics merge. Requests run synchronously: run calls
 * BaseRequest.run on the test thread and then idles the main looper, so the posted callback or
 * error toast has happened before the asserts. The callback records only whether onResult fired,
 * and lastToast reveals what the error path showed.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.location.HttpPostRequest;
import app.location.IntentStrings;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.GeoPoint;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.network.request.GetOverviewRequest;
import eu.branevex.peakfinder.request.BaseRequest;
import geometry.Point3D;
import geometry.SegmentIntersection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: request results and errors, dates, binary paths, long intent extras. */
public class CoreRulesTest extends AppTest {

    /** Runs a request as the app's executors do and delivers its callback. */
    private static void run(BaseRequest<?> request) {
        request.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> BaseRequest.Callback<T> callback(AtomicBoolean resulted) {
        return new BaseRequest.Callback<T>() {
            @Override
            public void onResult(T result, Response response) {
                resulted.set(true);
            }

            @Override
            public Context getErrorContext(Response response) {
                // Handing the application context to the error path lets it show its toast, which
                // the tests then read back.
                return context();
            }
        };
    }

    @Test
    public void serverRefusalReachesTheErrorPathWithAGenericMessage() {
        AtomicBoolean resulted = new AtomicBoolean();
        // The replacement server refuses the overview action, so onResult must stay unfired and
        // the toast must carry the Database_error text.
        run(new GetOverviewRequest(context(), callback(resulted)));
        assertFalse(resulted.get());
        assertEquals(context().getString(R.string.Database_error), lastToast());
    }

    @Test
    public void resultOfTheWrongShapeIsAProcessingError() {
        AtomicBoolean resulted = new AtomicBoolean();
        // Asks for user.getId but declares the result as Calendar; the result does not parse as a
        // date, so the request takes the processing-error path instead of calling onResult.
        BaseRequest<Calendar> request = new BaseRequest<>(context(), new Action<>("user.getId", Calendar.class), new HashMap<>(), callback(resulted));
        run(request);
        assertFalse(resulted.get());
        assertEquals(context().getString(R.string.Error_processing_received_data), lastToast());
    }

    @Test
    public void dateResultsAcceptBothServerFormatsAndRejectOtherText() throws JSONException {
        // Full date-time form: hour 10 is read back from the time part.
        assertEquals(10, BaseRequest.parseValueOrArray(Calendar.class, "2024-05-06 10:20:30").get(Calendar.HOUR_OF_DAY));
        // Date-only form: day of month 6 is read back.
        assertEquals(6, BaseRequest.parseValueOrArray(Calendar.class, "2024-05-06").get(Calendar.DAY_OF_MONTH));
        try {
            // Text that matches neither form must throw JSONException instead of returning a
            // value.
            BaseRequest.parseValueOrArray(Calendar.class, "soon");
            fail("parsed");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void httpStatusOtherThan200IsAConnectionFailure() {
        try {
            // The server has no such page and answers 404; execute must throw an IOException whose
            // message names the status.
            new HttpPostRequest(server.baseUrl() + "/no/such/page", "POST", new HashMap<>()).execute();
            fail("no failure");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("404"));
        }
    }

    /** A trail path in the binary form: magic bytes, int flag, no altitude, then lat/lng ints (a length over 127 takes two VarInt bytes). */
    private static byte[] binaryPath(int points, int droppedBytes) {
        // Eight bytes per point: two little-endian ints, lat then lng. Lat grows by 1000 per
        // point, so point 19 holds 491019000, which the test expects to read back as 49.1019.
        ByteBuffer data = ByteBuffer.allocate(points * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < points; i++) {
            data.putInt(491000000 + i * 1000).putInt(200500000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xac);
        out.write(2);
        out.write(3 << 3);
        out.write(1);
        out.write(2 << 3);
        out.write(0);
        out.write((1 << 3) | 2);
        // The length goes out as a two-byte VarInt: the low seven bits with the continuation bit
        // set, then the rest. For example, 20 points give 160, written as 0xA0 and then 1.
        out.write(0x80 | (points * 8) & 0x7f);
        out.write((points * 8) >> 7);
        // droppedBytes cuts the tail of the data while the declared length stays full, giving a
        // truncated payload.
        out.write(data.array(), 0, points * 8 - droppedBytes);
        return out.toByteArray();
    }

    @Test
    public void binaryTrailPathDecodesAndTruncatedOneIsRejected() throws JSONException {
        JSONObject json = new JSONObject().put("path", Base64.encodeToString(binaryPath(20, 0), Base64.DEFAULT));
        Trail trail = new Trail(json);
        assertEquals(20, trail.path.size());
        assertEquals(49.1019, trail.path.get(19).lat, 1e-9);
        Trail truncated = new Trail(new JSONObject().put("path", Base64.encodeToString(binaryPath(20, 3), Base64.DEFAULT)));
        // With three bytes missing, the declared length exceeds the data, and Trail ends up with
        // an empty path rather than a partial one.
        assertEquals(0, truncated.path.size());
    }

    @Test
    public void longIntentStringTravelsThroughATempFileReadOnce() {
        // Builds 614400 characters of text, so that putStringExtra stores the text in a temp file
        // instead of the extra.
        String text = new String(new char[600 * 1024]).replace('\0', 'x');
        Intent intent = new Intent();
        IntentStrings.putStringExtra(context(), intent, text, "path");
        assertFalse(intent.hasExtra("path"));
        // Only the file path is set, under the key name with "FilePath" appended.
        File file = new File(intent.getStringExtra("pathFilePath"));
        assertEquals(text, IntentStrings.readStringExtra(intent, "path"));
        // Reading the extra once deletes the file.
        assertFalse(file.exists());
    }

    /** The hike planner joins two trails only where their segments really meet. */
    @Test
    public void trailSegmentsCrossOnlyWhereBothReach() {
        // A north-south segment above the other's line does not cross it.
        SegmentIntersection above = new SegmentIntersection(new Point3D(0, 0), new Point3D(4, 4), new Point3D(2, 10), new Point3D(2, 12));
        // The lines of the two segments meet at (2, 2), below the second segment, which spans y 10
        // to 12.
        assertEquals(SegmentIntersection.IntersectionType.NONE, above.type);
        // Lines meeting at one segment's end, beyond the other segment, do not touch.
        SegmentIntersection beyond = new SegmentIntersection(new Point3D(0, 0), new Point3D(2, 2), new Point3D(1, 5), new Point3D(3, 3));
        // The lines y=x and y=6-x meet at (3, 3), the second segment's end but past the first
        // segment's end at (2, 2).
        assertEquals(SegmentIntersection.IntersectionType.NONE, beyond.type);
        // A real crossing is still found.
        SegmentIntersection crossing = new SegmentIntersection(new Point3D(0, 0), new Point3D(4, 4), new Point3D(2, 0), new Point3D(2, 4));
        assertEquals(SegmentIntersection.IntersectionType.INTERSECTED, crossing.type);
        // The diagonal y=x crosses the vertical x=2 at (2, 2), inside both segments.
        assertEquals(2, crossing.intersection.y, 1e-9);
    }

    /** The hike planner's merged statistics keep the lowest and the highest point of its trails. */
    @Test
    public void mergedPathStatisticsKeepLowestAndHighestElevation() {
        GeoPath lower = new GeoPath();
        lower.add(new GeoPoint(49.10, 20.05, 1000));
        lower.add(new GeoPoint(49.11, 20.05, 1500));
        GeoPath upper = new GeoPath();
        upper.add(new GeoPoint(49.11, 20.05, 1500));
        upper.add(new GeoPoint(49.12, 20.05, 2000));
        GeoPath.PathStatistics stats = new GeoPath.PathStatistics();
        // The point at 1500 is in both paths, so neither path alone holds both extremes.
        stats.add(lower.getStats());
        stats.add(upper.getStats());
        // The minimum comes from the first path and the maximum from the second, so the merge must
        // combine both paths rather than keep one.
        assertEquals(1000, stats.elevationMin, 1e-9);
        assertEquals(2000, stats.elevationMax, 1e-9);
    }
}

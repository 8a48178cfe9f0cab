/*
 * Runs the app once against a local replacement server, for a person to inspect, with nothing
 * asserted. The server's three URLs are written into the app's static fields before any activity
 * starts, an optional login from the login system property follows, and then the launcher activity
 * is built and given about two seconds of main-looper time. The visible texts of the window and of
 * any open dialog are printed, and the window is laid out at 1080 by 1920 and saved as a PNG. The
 * server is stopped in a finally block whether or not the run succeeds.
 */
package eu.branevex.peakfinder;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import app.remote.ApiRequest;
import eu.branevex.peakfinder.session.MapTiles;
import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. It starts the replacement server, points the app
 * at it, launches the launcher activity as Android would, prints the visible texts and writes a
 * picture of the window to target/start-screen.png.
 * Run with: mvn -B -q test -Dtest=StartApp [-Dlogin=email:password]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer().start();
        // Set before the activity is built, so that its first requests already go to the
        // replacement server.
        MainActivity.baseUrl = server.baseUrl();
        ApiRequest.requestUrl = server.crashUrl();
        MapTiles.tileServer = server.tileServer();
        try {
            String login = System.getProperty("login");
            // The value is split at the first colon, with the email before it and the password
            // after, so a password may itself contain colons: user:pa:ss gives user and pa:ss.
            if (login != null) {
                // The given user signs in first, through the app's own login screen.
                AppTest.logIn(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Twenty rounds of draining the main looper and sleeping 100 ms give background
            // requests about 2 s to answer and post their results back.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getTitle());
            printTexts(root);
            // Only the most recent dialog is printed, and only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            // The decor view is measured and laid out at exactly 1080 by 1920 px, so the drawing
            // has a definite size that matches the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints non-empty texts depth first in tree order; a view that is not VISIBLE is skipped
     * along with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

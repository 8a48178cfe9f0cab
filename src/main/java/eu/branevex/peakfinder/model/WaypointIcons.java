/*
 * Builds waypoint marker bitmaps from the wp_ico drawable. It scales the drawable so its longer
 * side equals the requested pixel size and keeps its aspect ratio; the default size is 22dp.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

public class WaypointIcons {
    public static Bitmap createDefaultIcon(Context context) {
        int outputSize = DisplayUtils.dpToPx(context, 22.0);
        return createIcon(context, outputSize);
    }

    public static Bitmap createIcon(Context context, int outputSize) {

        // The drawable is decoded again on every call; nothing is cached.
        Bitmap orig = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_ico);
        double aspect = ((double) orig.getWidth()) / ((double) orig.getHeight());
        int w = orig.getWidth();
        int h = orig.getHeight();

        // A 40x20 drawable with outputSize 22 gives 22x11, and a 20x40 one gives 11x22. Square
        // images take the first branch, and the shorter side is truncated.
        if (orig.getWidth() >= orig.getHeight()) {
            w = outputSize;
            h = (int) (outputSize / aspect);
        } else {
            h = outputSize;
            w = (int) (outputSize * aspect);
        }

        Bitmap scaled = Bitmap.createScaledBitmap(orig, w, h, true);
        return scaled;
    }
}

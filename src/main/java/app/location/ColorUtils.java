package app.location;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import org.json.JSONArray;

import java.util.Locale;

/**
 * Color helpers: brightness adjustment, colors by name (waymark specs) and RGB/CMYK conversion
 * with every channel in 0–255. Alpha blending is DisplayUnits.ColorUtils.withAlpha.
 */
public class ColorUtils {

    /**
     * Adds adjustment to each of red, green and blue, clamped to 0–255; alpha is kept. A positive
     * adjustment brightens, a negative one darkens. For example, 0xFF102030 with 50 gives
     * 0xFF425262.
     */
    public static int adjustBrightness(@ColorInt int color, int adjustment) {
        return Color.argb(Color.alpha(color),
                clamp(Color.red(color) + adjustment),
                clamp(Color.green(color) + adjustment),
                clamp(Color.blue(color) + adjustment));
    }

    /**
     * An opaque color for a name from DisplayUnits.namedColors (case and surrounding spaces
     * ignored, e.g. "red", "blue", "brown", "yellow"). An unknown name gives black.
     */
    public static int colorByName(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        JSONArray rgb = DisplayUnits.namedColors.optJSONArray(key);
        if (rgb != null && rgb.length() == 3) {
            return Color.rgb(rgb.optInt(0), rgb.optInt(1), rgb.optInt(2));
        }
        return Color.BLACK;
    }

    /**
     * [c, m, y, k] for red, green and blue. Pure black gives [0, 0, 0, 255], white [0, 0, 0, 0].
     */
    public static int[] rgbToCmyk(int red, int green, int blue) {
        double r = red / 255.0;
        double g = green / 255.0;
        double b = blue / 255.0;
        double k = 1.0 - Math.max(r, Math.max(g, b));
        if (k >= 1.0) {
            return new int[]{0, 0, 0, 255};
        }
        double c = (1.0 - r - k) / (1.0 - k);
        double m = (1.0 - g - k) / (1.0 - k);
        double y = (1.0 - b - k) / (1.0 - k);
        return new int[]{toChannel(c), toChannel(m), toChannel(y), toChannel(k)};
    }

    /**
     * rgbToCmyk for [r, g, b].
     */
    public static int[] rgbArrayToCmyk(int[] rgb) {
        return rgbToCmyk(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * [r, g, b] for [c, m, y, k].
     */
    public static int[] cmykArrayToRgb(int[] cmyk) {
        double k = 1.0 - cmyk[3] / 255.0;
        return new int[]{
                toChannel((1.0 - cmyk[0] / 255.0) * k),
                toChannel((1.0 - cmyk[1] / 255.0) * k),
                toChannel((1.0 - cmyk[2] / 255.0) * k)};
    }

    /**
     * The opaque color of [r, g, b].
     */
    public static int rgbArrayToColor(int[] rgb) {
        return Color.rgb(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
    }

    /**
     * The opaque color of [c, m, y, k].
     */
    public static int cmykArrayToColor(int[] cmyk) {
        return rgbArrayToColor(cmykArrayToRgb(cmyk));
    }

    private static int toChannel(double fraction) {
        return clamp((int) Math.round(fraction * 255.0));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}

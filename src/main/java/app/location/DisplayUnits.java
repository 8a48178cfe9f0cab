/*
 * Static helpers for screen units, geographic distance, colors and a fixed table of named colors.
 * dpToPx and spToPx convert through the context's display metrics. GeoUtils measures great-circle
 * distance on a sphere sized from the WGS84 ellipsoid, and ColorUtils swaps a color's alpha.
 * widthFromAspect derives a length from a ratio and a height, and namedColors is filled once when
 * the class loads.
 */
package app.location;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayUnits {

    /**
     * Converts density-independent pixels with the display density and truncates toward zero, so
     * 10.7 px becomes 10.
     */
    public static int dpToPx(Context context, double dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (float) dp,
                r.getDisplayMetrics()
        );
    }


   /**
    * Treats the earth as a sphere: distances use one mean radius, not the ellipsoid's two radii.
    */
   public static class GeoUtils {
       public enum Ellipsoid {
           // Equatorial and polar radius in meters
           WGS84(6378137.0D,6356752.314245D);

           /**
            * Radii in meters, set by the constant's constructor; they are public and not final, so
            * a write changes them for every later caller.
            */
           public double equatorialRadius = 0;
           public double polarRadius = 0;

           Ellipsoid(double equatorialRadius, double polarRadius){
               this.equatorialRadius = equatorialRadius;
               this.polarRadius = polarRadius;
           }

           /**
            * Mean radius (2a + b) / 3, truncated to an int: for WGS84, (2 × 6378137 +
            * 6356752.314245) / 3 = 6371008.77, returned as 6371008.
            */
           public int meanRadius(){
               return (int)((this.equatorialRadius * 2 + this.polarRadius)/3);
           }
       }

       /**
        * Inputs are in degrees and converted to radians inside. Example: from (0, 0) to (1, 0) the
        * half latitude delta is 0.0087266 rad, giving 12742016 × 0.0087266 ≈ 111195 m.
        */
       public static double haversineDistance(double lat0, double lon0, double lat1, double lon1) {
           // Haversine formula on a sphere with the WGS84 mean radius, result in meters
           lat0 = (lat0 * Math.PI) / 180;
           lat1 = (lat1 * Math.PI) / 180;
           // The factor of two in 2R is taken here, so the final asin needs no further factor.
           double diameter = Ellipsoid.WGS84.meanRadius() * 2;
           double delta_lat = (lat1 - lat0) / 2;
           double sin_lat_squared = Math.sin(delta_lat) * Math.sin(delta_lat);
           double cos_product = Math.cos(lat0) * Math.cos(lat1);
           // Longitudes are converted and halved in one step without wrapping; 179 and -179 give a
           // 179-degree half delta whose sine squared equals that of 1 degree, so the short
           // distance still results.
           double delta_lon = ((lon1 * Math.PI) / 180 - (lon0 * Math.PI) / 180) / 2;
           return diameter * Math.asin(Math.sqrt(sin_lat_squared + cos_product * Math.sin(delta_lon) * Math.sin(delta_lon)));
       }

       public static double distanceBetween(LatLng a, LatLng b){
           return haversineDistance(a.latitude, a.longitude, b.latitude, b.longitude);
       }
    }




    public static class ColorUtils {

        /**
         * Keeps the red, green and blue of color and replaces its alpha (0 to 255), e.g.
         * withAlpha(0xFFFF0000, 128) gives 0x80FF0000.
         */
        public static int withAlpha(@ColorInt int color, int alpha){
            int result = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            return result;
        }

    }


    /**
     * Returns 2·height / √(1/r² + 1), equal to 2·height·r / √(1 + r²) for positive r. Example: r =
     * 1 and height = 10 give 20 / √2 ≈ 14.14; as r grows the result nears 2·height, and r = 0
     * gives 0.
     */
    public static double widthFromAspect(double aspect_x_by_y, double height){
        double slope_squared = 1.0d / (aspect_x_by_y * aspect_x_by_y);
        return height * 2 / Math.sqrt(slope_squared + 1);
    }



    /**
     * Same truncating conversion as dpToPx, but scaled-pixel units also follow the user's font
     * size setting.
     */
    public static int spToPx(Context context, double sp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                (float) sp,
                r.getDisplayMetrics()
        );
    }


    /**
     * Maps lowercase color names to [red, green, blue] arrays of 0–255 values. The empty object
     * assigned here remains if parsing below fails, and lookups then find no names.
     */
    public static JSONObject namedColors = new JSONObject();
    static {
        try {
            // Each value is a three-element JSONArray, not a packed color int, so callers build
            // the color themselves.
            namedColors = new JSONObject("{\"black\":  [0,0,0],\"maroon\": [128,0,0],\"green\":  [0,128,0],\"olive\":  [128,128,0],\"navy\": [0,0,128],\"purple\": [128,0,128],\"teal\": [0,128,128],\"gray\": [128,128,128],\"silver\": [192,192,192],\"red\":  [255,0,0],\"lime\": [0,255,0],\"yellow\": [255,255,0],\"blue\": [0,0,255],\"fuchsia\":  [255,0,255],\"aqua\": [0,255,255],\"white\":  [255,255,255],\"aliceblue\":  [240,248,255],\"antiquewhite\":  [250,235,215],\"aquamarine\":  [127,255,212],\"azure\":  [240,255,255],\"beige\": [245,245,220],\"blueviolet\": [138,43,226],\"brown\": [165,42,42],\"burlywood\":  [222,184,135],\"cadetblue\":  [95,158,160],\"chartreuse\":  [127,255,0],\"chocolate\":  [210,105,30],\"coral\": [255,127,80],\"cornflowerblue\":  [100,149,237],\"cornsilk\": [255,248,220],\"crimson\": [220,20,60],\"darkblue\": [0,0,139],\"darkcyan\": [0,139,139],\"darkgoldenrod\":  [184,134,11],\"darkgray\":  [169,169,169],\"darkgreen\":  [0,100,0],\"darkkhaki\":  [189,183,107],\"darkmagenta\":  [139,0,139],\"darkolivegreen\":  [85,107,47],\"darkorange\":  [255,140,0],\"darkorchid\":  [153,50,204],\"darkred\":  [139,0,0],\"darksalmon\":  [233,150,122],\"darkseagreen\":  [143,188,143],\"darkslateblue\":  [72,61,139],\"darkslategray\":  [47,79,79],\"darkturquoise\":  [0,206,209],\"darkviolet\": [148,0,211],\"deeppink\": [255,20,147],\"deepskyblue\":  [0,191,255],\"dimgray\":  [105,105,105],\"dodgerblue\":  [30,144,255],\"firebrick\":  [178,34,34],\"floralwhite\":  [255,250,240],\"forestgreen\":  [34,139,34],\"gainsboro\":  [220,220,220],\"ghostwhite\":  [248,248,255],\"gold\": [255,215,0],\"goldenrod\":  [218,165,32],\"greenyellow\":  [173,255,47],\"honeydew\":  [240,255,240],\"hotpink\":  [255,105,180],\"indianred\":  [205,92,92],\"indigo\":  [75,0,130],\"ivory\":  [255,255,240],\"khaki\":  [240,230,140],\"lavender\":  [230,230,250],\"lavenderblush\":  [255,240,245],\"lawngreen\":  [124,252,0],\"lemonchiffon\":  [255,250,205],\"lightblue\":  [173,216,230],\"lightcoral\":  [240,128,128],\"lightcyan\":  [224,255,255],\"lightgoldenrodyellow\":  [250,250,210],\"lightgreen\":  [144,238,144],\"lightgrey\":  [211,211,211],\"lightpink\":  [255,182,193],\"lightsalmon\":  [255,160,122],\"lightseagreen\":  [32,178,170],\"lightskyblue\":  [135,206,250],\"lightslategray\":  [119,136,153],\"lightsteelblue\":  [176,196,222],\"lightyellow\":  [255,255,224],\"limegreen\":  [50,205,50],\"linen\":  [250,240,230],\"mediumaquamarine\":  [102,205,170],\"mediumblue\":  [0,0,205],\"mediumorchid\":  [186,85,211],\"mediumpurple\":  [147,112,208],\"mediumseagreen\":  [60,179,113],\"mediumslateblue\":  [123,104,238],\"mediumspringgreen\":  [0,250,154],\"mediumturquoise\":  [72,209,204],\"mediumvioletred\":  [199,21,133],\"midnightblue\":  [25,25,112],\"mintcream\":  [245,255,250],\"mistyrose\":  [255,228,225],\"moccasin\": [255,228,181],\"navajowhite\":  [255,222,173],\"oldlace\":  [253,245,230],\"olivedrab\":  [107,142,35],\"orange\": [255,165,0],\"orangered\":  [255,69,0],\"orchid\": [218,112,214],\"palegoldenrod\":  [238,232,170],\"palegreen\":  [152,251,152],\"paleturquoise\":  [175,238,238],\"palevioletred\":  [219,112,147],\"papayawhip\":  [255,239,213],\"peachpuff\":  [255,218,185],\"peru\": [205,133,63],\"pink\": [255,192,203],\"plum\": [221,160,221],\"powderblue\":  [176,224,230],\"rosybrown\":  [188,143,143],\"royalblue\":  [65,105,225],\"saddlebrown\":  [139,69,19],\"salmon\": [250,128,114],\"sandybrown\":  [244,164,96],\"seagreen\": [46,139,87],\"seashell\": [255,245,238],\"sienna\": [160,82,45],\"skyblue\":  [135,206,235],\"slateblue\":  [106,90,205],\"slategray\":  [112,128,144],\"snow\": [255,250,250],\"springgreen\":  [0,255,127],\"steelblue\":  [70,130,180],\"tan\":  [210,180,140],\"thistle\":  [216,191,216],\"tomato\": [255,99,71],\"turquoise\":  [64,224,208],\"violet\": [238,130,238],\"wheat\":  [245,222,179],\"whitesmoke\":  [245,245,245],\"yellowgreen\":  [154,205,50]}");
        }catch (JSONException ex){
            // A parse failure is only printed, so class loading still succeeds.
            ex.printStackTrace();
        }

    }

}

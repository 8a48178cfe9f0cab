package eu.branevex.peakfinder.session;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import app.model.GeoBounds;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class DisplayUtils {
    /**
     * Converts DP to PX
     *
     * @param ctx context
     * @param dp  density pixels
     * @return pixels
     */
    public static int dpToPx(Context ctx, double dp) {
        Resources r = ctx.getResources();
        // The cast truncates toward zero, e.g. 1.5 dp at density 1.5 is 2.25, giving 2 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Format RAM usage
     *
     * @param bytes max allocated memory in bytes
     * @return String ready to be displayed with unit e.g. 12.0MB
     */
    public static String formatBytes(int bytes) {
        // Each unit starts at 900 of the smaller one. Values are rounded to whole units before
        // ".0" is appended: 950 gives "1.0kB" and 1,500,000 gives "1.0MB". An int tops out near
        // 2.1 GB, shown as "2.0GB".
        if (bytes > 1024 * 1024 * 900)
            return ((double) Math.round(bytes / (1024.0 * 1024 * 1024))) + "GB";
        if (bytes > 1024 * 900)
            return ((double) Math.round(bytes / (1024.0 * 1024))) + "MB";
        if (bytes > 900)
            return ((double) Math.round(bytes / (1024.0))) + "kB";
        return ((double) Math.round(bytes / (1.0))) + "B";
    }

    /**
     * Get string based compass direction
     * @param degrees bearing
     * @param c context
     * @return string representation of compass direction abbreviation e.g. N
     */
    public static String compassDirection(double degrees, Context c) {
        String[] dirs = new String[]{
                c.getString(R.string.cd_N), c.getString(R.string.cd_NNE), c.getString(R.string.cd_NE), c.getString(R.string.cd_ENE),
                c.getString(R.string.cd_E), c.getString(R.string.cd_ESE), c.getString(R.string.cd_SE), c.getString(R.string.cd_SSE),
                c.getString(R.string.cd_S), c.getString(R.string.cd_SSW), c.getString(R.string.cd_SW), c.getString(R.string.cd_WSW),
                c.getString(R.string.cd_W), c.getString(R.string.cd_WNW), c.getString(R.string.cd_NW), c.getString(R.string.cd_NNW),
        };

        // Anything above 348.75 or below 11.25, including negatives and values of 360 or more,
        // maps to north. Every other sector is 22.5 degrees wide, open at the lower edge and
        // closed at the upper: 33.75 is NNE, 33.76 is NE.
        if (degrees > 348.75 || degrees < 11.25) return dirs[0];

        for (int i = 1; i < 16; i++) {
            if (degrees > i * 22.5 - 11.25 && degrees <= i * 22.5 + 11.25) {
                return (dirs[i]);
            }
        }
        return "";
    }


    public static String bearingDirection(double lat1, double lng1, double lat2, double lng2, Context c){
        return compassDirection(GeoUtils.bearing(lat1, lng1, lat2, lng2), c);
    }

    /**
     * Get pixels per meter along the diagonal of the map view
     * e = sqrt((width px / <u>west east width</u>)^2 + (height px / <u>north south height</u>)^2)
     *
     * @param map map
     * @param v   view
     * @return e
     */
    public static double viewDiagonalMeters(GoogleMap map, View v) {
        // Returns 0 if either argument is null. Width is measured across the center latitude and
        // height along the center longitude, both in meters via distance().
        if (map != null && v != null) {
            GeoBounds bounds = new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds);
            double pxMetersW = v.getWidth() / GeoUtils.distance(bounds.center().latitude, bounds.getMinLng(), bounds.center().latitude, bounds.getMaxLng());
            double pxMetersH = v.getHeight() / GeoUtils.distance(bounds.getMinLat(), bounds.center().longitude, bounds.getMaxLat(), bounds.center().longitude);

            return Math.sqrt(pxMetersW * pxMetersW + pxMetersH * pxMetersH);
        }
        return 0;
    }

    /**
     * Check whether specific service is running
     * @param context Application context
     * @param serviceClass Service class
     * @return True if the service is running, otherwise false
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Matches by fully qualified class name. From Android 8.0, getRunningServices only reports
        // the caller's own services.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the last part of a string, delimitered by the last dot
     */
    public static String stripLastPart(String s){
        // Drops characters from the end up to and including the last dot: "a.b.c" gives "a.b" and
        // "abc." gives "abc". A string without a dot is returned unchanged.
        if(s.contains(".")){
            String sub;
            do {
                if(s.length() > 0){
                    sub = String.valueOf(s.charAt(s.length() - 1));
                    s = s.substring(0, s.length() - 1);
                }else {
                    break;
                }
            } while(!Objects.equals(sub, "."));
        }
        return s;
    }

    /**
     * Splits at the last dot and drops the dot: "a.b.c" gives ["a.b", "c"], "abc." gives ["abc",
     * ""], ".x" gives ["", "x"]. Without a dot the result is [s, ""].
     */
    public static String[] splitAtLastDot(String s){
        String a = s;
        String b = "";
        String sub;

        if(s.contains(".")){
            int i = s.length() - 1;
            while(i >= 0) {
                sub = String.valueOf(s.charAt(i));
                if(Objects.equals(sub, ".")){
                    a = s.substring(0, i);
                    if(i != (s.length()) - 1){
                        b = s.substring(i + 1);
                    }
                    break;
                }
                i -= 1;
            }
        }

        return new String[]{a, b};
    }

    /**
     * Helper class for drawing arc paths
     */
    public static class ArcPath extends Path {

        private PointF lastPoint = null;
        private RectF arcBounds = new RectF();

        /**
         * Draws an arc of the given radius from the last tracked point to (endX, endY). It does
         * nothing before the first moveTo, lineTo or setLastPoint. It also does nothing when the
         * radius is shorter than half the distance between the points. The sweep is the smaller
         * angle between start and end, so at most 180 degrees; counterClock picks both the center
         * side and the sweep sign.
         */
        public void arcToPoint(float endX, float endY, float radius, boolean counterClock) {
            if (lastPoint == null) return;

            double alpha = radius;
            double x = lastPoint.x;
            double y = lastPoint.y;
            double xO = endX;
            double yK = endY;

            // Center of the circle with the given radius through both points
            Geometry.Point2 circleTarget = Geometry.circleIntersection(x, y, xO, yK, alpha, counterClock);

            if(circleTarget == null) return;

            arcBounds.set(
                    (float) circleTarget.x - (float) alpha,
                    (float) circleTarget.y - (float) alpha,
                    (float) circleTarget.x + (float) alpha,
                    (float) circleTarget.y + (float) alpha
            );

            // Angles in degrees from the circle center to the start and end points
            double circleAngle = Math.toDegrees(Math.atan2(
                            lastPoint.y - circleTarget.y,
                            lastPoint.x - circleTarget.x
                    )
            );
            double targetAngle = Math.toDegrees(Math.atan2(
                            yK - circleTarget.y,
                            xO - circleTarget.x
                    )
            );

            // Smallest difference between the two angles in degrees
            double angle = Math.abs(Geometry.angleDifference(circleAngle, targetAngle));

            // Start angle and sweep are in degrees, and a positive sweep runs clockwise on screen.
            super.arcTo(arcBounds, (float) circleAngle, (!counterClock ? (float) angle : -(float) angle));

            this.setLastPoint(endX, endY);
        }

        @Override
        public void lineTo(float x, float y) {
            super.lineTo(x, y);
            this.setLastPoint(x, y);
        }

        @Override
        public void moveTo(float x, float y) {
            super.moveTo(x, y);
            this.setLastPoint(x, y);
        }

        /**
         * This does not call super, so the Path itself is unchanged; it only records the start
         * point for the next arcToPoint. moveTo, lineTo and arcToPoint all route through here.
         */
        @Override
        public void setLastPoint(float x, float y) {
            if(lastPoint == null) lastPoint = new PointF();
            this.lastPoint.x = x;
            this.lastPoint.y = y;
        }
    }

    public static class DurationFormatter {
        /**
         * Mutates the passed Calendar when ignoreTime is set. Noon local time keeps the
         * epoch-based day count on the same calendar date for zones within ±12 hours.
         */
        public static int toDayNumber(Calendar c, boolean ignoreTime){
            if(ignoreTime) {
                c.set(Calendar.HOUR_OF_DAY, 12);    // set time to noon
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            }

            return (int)(c.getTimeInMillis() / (1000.0 * 60 * 60 * 24));
        }

        /**
         * Shows only the two largest levels from the first nonzero one: 125 gives "2m 5s", 3725
         * gives "1h 2m " and 90000 gives "1d 1h ". The hour and day forms end with a space, and
         * fractional seconds are truncated.
         */
        public static String formatDuration(double seconds){
            String timeString = "";
            int totalDays = (int) Math.floor(seconds / (24 * 60 * 60));
            int totalHours = (int) Math.floor((seconds - (totalDays * 24.0 * 60 * 60)) / (60 * 60));
            int totalMinutes = (int) Math.floor((seconds - (totalDays * 24.0 * 60 * 60) - (totalHours * 60.0 * 60)) / (60));
            int totalSeconds = (int) (seconds - (totalDays * 24.0 * 60 * 60) - (totalHours * 60.0 * 60) - (totalMinutes * 60.0));

            if(totalDays == 0) {
                if(totalHours == 0) {
                    if(totalMinutes == 0) {
                        timeString += totalSeconds + "s";
                    } else {
                        timeString += totalMinutes + "m " + totalSeconds + "s";
                    }
                } else {
                    timeString += totalHours + "h " + totalMinutes + "m ";
                }

            } else {
                timeString += totalDays + "d " + totalHours + "h ";
            }

            return timeString;
        }

        /**
         * Format session date range in human readable format. if both dates are on the same day,
         * return single date
         */
        public static String formatRange(Calendar start, Calendar end, SimpleDateFormat daySdf, SimpleDateFormat yearSdf) {
            String ts = "";

            // Any null argument returns an empty string, as do dates that differ in both year and
            // month.
            if (start != null && end != null && daySdf != null && yearSdf != null) {
                // Both Calendars are moved to noon in place, so the caller's start and end lose
                // their time of day.
                int startDayNr = toDayNumber(start, true);    // set time to noon
                int endDayNr = toDayNumber(end, true);

                int duration = Math.abs(endDayNr - startDayNr);
                if (duration == 0) {
                    ts = daySdf.format(start.getTime());
                } else if(start.get(Calendar.YEAR) == end.get(Calendar.YEAR)){
                    ts = yearSdf.format(start.getTime()) + " - " + daySdf.format(end.getTime());
                } else if(start.get(Calendar.MONTH) == end.get(Calendar.MONTH)){
                    // e.g. 1 - 20 September 2016
                    ts = start.get(Calendar.DAY_OF_MONTH) + " - " + daySdf.format(end.getTime());
                }
            }
            return ts;
        }
    }

    /**
     * Helpers for geospatial conversions and calculations
     */
    public static class GeoUtils {

        public enum Ellipsoid {
            WGS84(6378137.0, 6356752.314245);

            public double semiMajorAxis = 0;
            public double semiMinorAxis = 0;

            Ellipsoid(double semiMajorAxis, double semiMinorAxis) {
                this.semiMajorAxis = semiMajorAxis;
                this.semiMinorAxis = semiMinorAxis;
            }

            /**
             * (2* a + b)/3
             */
            public int meanRadius() {
                // The result is truncated to whole meters: (2 × 6378137 + 6356752.314245) / 3 =
                // 6371008.77, returned as 6371008. distance and destination use this value.
                return (int)((semiMajorAxis * 2 + semiMinorAxis) / 3);
            }

            public double eccentricity() {
                return Math.sqrt(eccentricitySquared());
            }

            public double eccentricitySquared() {
                // About 0.00669438 for WGS84.
                return 1 - Math.pow(semiMinorAxis, 2) / Math.pow(semiMajorAxis, 2);    // e^2
            }

            public double reducedLatitude(double latitudeDegr) {
                // Scales tan(latitude) by (1 − e²). ±90 degrees still map to ±90, since atan of a
                // huge tangent approaches 90.
                return Math.toDegrees(Math.atan((1 - eccentricitySquared()) * Math.tan(Math.toRadians(latitudeDegr))));
            }

            /**
             * Returns the angle in degrees between the line A→B and the plane perpendicular to A's
             * position vector, i.e. how far B lies above or below A's horizon. abs() makes above
             * and below both positive, so the result is 0..90. Identical points give 0/0 and
             * return NaN.
             */
            public double angularSeparation(double latA, double longA, double altitudeA, double latB, double longB, double altitudeB) {
                double[] pointA = toCartesian(latA, longA, altitudeA);
                double[] pointB = toCartesian(latB, longB, altitudeB);

                double d = -(pointA[0] * pointA[0] + pointA[1] * pointA[1] + pointA[2] * pointA[2]);
                double[] U = new double[] {pointA[0], pointA[1], pointA[2], d};
                double[] V = new double[] {pointB[0] - pointA[0], pointB[1] - pointA[1], pointB[2] - pointA[2]};

                double sin = 0;
                sin += U[0] * V[0] + U[1] * V[1] + U[2] * V[2];
                sin /= Math.sqrt((U[0] * U[0] + U[1] * U[1] + U[2] * U[2])) *
                        Math.sqrt((V[0] * V[0] + V[1] * V[1] + V[2] * V[2]));

                return Math.toDegrees(Math.asin(Math.abs(sin)));
            }

            public double radiusAtLatitude(double latitudeDegr){
                double tempLatitude = latitudeDegr;
                // b / sqrt(1 − (e·cos φ)²) gives a = 6378137 at the equator and b = 6356752.31 at
                // the poles.
                return semiMinorAxis / Math.sqrt(1 - Math.pow(eccentricity() * Math.cos(Math.toRadians(tempLatitude)), 2));
            }

            /**
             * convert spherical broad latitude / longitude coordinates to x,y,z coordinate using
             * the ellipsoid model
             *
             * [lat, long] + Altitude(m)   ->  [x, y, z]
             */
            public double[] toCartesian(double latDegr, double longDegr, double alt){
                // Output is in meters, with z along the polar axis and x toward longitude 0. With
                // alt 0, d equals r and z = r·sin(reduced latitude).
                double latitude = latDegr;
                double longitude = longDegr;
                double alitude = alt;

                double reducedLatitude = reducedLatitude(latitude);
                double r = radiusAtLatitude(reducedLatitude);

                double rLat = 180 - (latitude - reducedLatitude);

                double d = Math.sqrt(alitude * alitude + r * r - 2 * alitude * r * Math.cos(Math.toRadians(rLat)));

                double rLong = 90 - (reducedLatitude + Math.toDegrees(Math.asin((alitude / d) * Math.sin(Math.toRadians(rLat)))));

                double x = Math.sin(Math.toRadians(rLong)) * d * Math.cos(Math.toRadians(longitude));
                double y = Math.sin(Math.toRadians(rLong)) * d * Math.sin(Math.toRadians(longitude));
                double z = d * Math.cos(Math.toRadians(rLong));

                return new double[] {x, y, z};
            }



        }

        /**
         * Calculate bearing between two coordinates
         *
         * @param latA latitude of point A
         * @param lngA longitude of point A
         * @param latB latitude of point B
         * @param lngB longitude of point B
         * @return compass bearing in degrees
         */
        public static double bearing(double latA, double lngA, double latB, double lngB) {
            double x = Math.toRadians(latA);
            double y = Math.toRadians(lngA);
            double u = Math.toRadians(latB);
            double v = Math.toRadians(lngB)
                    ;
            // atan2 yields −180..180; adding 360 and taking % 360 maps this to 0..360, e.g. −90
            // becomes 270. Identical points give atan2(0, 0) = 0, i.e. north.
            return ((Math.toDegrees(Math.atan2(
                    Math.sin(v - y) * Math.cos(u),
                    Math.cos(x) * Math.sin(u) - Math.sin(x) * Math.cos(u) * Math.cos(v - y)
            ))) + 360) % 360;
        }

        /**
         * Calculate bearing between two points
         *
         * @param pA Point A
         * @param pB Point B
         * @return Compass bearing in degrees
         */
        public static double bearing(LatLng pA, LatLng pB) {
            return bearing(pA.latitude, pA.longitude, pB.latitude, pB.longitude);
        }

        /**
         * Calculate bearing between two points
         *
         * @param pA Point A
         * @param pB Point B
         * @return Compass bearing in degrees
         */
        public static double bearing(GeoPoint pA, GeoPoint pB) {
            return bearing(pA.lat, pA.lng, pB.lat, pB.lng);
        }

        /**
         * Calculate great circle distance between two coordinates
         * Haversine formula
         *
         * @param latA A Latitude
         * @param lngA A Longitude
         * @param latB B Latitude
         * @param lngB B Longitude
         * @return Distance in m
         */
        public static double distance(double latA, double lngA, double latB, double lngB) {
            // Haversine on a sphere of radius 6371008 m. One degree of longitude along the equator
            // comes to about 111,195 m.
            double R = Ellipsoid.WGS84.meanRadius();
            double A = latA * Math.PI / 180f;
            double B = latB * Math.PI / 180f;
            double O1 = B - A;
            double O2 = (lngB * Math.PI / 180f) - (lngA * Math.PI / 180f);
            double a = Math.sin(O1 / 2f) * Math.sin(O1 / 2f) + Math.cos(A) * Math.cos(B) * Math.sin(O2 / 2f) * Math.sin(O2 / 2f);
            return R * 2f * Math.asin(Math.sqrt(a));
        }

        /**
         * Calculate great circle distance between two locations
         * Haversine formula
         *
         * @param locA A Location
         * @param locB B Location
         * @return Distance in m
         */
        public static double distance(Location locA, Location locB) {
            return distance(locA.getLatitude(), locA.getLongitude(), locB.getLatitude(), locB.getLongitude());
        }

        /**
         * Calculate great circle distance between two map coordinates
         * Haversine formula
         *
         * @param pA A Point
         * @param pB B Point
         * @return Distance in meters
         */
        public static double distance(LatLng pA, LatLng pB) {
            return distance(pA.latitude, pA.longitude, pB.latitude, pB.longitude);
        }

        /**
         * Calculate great circle distance between two geo coordinates
         * Haversine formula
         *
         * @param pA Point A
         * @param pB Point B
         * @return Distance in meters
         */
        public static double distance(GeoPoint pA, GeoPoint pB) {
            return distance(pA.lat, pA.lng, pB.lat, pB.lng);
        }

        /**
         * Get magnetic declination
         *
         * @param latitude Latitude
         * @param longitude Longitude
         * @param altitude Altitude
         * @return Magnetic declination
         */
        public static double magneticDeclination(double latitude, double longitude, double altitude) {
            // Evaluated at the current time, so the same place can give slightly different values
            // on different days. Inputs are narrowed to float, and altitude is in meters. The
            // result is in degrees, positive east of true north.
            GeomagneticField geomagneticField = new GeomagneticField((float)latitude, (float)longitude, (float)altitude, System.currentTimeMillis());
            return geomagneticField.getDeclination();
        }

        /**
         * Get magnetic declination of provided location
         *
         * @param l Location
         * @return Magnetic declination
         */
        public static double magneticDeclination(Location l) {
            return magneticDeclination(l.getLatitude(), l.getLongitude(), l.getAltitude());
        }

        /**
         * Calculate destination given starting coordinate, bearing and distance
         */
        public static LatLng destination(double lat1, double lng1, double bearing, double distance) {
            // The parameters are reassigned to radians in place. Distance is in meters, and
            // bearing is in degrees clockwise from north. The resulting longitude is not wrapped
            // in this method.
            lat1 = Math.toRadians(lat1);
            lng1 = Math.toRadians(lng1);
            bearing = Math.toRadians(bearing);
            double radius = Ellipsoid.WGS84.meanRadius();
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance / radius)
                    + Math.cos(lat1) * Math.sin(distance / radius) * Math.cos(bearing)
            );

            double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(distance / radius) * Math.cos(lat1),
                    Math.cos(distance / radius) - Math.sin(lat1) * Math.sin(lat2));

            lat2 = Math.toDegrees(lat2);
            lng2 = Math.toDegrees(lng2);
            return new LatLng(lat2, lng2);
        }

        public static LatLng destination(LatLng p, double bearing, double distance) {
            return destination(p.latitude, p.longitude, bearing, distance);
        }
    }

    public static class Geometry {

        public static class Point2 {
            public double x = 0;
            public double y = 0;

            public Point2() {}

            public Point2(double x, double y) {
                this.x = x;
                this.y = y;
            }
        }

        public static class Edge {
            public Point2 start = new Point2(0,0);
            public Point2 end = new Point2(0,0);

            public Edge() {}

            public Edge(Point2 start, Point2 end) {
                this.start = start;
                this.end = end;
            }
        }

        /**
         * Check if a given edge segment intersects another
         * @param segA Edge A
         * @param segB Edge B
         * @return True if edge segment intersect, otherwise false
         */
        public static boolean segmentsIntersect(Edge segA, Edge segB) {
            return intersectsPoints(segA.start, segA.end, segB.start, segB.end);
        }

        /**
         * Check if two given segments intersect
         *
         * @param q1 Point q1
         * @param q2 Point q2
         * @param r1 Point r1
         * @param r2 Point r2
         * @return True if the two segments intersect, otherwise false
         */
        public static boolean intersectsPoints(Point2 q1, Point2 q2, Point2 r1, Point2 r2) {
            // Find the four orientations needed for general and special cases
            int o1 = orientation(q1, q2, r1);
            // Segments that merely touch at an endpoint, or overlap along one line, count as
            // intersecting through the special cases below.
            int o2 = orientation(q1, q2, r2);
            int o3 = orientation(r1, r2, q1);
            int o4 = orientation(r1, r2, q2);

            // General case where edges intersect
            if (o1 != o2 && o3 != o4)
                return true;

            // Special cases
            // Edge q1, q2 and point r1 are co-linear and r1 lies on segment q1, q2
            if (o1 == 0 && onSegment(q1, r1, q2))
                return true;

            // q1, q2 and r2 co-linear and r2 lies on segment q1,q2
            if (o2 == 0 && onSegment(q1, r2, q2))
                return true;

            // r1, r2 and q1 co-linear and q1 lies on segment r1,r2
            if (o3 == 0 && onSegment(r1, q1, r2))
                return true;

            // r1, r2 and q2 co-linear and q2 lies on segment r1,r2
            if (o4 == 0 && onSegment(r1, q2, r2))
                return true;

            return false;
        }

        //To find orientation of ordered triplet (q1, q2, r1).
        // The function returns following values
        // 0 --> q1, q2 and r1 are co-linear
        // 1 --> Clockwise
        // 2 --> Counterclockwise
        public static int orientation(Point2 q1, Point2 q2, Point2 r1){
            // Cross product of q1→q2 and q2→r1. Only an exact zero counts as colinear, so points a
            // rounding error off the line count as turning.
            double val = (q2.y - q1.y) * (r1.x - q2.x) -
                    (q2.x - q1.x) * (r1.y - q2.y);

            if (val == 0) return 0;  // colinear

            return (val > 0)? 1: 2; // clock or counterclock wise
        }

        //Given three colinear points q1, q2, r1, the function checks if
        //q2 lies on line segment 'q1r1'
        public static boolean onSegment(Point2 q1, Point2 q2, Point2 r1){
            // This is only a bounding-box test; it is meaningful only for points already known to
            // be colinear.
            if (q2.x <= Math.max(q1.x, r1.x) && q2.x >= Math.min(q1.x, r1.x) &&
                    q2.y <= Math.max(q1.y, r1.y) && q2.y >= Math.min(q1.y, r1.y))
                return true;

            return false;
        }

        /**
         * Find the minimum difference between two angles
         *
         * @param a Angle in degrees
         * @param b Angle in degrees
         * @return Minimal difference
         */
        public static double angleDifference(double a, double b){
            // Java's % keeps the sign of the dividend, so d starts in (−360, 360) and the result
            // lies in [−180, 180). For example, a = 350, b = 10 gives −340 → 20, and a = 10, b =
            // 350 gives 340 → −20.
            double d = (b - a) % 360;
            if(d < -180){
                d += 360;
            }
            return d >= 180 ?  d - 360 : d;
        }

        /**
         * Get point of intersection for two circles, each given one point
         *
         * @param x1 Point 1 x
         * @param y1 Point 1 y
         * @param x2 Point 2 x
         * @param y2 Point 2 y
         * @param radius Radius of circles
         * @param invert Calculate intersect for either side
         * @return Point of intersection or null if none exists
         */
        public static Point2 circleIntersection(double x1, double y1, double x2, double y2, double radius, boolean invert) {
            // Despite the name, this returns the center of a circle of the given radius that
            // passes through both points. 4r² is compared with the squared chord length: a chord
            // longer than the diameter gives null, and a chord exactly as long as the diameter
            // gives the midpoint.
            double r = radius;
            double a = x2 - x1;
            double r2 = Math.pow(a, 2) + Math.pow((y2 - y1), 2);
            double radicand = 4.0 * r * r;

            double xMid = (x1 + x2) / 2;
            double yMid = (y1 + y2) / 2;

            if(radicand < r2) { return null; }
            if(radicand == r2) { return new Point2(xMid, yMid); }

            // distanceB is the offset from the chord midpoint to the center, sqrt(r² −
            // (chord/2)²). (ax, ay) is the unit normal to the chord, and invert picks the opposite
            // side. Two identical points with a positive radius divide by zero and yield NaN
            // coordinates.
            double distance = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
            double distanceB = Math.sqrt(r*r - Math.pow((distance/2.0),2));
            double ax = (y1 - y2)/distance;
            double ay = (x2 - x1)/distance;

            if(!invert){
                return new Point2(xMid + distanceB*ax, yMid + distanceB*ay);
            }

            return new Point2(xMid - distanceB*ax, yMid - distanceB*ay);
        }

        /**
         * Every edge in the list that crosses or touches is counted, including one sharing an
         * endpoint with edge, or edge itself.
         */
        public static int countIntersections(Edge edge, ArrayList<Edge> edgeList) {
            int c = 0;
            for(Edge e : edgeList) {
                if(segmentsIntersect(edge, e)) { c++; }
            }

            return c;
        }

        public static double[] slopeIntercept(double x1, double y1, double x2, double y2) {
            // A vertical segment (x1 == x2) divides by zero and yields an infinite or NaN slope,
            // not an exception.
            double m = (y2 - y1) / (x2 - x1);
            double c = y1 - m * x1;

            return new double[] {m, c};
        }
    }

    /**
     * Tile calculations
     */
    public static class TileMath {
        public static int TILE_SIZE = 256;    // tile edge length in px

        /**
         * Retrieve slippy map tile coordinates
         */
        public static int[] tileXY(double latDeg, double lngDeg, int zoom) {
            double[] worldCoordinate = toWorldPixels(latDeg, lngDeg);
            // 1 << zoom overflows int from zoom 31 on, so zoom must be 0..30. For example, lat 0,
            // lng 0 at zoom 1 gives world (128, 128), scaled to 256 px, which is tile (1, 1).
            double scale = (1 << zoom);

            int tileX = (int) Math.floor((worldCoordinate[0] * scale) / TILE_SIZE);
            int tileY = (int) Math.floor((worldCoordinate[1] * scale) / TILE_SIZE);

            return new int[] {tileX, tileY};
        }

        /**
         * Convert lat / lng coordinates to world map coordinates
         */
        public static double[] toWorldPixels(double latDeg, double longDeg) {
            double siny, x, y;

            // Out-of-range inputs are clamped, not wrapped, so longitude 190 is placed at 180, not
            // −170.
            if(latDeg > 90) {
                latDeg = 90;
            }
            if(latDeg < -90) {
                latDeg = -90;
            }
            if(longDeg > 180) {
                longDeg = 180;
            }
            if(longDeg < -180) {
                longDeg = -180;
            }

            // Clamping sin(lat) to ±0.9999 keeps the log finite and caps latitude at about ±89.19
            // degrees. World coordinates span 0..256 on each axis, with (0, 0) at the north-west
            // corner; lat 0, lng 0 maps to (128, 128).
            siny = Math.min(Math.max(Math.sin(latDeg * Math.PI / 180), -0.9999), 0.9999);

            x = TILE_SIZE * (0.5 + longDeg / 360);
            y = TILE_SIZE * (0.5 - Math.log((1 + siny) / (1 - siny)) / (Math.PI * 4));

            return new double[] {x, y};
        }

    }
}

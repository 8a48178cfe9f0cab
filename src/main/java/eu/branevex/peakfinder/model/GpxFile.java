/*
 * Reads a GPX document from an input stream on a background thread and builds one track made of
 * segments of points. doInBackground hands the first stream to parseStream, which descends through
 * readGpx, readTrackSegment and readTrackPoint, with readElement, readTime and readExtensions
 * reading leaf values and skip jumping over unwanted subtrees. Parsed data goes into the task's
 * public result object, and onPostExecute then passes that object, or the error message, to the
 * callback. An exception that escapes the readers ends the whole parse as an error rather than
 * dropping a single point.
 */
package eu.branevex.peakfinder.model;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GpxFile {

    public static class GpxParseTask extends AsyncTask<InputStream, Integer, Boolean> {

        /**
         * Values read from a point's TrackPointExtension block; any field not found stays 0.
         */
        public static class TrackPointExtension {
            public int temperature = 0;
            public int heartRate = 0;
            public int cadence = 0;
        }

        /**
         * Both methods are called from onPostExecute, so they run on the main thread after parsing
         * ends.
         */
        public interface ParseCallback {
            public void onParsed(GpxFile gpx);
            public void onError(String message);
        }


        /**
         * result.track stays null whenever parsing throws, because it is assigned only after
         * readGpx returns.
         */
        public GpxFile result = new GpxFile();
        private ParseCallback callback;
        private String errorMessage = "";

        private void parseStream(InputStream in) throws XmlPullParserException, IOException {

            try {
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing is off, so prefixed tags arrive with their prefix in the
                // name, such as gpxtpx:hr, which readExtensions relies on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Moves to the root start tag so that readGpx can require it to be gpx.
                parser.nextTag();
                result.track = readGpx(parser);
            } finally {
                // Closes the stream even when parsing throws.
                in.close();
            }

        }

        /**
         * A null namespace makes every require call match the tag name in any namespace.
         */
        private final String namespace = null;

        /**
         * Leaves the parser on the ele end tag; an empty element yields an empty string, which
         * then fails Double.parseDouble in readTrackPoint.
         */
        private String readElement(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "ele");
            String number = readText(parser);
            parser.require(XmlPullParser.END_TAG, namespace, "ele");
            return number;
        }

        /**
         * Walks the children of an extensions element up to its end tag, reading only a child
         * whose name contains TrackPointExtension and skipping every other child.
         */
        private TrackPointExtension readExtensions(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "extensions");
            TrackPointExtension extension = new TrackPointExtension();
            while (parser.next() != XmlPullParser.END_TAG
                    && !Objects.equals(parser.getName(), "extensions")) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for pt extensions...
                if (name.contains("TrackPointExtension")) {

                    // The prefix before the first colon is reused for the child names; for
                    // example, gpxtpx:TrackPointExtension gives gpxtpx, so gpxtpx:atemp sets
                    // temperature and gpxtpx:hr sets heart rate.
                    String ns = name.split(":")[0];
                    try {
                        parser.require(XmlPullParser.START_TAG, namespace, ns + ":TrackPointExtension");
                        while (parser.next() != XmlPullParser.END_TAG
                                && !Objects.equals(parser.getName(), ns + ":TrackPointExtension")) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String tag = parser.getName();
                            if (Objects.equals(tag, ns + ":atemp")) {
                                extension.temperature = Integer.parseInt(readText(parser));
                            } else if (Objects.equals(tag, ns + ":hr")) {
                                extension.heartRate = Integer.parseInt(readText(parser));
                            } else {
                                skip(parser);
                            }
                        }
                    } catch (Exception e) {
                        // Errors inside this block are printed and not rethrown, so a bad value
                        // here does not end the parse.
                        e.printStackTrace();
                    }
                } else {
                    skip(parser);
                }
            }
            return extension;
        }

        /**
         * Walks the document from the root; metadata and other top-level elements are not skipped,
         * and their children simply pass through this loop unmatched.
         */
        private GpxTrack readGpx(XmlPullParser parser) throws XmlPullParserException, IOException {
            GpxTrack track = new GpxTrack();
            parser.require(XmlPullParser.START_TAG, namespace, "gpx");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String hint2 = parser.getName();
                switch (hint2) {
                    case "metadata":
                        break;

                    case "trk":
                        // This loop runs to the end of the document, so every later trkseg, even
                        // one under a later trk, joins the same track, and any name tag this loop
                        // meets replaces track.name, so the last one wins.
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String hint3 = parser.getName();
                            if (hint3.equals("name")) track.name = readText(parser);
                            else if (hint3.equals("trkseg")) {
                                track.add(readTrackSegment(parser));
                            }

                        }
                }
            }

            return track;
        }

        /**
         * Returns the text right after the current start tag and moves on to the following tag;
         * for an empty element it returns an empty string and the parser rests on that element's
         * end tag.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        private String readTime(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "time");
            String number = readText(parser);
            parser.require(XmlPullParser.END_TAG, namespace, "time");
            return number;
        }

        private GpxTrack.TrackSegment.TrackPoint readTrackPoint(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "trkpt");
            // The lat and lon attributes are required: a missing one passes null to
            // Double.parseDouble, which throws and fails the whole parse.
            double latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
            double longitude = Double.parseDouble(parser.getAttributeValue(null, "lon"));
            // Elevation stays 0 and time stays empty when the point has no ele or time child.
            double elevation = 0;
            String time = "";
            TrackPointExtension extension = new TrackPointExtension();

            while (parser.next() != XmlPullParser.END_TAG
                    && !Objects.equals(parser.getName(), "trkpt")) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String hint = parser.getName();

                if (hint.equals("ele")) {
                    elevation = Double.parseDouble(readElement(parser));
                }

                else if (hint.equals("time")) {
                    time = readTime(parser);
                } else if (hint.equals("extensions")) {
                    // parse the extensions
                   extension = readExtensions(parser);
                } else {
                    skip(parser);
                }
            }

            GpxTrack.TrackSegment.TrackPoint point = new GpxTrack.TrackSegment.TrackPoint(
                    latitude, longitude, elevation, 1, time);
            return point;
        }

        /**
         * Collects each trkpt child in document order and skips any other child, such as segment
         * extensions.
         */
        private GpxTrack.TrackSegment readTrackSegment(XmlPullParser parser) throws IOException, XmlPullParserException {
            GpxTrack.TrackSegment segment = new GpxTrack.TrackSegment();
            parser.require(XmlPullParser.START_TAG, namespace, "trkseg");
            while (parser.next() != XmlPullParser.END_TAG
                    && !Objects.equals(parser.getName(), "trkseg")) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String hint = parser.getName();

                // Starts by looking for the entry tag
                if (hint.equals("trkpt")) {
                    segment.add(readTrackPoint(parser));
                } else {
                    skip(parser);
                }

            }

            return segment;

        }

        /**
         * Consumes the subtree of the current start tag by counting depth and stops on its
         * matching end tag; for example, with <a><b/></a> the depth goes 1, 2, 1, 0. Calling it
         * when the parser is not on a start tag throws IllegalStateException.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * onPostExecute uses the callback without a null check, so it must be non-null.
         */
        public GpxParseTask(ParseCallback callback) {
            super();
            this.callback = callback;
        }



        @Override
        protected Boolean doInBackground(InputStream... params) {
            Boolean result = false;
            if (params.length == 0) {
                this.errorMessage = "No file provided for parser";
            }
            else {
                try {
                    InputStream in = params[0];
                    parseStream(in);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.errorMessage = e.getMessage();
                    result = false;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                this.callback.onParsed(this.result);
            }
            else {
                this.callback.onError(this.errorMessage);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Assigned by the parse task from readGpx and null until then.
     */
    public GpxTrack track = null;

    /**
     * A track is the list of its segments, and a segment is the list of its points, both kept in
     * document order.
     */
    public static class GpxTrack extends ArrayList<GpxTrack.TrackSegment> {
        public String name = "";

        public static class TrackSegment extends ArrayList<TrackSegment.TrackPoint> {
            public static class TrackPoint {
                /**
                 * Parses times that end in a numeric zone offset, such as +0200.
                 */
                public static SimpleDateFormat utcOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                public static  SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                // The literal Z marks UTC times.
                static { utcFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
                public double latitude = 0.0, longitude = 0.0, elevation = 0.0;

                public int fixType = 0;
                public Calendar time = Calendar.getInstance();

                public TrackPoint() {
                    super();
                }

                /**
                 * The format is chosen by whether the time string contains Z; an empty or
                 * unparsable string prints the error and leaves time at the moment of
                 * construction.
                 */
                public TrackPoint(double latitude, double longitude, double elevation, int fixType, String time) {
                    this.latitude = latitude;
                    this.longitude = longitude;
                    this.elevation = elevation;
                    this.fixType = fixType;

                    SimpleDateFormat fmt = utcOffsetFormat;

                    if (time.contains("Z")) {
                        fmt = utcFormat;
                    }

                    this.time = Calendar.getInstance();
                    try {
                        this.time.setTime(fmt.parse(time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

}

/*
 * Represents a recorded track as a list of segments of track points. A track can be built from a
 * GPX track, a binary record or a JSON array of segments, or generated at random. Per-segment
 * distance, duration and elevation are summed into track totals. To find when the track passed
 * near a peak, findClosestPoints groups nearby points into visits by time, and findNearbyPoints
 * turns the chosen points into PeakDate entries. Points are appended through addPoint or
 * getOrCreateLastSegment, both of which create the first segment when the track has none.
 */
package eu.branevex.peakfinder.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;

import app.json.JsonArraySerializable;
import app.model.GeoBounds;
import app.model.KnownPeak;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.model.GpxFile.GpxTrack;

public class Track2 extends ArrayList<TrackSegment> implements JsonArraySerializable {

    public Track2() {
    }

    public Track2(GpxTrack track) {
        track.forEach(s -> {
            var segment = new TrackSegment();
            s.forEach(p -> {
                // Elevation is narrowed to float. Each GPX segment becomes one segment here,
                // including empty ones.
                segment.add(new TrackPoint(p.latitude, p.longitude, (float) p.elevation, p.fixType, p.time));
            });
            add(segment);
        });
    }

    public Track2(ByteBuffer bb) throws Exception {
        // The eight bytes are the header: the 3-byte trk tag, a flag byte and a 4-byte payload
        // length.
        if (bb.remaining() < 8) {
            throw new Exception("Not enough input");
        }
        var prefixBytes = new byte[3];
        bb.get(prefixBytes);
        var prefix = new String(prefixBytes);
        if (!Objects.equals(prefix, "trk")) {
            throw new Exception("Invalid tag: " + prefix);
        }
        // Sets little-endian order on the caller's buffer, and that order stays after this
        // constructor returns.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        byte flags = bb.get();
        int byteLen = bb.getInt();

        if (bb.remaining() < byteLen) {
            throw new Exception("Not enough input for specified byte length");
        }

        var bytes = new byte[byteLen];
        bb.get(bytes);

        var bb2 = ByteBuffer.wrap(bytes);

        // Each TrackSegment reads its own bytes from bb2, and the loop ends once the payload
        // declared by byteLen is used up.
        while (bb2.hasRemaining()) {
            add(new TrackSegment(bb2));
        }
    }

    public Track2(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONArray segmentArr = json.getJSONArray(i);
                add(new TrackSegment(segmentArr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Track2 createRandomTrack() {
        return createTrack(new int[0]);
    }

    public static Track2 createTrack(int[] trackpoints) {
        if (trackpoints.length == 0) {
            // (int)(1 + random * 3) yields 1, 2 or 3 segments, and each segment gets 400 to 3399
            // points.
            int segments = (int) (1 + Math.random() * 3);
            trackpoints = new int[segments];
            for (int i = 0; i < segments; i++) {
                trackpoints[i] = (int) (400 + Math.random() * 3000);
            }
        }
        var track = new Track2();
        int i = -1;
        for (int points : trackpoints) {
            i++;
            double lat, lon;
            int alt;
            if (i == 0) {
                KnownPeak start = KnownPeak.TOPOLCANY_MOST;
                var p = new TrackPoint(start.latitude, start.longitude, (float) start.elevation, 1, Calendar.getInstance());
                lat = p.latitude;
                lon = p.longitude;
                alt = (int) p.altitude;
            } else {
                // Each later segment starts at the last point of the track so far, so the
                // generated segments join end to start.
                var p = track.getLastPoint();
                lat = p.latitude;
                lon = p.longitude;
                alt = (int) p.altitude;
            }
            var segment = TrackSegment.generateTrack(lat, lon, alt, points);
            track.add(segment);
        }
        return track;
    }

    /**
     * finds the points closest to the peak and pairs each with its time and distance to the peak
     *
     * @param peak peak we are looking for
     * @return peak dates with distances
     */
    public ArrayList<PeakDate> findNearbyPoints(Peak2 peak) {
        ArrayList<TrackPoint> followedPoints = findClosestPoints(peak);
        ArrayList<PeakDate> result = new ArrayList<>();

        ArrayList<TrackPoint> pointList = new ArrayList<>();
        for (TrackSegment TrackSegment : this) {
            pointList.addAll(TrackSegment);
        }
        // Walks the whole track in order and creates a PeakDate for each point kept by
        // findClosestPoints. The result follows track order, and each distance is measured again
        // here.
        for (TrackPoint point : pointList) {
            if (followedPoints.contains(point)) {
                double distance = DisplayUtils.GeoUtils.distance(peak.lat, peak.lon, point.latitude, point.longitude);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(point.time);
                result.add(new PeakDate(peak, c, distance));
            }
        }

        return result;
    }

    /**
     * finds the points within 150m of the peak, keeping the closer one of points less than 7 hours apart
     *
     * @param peak the peak we are looking for
     * @return close points
     */
    public ArrayList<TrackPoint> findClosestPoints(Peak2 peak) {
        ArrayList<TrackPoint> result = new ArrayList<>();

        //nearest peak dates to the peak found so far
        ArrayList<PeakDate> peakDates = new ArrayList<>();
        ArrayList<TrackPoint> pointList = new ArrayList<>();
        for (TrackSegment TrackSegment : this) {
            pointList.addAll(TrackSegment);
        }
        for (TrackPoint point : pointList) {

            double distance = DisplayUtils.GeoUtils.distance(peak.lat, peak.lon, point.latitude, point.longitude);
            if (distance <= 150) {
                long closestLong = Long.MAX_VALUE;
                PeakDate closestDate = null;
                TrackPoint closestPoint = null;
                // Finds the visit whose current best time is nearest to this point's time.
                for (PeakDate d : peakDates) {
                    long timeDiffAbs = Math.abs(d.getTimeMillis() - point.time);
                    if (timeDiffAbs < closestLong) {
                        closestLong = timeDiffAbs;
                        closestPoint = point;
                        closestDate = d;
                    }
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(point.time);

                // The first nearby point opens a new visit, and so does any point more than 7
                // hours (25200000 ms) from the nearest visit. A point within 7 hours is kept only
                // if it is closer than that visit's best, and the visit then takes its time and
                // distance. Otherwise continue skips the point.
                if (closestDate == null) {
                    closestDate = new PeakDate(peak, c, distance);
                    peakDates.add(closestDate);
                } else {
                    long dateDiff = Math.abs(closestDate.getTimeMillis() - point.time);
                    // Example: points at 10:00 at 120 m, 10:30 at 80 m and 19:00 at 100 m. The
                    // first opens a visit. The second is closer, so the visit moves to 10:30. The
                    // third is 8.5 hours from 10:30 and opens a second visit.
                    if (dateDiff <= 7 * 60 * 60 * 1000) {
                        if (distance < closestDate.getDistance()) {
                            closestDate.setTimeMillis(point.time);
                            closestDate.setDistance(distance);
                            result.remove(closestPoint);
                        } else {
                            continue;
                        }
                    } else {
                        closestDate = new PeakDate(peak, c, distance);
                        peakDates.add(closestDate);
                    }
                }
                result.add(point);
            }
        }
        return result;
    }

    /**
     * @return trail height gain
     */
    public double getTotalElevationGain() {
        double eGain = 0;
        for (TrackSegment i : this) {
            eGain = eGain + i.getTotalAscent();
        }
        // The sum is cast to int before returning, so a gain of 123.9 m becomes 123.0.
        return (int) eGain;
    }

    /**
     * @return trail height loss
     */
    public double getTotalElevationLoss() {
        double eLoss = 0;
        for (TrackSegment i : this) {
            eLoss = eLoss + i.getTotalDescent();
        }
        return (int) eLoss;
    }

    /**
     * @return total trail duration
     */
    public int getTotalDuration() {
        double duration = 0;
        for (TrackSegment i : this) {
            duration = duration + i.getDuration();
        }
        // Each segment's duration is summed as a double, and the total has its fraction dropped.
        return (int) duration;
    }

    public TrackSegment getFirstSegment() {
        if (size() == 0) return null;
        return get(0);
    }

    /**
     * Unlike getLastSegment this never returns null, because an empty track first gets one empty
     * segment.
     */
    public TrackSegment getOrCreateLastSegment() {
        if (size() == 0) add(new TrackSegment());
        return get(size() - 1);
    }

    public TrackSegment getLastSegment() {
        if (size() == 0) return null;
        return get(size() - 1);
    }

    public TrackPoint getLastPoint() {
        var s = getLastSegment();
        if (s == null) return null;
        // Returns null when there are no segments; otherwise the result comes from getLast on the
        // last segment.
        return s.getLast();
    }

    public GeoBounds getBounds() {
        // An empty track returns a GeoBounds that has had no point included.
        GeoBounds bounds = new GeoBounds();
        for (TrackSegment segment : this) {
            for (TrackPoint point : segment) {
                bounds.includePoint(point.toLatLng());
            }
        }
        return bounds;
    }

    /**
     * @return trail length
     */
    public int getTotalDistance() {
        double distance = 0;
        for (TrackSegment i : this) {
            distance = distance + i.getDistance();
        }
        // The fraction is dropped. toString reports the same per-segment distance divided by 1000
        // as km.
        return (int) distance;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("Segments: " + this.size() + "\n");
        int i = 0;
        for (TrackSegment s : this) {
            i++;
            result.append("   ").append(i).append(": ").append(s.size()).append(" trackpoints\n");
            // Rounds to two decimals of a km: 12345 becomes 1234.5, rounds to 1235, and prints as
            // 12.35.
            result.append("      distance: ").append(Math.round(s.getDistance() * 100 / 1000.0) / 100.0).append(" km\n");
            result.append("      duration: ").append(DisplayUtils.DurationFormatter.formatDuration(s.getDuration())).append("\n");
            // Rounds to one decimal place: 123.46 becomes 1234.6, rounds to 1235, and prints as
            // 123.5.
            result.append("      elevation gain: ").append(Math.round(s.getTotalAscent() * 10.0) / 10.0).append(" m\n");
            result.append("      elevation loss: ").append(Math.round(s.getTotalDescent() * 10.0) / 10.0).append(" m\n");
        }
        return result.toString();
    }

    @Override
    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (TrackSegment s : this) {
            // Each segment writes its own array, giving the shape that the JSONArray constructor
            // reads back.
            json.put(s.toJson());
        }
        return json;
    }

    public int getPointCount() {
        int result = 0;
        for (TrackSegment i : this) {
            result = result + i.size();
        }
        return result;
    }

    public void addPoint(TrackPoint point) {
        // Points always go into the last segment, and a track with no segments first gets one.
        TrackSegment segment = getLastSegment();
        if (segment == null) {
            segment = new TrackSegment();
            add(segment);
        }
        segment.add(point);
    }

    public void removeEmptySegments() {
        for (int i = 0; i < size(); i++) {
            TrackSegment s = get(i);
            if (s.size() == 0) {
                // remove shifts the later segments left, so i is stepped back to check the segment
                // now at i. Without this step, when two empty segments are in a row the second
                // would be skipped.
                remove(i);
                i--;
            }
        }
    }

    public ArrayList<TrackPoint> getAllPoints() {
        ArrayList<TrackPoint> list = new ArrayList<>();
        for (TrackSegment s : this) {
            list.addAll(s);
        }
        return list;
    }

    public Calendar getStartTime() {
        // Returns null when the track has no segments or when getFirst on the first segment yields
        // null.
        TrackSegment first = getFirstSegment();
        if (first == null) return null;
        var point = first.getFirst();
        if (point == null) return null;
        return point.toCalendar();
    }

    public Calendar getEndTime() {
        TrackSegment last = getLastSegment();
        if (last == null) return null;
        var point = last.getLast();
        if (point == null) return null;
        return point.toCalendar();
    }

}

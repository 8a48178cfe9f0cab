/*
 * Computes a walking route between two trail points over a network of trails. findPath checks the
 * endpoints and the distance limits, then prepareTrails picks the trails near both points. It
 * optionally links close endpoints and inserts crossing points, splits trails at the source and
 * destination, and merges stretches that two trails share so each stretch is kept once. buildGraph
 * turns every resulting Segment into edges between nodes at its end coordinates, the Graph search
 * returns a node chain, and findPath maps that chain back to Segments and then to Trail copies.
 * Candidate trails, the graph and lastError are instance state that each findPath call rebuilds.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.util.Log;

import geometry.Graph;
import geometry.Point3D;
import geometry.SegmentIntersection;
import app.location.JsonListParser;
import app.model.GeoBounds;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.PathFinder.CandidateTrail.Segment;
import eu.branevex.peakfinder.model.PathFinder.CandidateTrail.Segment.SegmentPoint;
import eu.branevex.peakfinder.model.PathFinder.RouteResult.DebugInfo;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class PathFinder
{
    /**
     * Upper limit on the straight-line distance between source and destination, in metres
     * according to the error text in findPath; loadConfig can replace it.
     */
    public static int maxLocationsDistance = 50000;
    /**
     * Limit for users without an active Summit membership. It is computed from
     * maxLocationsDistance once, at class load (50000 / 2 = 25000), and does not follow later
     * changes to that field.
     */
    public static int maxLocationsDistanceWithoutSummit = (int) (maxLocationsDistance/2);

    /**
     * Checked failure raised during routing; it carries a diagnostic snapshot of the finder state
     * and an optional detail text beside the message.
     */
    public static class RoutingException extends Exception
    {
        /**
         * Replaced with buildDebugInfo() wherever PathFinder throws, so a caught error shows the
         * graph and trails at the moment of failure.
         */
        public DebugInfo debugInfo = new DebugInfo();
        public String detail = "";

        public RoutingException()
        {
            super();
        }

        public RoutingException(String message)
        {
            super(message);
        }

        public RoutingException(String message, String detail)
        {
            super(message);
            this.detail = detail;
        }
    }

    /**
     * Route payload holding the two end points and the ordered trails walked.
     */
    public static class RouteResult
    {
        public Trail.TrailPoint source = new Trail.TrailPoint();
        public Trail.TrailPoint destination = new Trail.TrailPoint();
        public ArrayList<Trail> trails = new ArrayList<>();
        public DebugInfo debug = new DebugInfo();

        public RouteResult()
        {
        }

        /**
         * A route found by the server (pathfinder.findPath): its end points and the trail segments
         * walked. Only the offline PathFinderTask fills debug.
         */
        public RouteResult(JSONObject json)
        {
            // Each of the three parts is read in its own try block, so a missing or malformed key
            // only leaves that part at its default while the rest still loads.
            try
            {
                this.source = new Trail.TrailPoint(json.getJSONObject("source"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                this.destination = new Trail.TrailPoint(json.getJSONObject("destination"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                this.trails = JsonListParser.toListOrDefault(json.getJSONArray("trails"), Trail.class, this.trails);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Diagnostic snapshot filled by buildDebugInfo: candidate trail ids, search bounds, the
         * candidate segments converted to trails, and each graph node with its neighbours.
         */
        public static class DebugInfo
        {
            public ArrayList<Long> trailIds = new ArrayList<>();
            public ArrayList<Trail> debugTrails = new ArrayList<>();
            public GeoBounds debugBounds = new GeoBounds();
            public ArrayList<Trail> resultTrails = new ArrayList<>();
            public ArrayList<DebugNode> nodes = new ArrayList<>();

            /**
             * One graph node, with its index, the coordinate pair stored on it (null when the node
             * holds something else) and the indexes of the nodes its edges lead to.
             */
            public static class DebugNode
            {
                public int nodeIndex = 0;
                public double[] nodeCoords = null;
                public ArrayList<Integer> neighbourIds = new ArrayList<>();
            }
        }
    }

    /**
     * Routing criterion that buildGraph reads when it chooses edge weights.
     */
    public enum Mode
    {
        SHORTEST(1),
        FASTEST(2);

        public int weight = 0;

        Mode(int weight)
        {
            this.weight = weight;
        }

        /**
         * Returns the localized name from string resources; neither constant reaches the default
         * branch, which returns an empty string.
         */
        public String getLabel(Context context)
        {
            switch (this)
            {
                case SHORTEST:
                    return context.getString(R.string.Shortest);
                case FASTEST:
                    return context.getString(R.string.Fastest);
                default:
                    return "";
            }
        }
    }

    /**
     * A trail taking part in one search. fullSegment holds its whole path as editable points until
     * prepareTrails splits it into segments. After that fullSegment is emptied, and only segments
     * are used for merging and graph building.
     */
    public static class CandidateTrail extends Trail
    {
        public ArrayList<Segment> segments = new ArrayList<>();
        public Segment fullSegment = new Segment();

        /**
         * Copies the trail and converts its path into fullSegment, numbering each point by its
         * path position; the segment carries this trail's id and its coincident trail ids.
         */
        public CandidateTrail(Trail trail)
        {
            super(trail);

            // A path is required because every later step works on fullSegment points.
            if (trail.getPath() == null)
            {
                throw new RuntimeException("Trail path is null");
            }

            this.fullSegment = new Segment(trail.getPath());
            this.fullSegment.trailId = this.id;

            for (long id : trail.getCoincidentTrailIds())
            {
                this.fullSegment.addTrailId(id);
            }
        }

        /**
         * Resets every point's shared flag; flags left from an earlier merge with another trail
         * would otherwise be read as overlap with the current one.
         */
        public void clearSegmentFlags()
        {
            for (Segment seg : segments)
            {
                seg.clearFlags();
            }
        }

        /**
         * Marks the points that this trail and the other hold at exactly the same coordinates,
         * then splits both trails into shared and unshared runs. It is called once per nearby
         * pair, so a trail may be split several times as it meets different neighbours.
         */
        public void mergeWith(CandidateTrail other) throws RoutingException
        {
            // Both sides are reset because splitSegments decides runs from the flags alone.
            this.clearSegmentFlags();
            other.clearSegmentFlags();

            for (Segment segA : segments)
            {
                // Boxes are copied before expanding, so the segments' own bounds stay unchanged.
                // The expanded overlap is only a cheap filter, and markShared still requires
                // identical coordinates.
                GeoBounds boundsA = new GeoBounds(segA.bounds);
                boundsA.expand(250);

                for (Segment segB : other.segments)
                {
                    GeoBounds boundsB = new GeoBounds(segB.bounds);
                    boundsB.expand(250);

                    if (boundsB.intersects(boundsA, false))
                    {
                        segA.markShared(segB);
                    }
                }
            }

            // Shared sections stay on the trail with the greater length, tagged with the other trail's id;
            // the other trail drops them
            if (this.length >= other.length)
            {
                // For example, with lengths 1200 and 800 this trail keeps the shared runs tagged
                // with the other's id, and the other drops them. With equal lengths the trail on
                // which mergeWith is called keeps them.
                this.splitSegments(other.id);
                other.splitSegments(-1);
            }
            else
            {
                this.splitSegments(-1);
                other.splitSegments(this.id);
            }
        }

        /**
         * Rebuilds segments from the shared flags. Each segment is cut into runs of shared and
         * unshared points, and neighbouring runs share their boundary point so the pieces stay
         * connected. Shared runs get addTrailId added to their trail ids, or are dropped when
         * addTrailId is -1. With flags F F T T F F the runs are points 0–2 unshared, 2–3 shared
         * and 3–5 unshared. A lone shared point, as in F T F, only splits the segment into two
         * unshared runs, 0–1 and 1–2.
         */
        public void splitSegments(long addTrailId) throws RoutingException
        {
            ArrayList<Segment> newSegments = new ArrayList<>();

            for (Segment seg : this.segments)
            {
                // Segments with fewer than two points are not carried into newSegments, so they
                // disappear.
                if (seg.size() >= 2)
                {
                    // A shared flag on an end point whose neighbour is not shared is cleared, so
                    // touching another trail only at an end does not produce a one-point shared
                    // run. F F T becomes F F F and yields a single unshared run.
                    if (seg.get(0).shared && !seg.get(1).shared)
                    {
                        seg.get(0).shared = false;
                    }

                    if (seg.get(seg.size() - 1).shared && !seg.get(seg.size() - 2).shared)
                    {
                        seg.get(seg.size() - 1).shared = false;
                    }

                    // Each entry is {start index, inclusive end index, 1 if shared else 0}.
                    ArrayList<int[]> splitPoints = new ArrayList<>();
                    // True while the open run has not yet reached a shared point; it starts as the
                    // negation of the first point's flag.
                    boolean newSegShared = false;
                    int newSegStart = 0;

                    // Find sub-sections that will become new segments
                    for (int i = 0; i < seg.size(); i++)
                    {
                        boolean prevShared = false;
                        boolean shared = false;
                        boolean nextShared = false;

                        shared = seg.get(i).shared;

                        if (i > 0)
                        {
                            prevShared = seg.get(i - 1).shared;
                        }

                        if (i < seg.size() - 1)
                        {
                            nextShared = seg.get(i + 1).shared;
                        }

                        // The first point in the segment will start the first new segment
                        if (i == 0)
                        {
                            // A shared first point opens a shared run, and an unshared one opens
                            // an unshared run.
                            newSegShared = !shared;
                        }
                        else
                        {
                            // The last point in the segment ends the current new segment
                            if (i == seg.size() - 1)
                            {
                                // A shared run that reaches an unshared last point is closed one
                                // point earlier, and a final run starts at that point. For T T F
                                // this gives run 0–1 shared, then 1–2 unshared.
                                if (!newSegShared && !shared)
                                {
                                    splitPoints.add(new int[]{newSegStart, i - 1, 1});
                                    newSegStart = i - 1;
                                }

                                // The closing run is shared exactly when the last point is shared.
                                splitPoints.add(new int[]{newSegStart, i, shared ? 1 : 0});
                                continue;
                            }
                            else
                            {
                                // A section without shared points ends at the first shared point
                                if (newSegShared && shared)
                                {
                                    // The unshared run ends on the shared point itself. If the
                                    // next point is also shared, a shared run opens here;
                                    // otherwise the single shared point just starts another
                                    // unshared run.
                                    splitPoints.add(new int[]{newSegStart, i, 0});
                                    newSegShared = nextShared ? false : true;
                                    newSegStart = i;
                                }

                                // A shared section ends at the last shared point before a point that is not shared
                                if (!newSegShared && !shared)
                                {
                                    // The shared run closes at the previous point, which also
                                    // starts the next unshared run.
                                    splitPoints.add(new int[]{newSegStart, i - 1, 1});
                                    newSegShared = true;
                                    newSegStart = i - 1;
                                }
                            }
                        }
                    }

                    // Create new segments
                    for (int[] ptSeg : splitPoints)
                    {
                        int ptStart = ptSeg[0];
                        int ptEnd = ptSeg[1];
                        boolean ptShared = ptSeg[2] == 1;

                        // subSegment takes an exclusive end, hence the + 1; the copy keeps the
                        // parent's trail id and trail ids.
                        Segment splitSeg = seg.subSegment(ptStart, ptEnd + 1);

                        // A run shorter than two points aborts routing, with the trail ids in the
                        // detail text.
                        if (splitSeg.size() < 2)
                        {
                            throw new RoutingException("Segment with invalid length(" + splitSeg.size() + ") found", "Update segments from intersections for trail " + this.id + " (" + addTrailId + ") ");
                        }

                        if (ptShared)
                        {
                            // -1 marks the trail that gives up its shared stretches, so they are
                            // left out.
                            if (addTrailId == -1)
                            {
                                continue;
                            }

                            // addTrailId ignores ids of 0 or below and duplicates, so a tag is
                            // recorded once.
                            splitSeg.addTrailId(addTrailId);
                        }

                        newSegments.add(splitSeg);
                    }
                }
            }

            // Replace the current trail segments with the new ones
            this.segments = newSegments;
        }

        /**
         * An ordered run of points from one trail, and the unit that becomes a graph edge. bounds
         * grows with every point added through add, trailId names the owning trail, and trailIds
         * lists the coincident trails sharing this stretch. peaks and peakIds are filled after a
         * route is found.
         */
        public static class Segment extends ArrayList<SegmentPoint>
        {
            public long trailId = 0;
            public GeoBounds bounds = new GeoBounds();
            public ArrayList<Long> trailIds = new ArrayList<>();
            public ArrayList<Integer> peakIds = new ArrayList<>();
            public ArrayList<Peak> peaks = new ArrayList<>();

            public Segment()
            {
                super();
            }

            /**
             * Copies the points one by one, so the add override rebuilds bounds instead of taking
             * them from the source. Peaks and peak ids are not copied.
             */
            public Segment(Segment other)
            {
                super();

                this.trailId = other.trailId;

                for (long id : other.trailIds)
                {
                    if (!this.trailIds.contains(id))
                    {
                        this.addTrailId(id);
                    }
                }

                for (SegmentPoint pt : other)
                {
                    this.add(new SegmentPoint(pt));
                }
            }

            public static class SegmentPoint
            {
                /**
                 * Position in the source trail path, or -1 for points created without one, such as
                 * inserted crossing points.
                 */
                public int index = -1;
                public double longitude = 0;
                public double latitude = 0;
                /**
                 * -999999 marks a point without altitude; isIntersection treats any other value as
                 * a point created at a trail crossing.
                 */
                public double altitude = -999999;
                /**
                 * markShared sets this flag, clearFlags clears it, and splitSegments reads it.
                 */
                public boolean shared = false;

                public SegmentPoint()
                {

                }

                public SegmentPoint(double longitude, double latitude)
                {
                    this.longitude = longitude;
                    this.latitude = latitude;
                }

                /**
                 * Copies all fields, including index and the shared flag.
                 */
                public SegmentPoint(SegmentPoint other)
                {
                    this.index = other.index;
                    this.longitude = other.longitude;
                    this.latitude = other.latitude;
                    this.altitude = other.altitude;
                    this.shared = other.shared;
                }

                public boolean isAt(double longitude, double latitude)
                {
                    // Exact double comparison with no tolerance, as in the other coordinate
                    // lookups here, so points match only when their values are identical.
                    return this.longitude == longitude && this.latitude == latitude;
                }

                public boolean isSameAs(SegmentPoint other)
                {
                    return this.longitude == other.longitude && this.latitude == other.latitude;
                }

                public boolean isIntersection()
                {
                    // In the code shown, only crossing points inserted by prepareTrails get an
                    // altitude other than the sentinel, so this separates them from points read
                    // from paths.
                    return altitude != -999999;
                }
            }

            /**
             * Numbers points 0, 1, 2, … so that later splits can refer to original path positions
             * even after points are inserted.
             */
            public Segment(GeoPath path)
            {
                super();

                int index = 0;

                for (GeoPoint gp : path)
                {
                    SegmentPoint point = new SegmentPoint(gp.lat, gp.lng);
                    point.index = index;
                    this.add(point);

                    index++;
                }
            }

            /**
             * Both add overrides widen bounds before storing, which keeps bounds covering every
             * point added this way; removal or reordering leaves bounds unchanged.
             */
            @Override
            public void add(int index, SegmentPoint point)
            {
                this.bounds.include(point.longitude, point.latitude);
                super.add(index, point);
            }

            @Override
            public boolean add(SegmentPoint point)
            {
                this.bounds.include(point.longitude, point.latitude);
                return super.add(point);
            }

            @Override
            public boolean isEmpty()
            {
                return this.size() == 0;
            }

            /**
             * Records a coincident trail id. Zero and negative ids, such as the -1 marker in
             * splitSegments, are rejected, and so are repeats; the method returns whether the id
             * was added.
             */
            public boolean addTrailId(long id)
            {
                if (id > 0 && !this.trailIds.contains(id))
                {
                    this.trailIds.add(id);
                    return true;
                }

                return false;
            }

            /**
             * Linear scan for the point closest to (lng, lat) by GeoUtils.distance. Among equal
             * distances the first point wins, and an empty segment gives null.
             */
            public SegmentPoint nearestPoint(double lng, double lat)
            {
                double minDist = Double.MAX_VALUE;
                SegmentPoint nearestPoint = null;

                for (SegmentPoint segPoint : this)
                {
                    double dist = DisplayUtils.GeoUtils.distance(lng, lat, segPoint.longitude, segPoint.latitude);

                    if (dist < minDist)
                    {
                        minDist = dist;
                        nearestPoint = segPoint;
                    }
                }

                return nearestPoint;
            }

            /**
             * Distance from (lng, lat) to the nearest point, or 0 for an empty segment.
             */
            public double distanceToNearest(double lng, double lat)
            {
                SegmentPoint nearest = this.nearestPoint(lng, lat);

                if (nearest != null)
                {
                    return DisplayUtils.GeoUtils.distance(lng, lat, nearest.longitude, nearest.latitude);
                }

                return 0;
            }

            public void clearFlags()
            {
                for (SegmentPoint pt : this)
                {
                    pt.shared = false;
                }
            }

            /**
             * Copies the points with startIndex ≤ i < endIndex into a new segment with the same
             * trailId and trail ids. Out-of-range bounds are clamped, so subSegment(-3, 99) on 6
             * points copies all 6. An empty source gives an empty segment with trailId 0.
             */
            public Segment subSegment(int startIndex, int endIndex)
            {
                if (startIndex < 0)
                {
                    startIndex = 0;
                }

                if (endIndex > this.size())
                {
                    endIndex = this.size();
                }

                if (this.size() == 0)
                {
                    return new Segment();
                }

                Segment seg = new Segment();

                seg.trailId = this.trailId;

                for (long id : trailIds)
                {
                    seg.addTrailId(id);
                }

                // The loop walks every point and filters by index, so the cost is the full size
                // whatever the range.
                for (int i = 0; i < this.size(); i++)
                {
                    SegmentPoint pt = this.get(i);

                    if (i >= startIndex && i < endIndex)
                    {
                        seg.add(new SegmentPoint(pt));
                    }
                }

                return seg;
            }

            /**
             * Returns the list position of the first point at exactly these coordinates, or -1.
             * Positions count from 0 in the current list; they are not path indexes.
             */
            public int indexOfPoint(double longitude, double latitude)
            {
                int index = 0;

                for (SegmentPoint sp : this)
                {
                    if (sp.longitude == longitude && sp.latitude == latitude)
                    {
                        return index;
                    }

                    index++;
                }

                return -1;
            }

            /**
             * Runs the same exact-match scan but returns the point itself, or null.
             */
            public SegmentPoint findPoint(double longitude, double latitude)
            {
                for (SegmentPoint sp : this)
                {
                    if (sp.longitude == longitude && sp.latitude == latitude)
                    {
                        return sp;
                    }
                }

                return null;
            }

            public boolean containsPoint(double longitude, double latitude)
            {
                return (this.findPoint(longitude, latitude) != null);
            }

            /**
             * Converts the segment into a standalone Trail: a copy of the owning trail with this
             * segment's points as its path, its coincident trails as copies with empty paths, and
             * its peaks. Returns null when the owner id is not in allTrails.
             */
            public Trail toTrail(PathFinder pathFinder)
            {
                Trail trail = pathFinder.copyTrail(this.trailId);

                if (trail == null)
                {
                    return null;
                }

                trail.setPath(this.toPath());

                if (this.size() > 0)
                {
                    // An end is flagged when its point has index -1, meaning it was not taken from
                    // a trail path.
                    trail.cpeBegin = (this.get(0).index == -1);
                    trail.cpeEnd = (this.get(this.size() - 1).index == -1);
                }

                // The lists are copied so the returned trail does not share them with the segment.
                trail.setCoincidentTrailIds(new ArrayList<>(this.trailIds));
                trail.setCoincidentTrails(new ArrayList<>());

                for (long coincidentTrailId : trailIds)
                {
                    Trail coincidentTrail = pathFinder.copyTrail(coincidentTrailId);

                    if (coincidentTrail != null)
                    {
                        // Coincident trails are carried for identity only, and their geometry is
                        // dropped.
                        coincidentTrail.setPath(new GeoPath());

                        trail.getCoincidentTrails().add(coincidentTrail);
                    }
                }

                trail.setPeakIds(new ArrayList<>(this.peakIds));
                trail.setPeaks(new ArrayList<>(this.peaks));

                return trail;
            }

            /**
             * Converts points to GeoPoints and carries the altitude field unchanged, including the
             * -999999 sentinel.
             */
            public GeoPath toPath()
            {
                GeoPath path = new GeoPath();

                for (Segment.SegmentPoint ptSeg : this)
                {
                    GeoPoint gp = new GeoPoint(ptSeg.longitude, ptSeg.latitude, ptSeg.altitude);
                    path.add(gp);
                }

                return path;
            }

            /**
             * Flags every pair of points with identical coordinates on both segments; the cost is
             * the product of the two sizes.
             */
            public void markShared(Segment other)
            {
                for (SegmentPoint thisPt : this)
                {
                    for (SegmentPoint otherPt : other)
                    {
                        if (thisPt.isSameAs(otherPt))
                        {
                            thisPt.shared = true;
                            otherPt.shared = true;
                        }
                    }
                }
            }

            /**
             * Reverses the point order in place; bounds stay valid because the set of points is
             * unchanged.
             */
            public void reverseOrder()
            {
                Collections.reverse(this);
            }

            /**
             * Cuts the segment at the listed positions into points.size() + 1 pieces, the cut
             * point ending one piece and starting the next. With useIds the positions are path
             * indexes (SegmentPoint.index); otherwise they are list positions. Five points with
             * indexes 0–4, cut at [2], give [0,1,2] and [2,3,4]. A listed position that never
             * occurs, or a repeated one, leaves the trailing pieces empty. An empty list returns
             * one full copy.
             */
            public ArrayList<Segment> splitAt(ArrayList<Integer> points, boolean useIds)
            {
                ArrayList<Segment> result = new ArrayList<>();

                if (points.size() == 0)
                {
                    result.add(new Segment(this));

                    return result;
                }
                else
                {
                    int n = 0;

                    // All pieces are created up front with this segment's trail ids, so the walk
                    // below only has to append points.
                    for (int i = 0; i <= points.size(); i++)
                    {
                        Segment seg = new Segment();
                        seg.trailId = this.trailId;

                        for (long id : this.trailIds)
                        {
                            seg.addTrailId(id);
                        }

                        result.add(seg);
                    }

                    int ptIndex = 0;

                    for (SegmentPoint pt : this)
                    {
                        result.get(n).add(new SegmentPoint(pt));

                        int checkIndex = ptIndex;

                        if (useIds)
                        {
                            checkIndex = pt.index;
                        }

                        // A cut point is also added as the first point of the next piece.
                        if (points.contains(checkIndex))
                        {
                            n++;

                            result.get(n).add(new SegmentPoint(pt));
                        }

                        ptIndex++;
                    }

                    return result;
                }
            }

            @Override
            public String toString()
            {
                // Used in log output to show the owning trail id and the point count.
                return "" + this.trailId + " POINTS(" + this.size() + ")";
            }
        }
    }

    private boolean isSearching = false;
    /**
     * Full trail set given at construction; copyTrail and findTrail search it by id.
     */
    private ArrayList<Trail> allTrails = new ArrayList<>();
    /**
     * Points of interest that findPath may attach to route segments.
     */
    private ArrayList<Peak> pois = new ArrayList<>();
    /**
     * Mode that buildGraph reads when it chooses edge weights.
     */
    private Mode mode = Mode.SHORTEST;
    public Trail.TrailPoint source = null;
    public Trail.TrailPoint destination = null;
    /**
     * Straight-line distance between source and destination, set by findPath and compared with the
     * distance limits.
     */
    public double distance = 0;
    private ArrayList<Long> trailIds = new ArrayList<>();
    /**
     * Multiplier on half the source–destination distance when sizing the search box.
     */
    private double detourFactor = 1.3;
    /**
     * Search box around the midpoint of source and destination; a trail must overlap it, after a
     * 500 margin, to become a candidate.
     */
    public GeoBounds bounds = null;
    /**
     * Trails inside the search box, rebuilt on every findPath call.
     */
    private ArrayList<CandidateTrail> candidateTrails = new ArrayList<>();
    private Graph graph = null;
    /**
     * Passed to the graph as its timeout in seconds.
     */
    public int searchLimit = 60;
    /**
     * Crossing detection in prepareTrails runs only when this is true.
     */
    private boolean intersectionsEnabled = false;
    /**
     * Endpoint linking in prepareTrails runs only when this is above 0, and the value is the
     * largest gap that linking bridges.
     */
    private int proximityMeters = 0;
    /**
     * When true, findPath attaches nearby POIs to the result segments.
     */
    private boolean attachPois = true;
    private ArrayList<double[]> proximityPoints = new ArrayList<>();
    /**
     * Coordinates of every crossing found; prepareTrails logs their count.
     */
    private ArrayList<double[]> intersectionPoints = new ArrayList<>();
    /**
     * Most recent error raised by findPath or prepareTrails, with its debug snapshot.
     */
    private RoutingException lastError = new RoutingException();
    private long startTime = 0;
    /**
     * Supplies the membership check that selects the lower distance limit.
     */
    private LoggedUser loggedUser;

    /**
     * Keeps references to the caller's lists rather than copies; the context is used only to
     * create LoggedUser.
     */
    public PathFinder(Context context, ArrayList<Trail> allTrails, ArrayList<Peak> pois)
    {
        this.allTrails = allTrails;
        this.pois = pois;
        this.loggedUser = new LoggedUser(context);
    }

    /**
     * Finds a route from one trail point to another and returns it as trail pieces in walking
     * order. Failures are RoutingExceptions thrown without a throws clause (see sneakyThrow), each
     * with a debug snapshot. A caller that catches only RuntimeException will not catch them.
     */
    public ArrayList<Trail> findPath(Trail.TrailPoint from, Trail.TrailPoint to)
    {
        try
        {
            this.source = from;
            this.destination = to;
            this.startTime = System.currentTimeMillis();

            // Each endpoint must name a known trail with a path, and its position must be a valid
            // path index (0 ≤ position < path size).
            Trail trailSrc = this.findTrail(from.trailId);
            if (trailSrc == null)
            {
                lastError = new RoutingException("Source trail not found");
                lastError.debugInfo = this.buildDebugInfo();
                throw lastError;
            }
            if (trailSrc.getPath() == null)
            {
                lastError = new RoutingException("Source trail path is null");
                lastError.debugInfo = this.buildDebugInfo();
                throw lastError;
            }
            if (from.position < 0 || from.position >= trailSrc.getPath().size())
            {
                lastError = new RoutingException("Source trail point not found");
                lastError.debugInfo = this.buildDebugInfo();
                throw lastError;
            }

            Trail trailDst = this.findTrail(to.trailId);
            if (trailDst == null)
            {
                lastError = new RoutingException("Destination trail not found");
                lastError.debugInfo = this.buildDebugInfo();
                throw lastError;
            }
            if (trailDst.getPath() == null)
            {
                lastError = new RoutingException("Destination trail path is null");
                lastError.debugInfo = this.buildDebugInfo();
                throw lastError;
            }
            if (to.position < 0 || to.position >= trailDst.getPath().size())
            {
                lastError = new RoutingException("Destination trail point not found");
                lastError.debugInfo = this.buildDebugInfo();
                throw lastError;
            }

            Log.d("PathFinder", "Trail points: " + this.source.toString() + " - " + this.destination.toString());

            // Straight-line distance between the two endpoints; the limit checks and the search
            // box depend on it.
            this.distance = DisplayUtils.GeoUtils.distance(this.source.getLatitude(), this.source.getLongitude(), this.destination.getLatitude(), this.destination.getLongitude());

            // The search box is centred on the midpoint. Expanding it by detourFactor × half the
            // distance lets the route bend away from the straight line: points 10000 apart give an
            // expansion of 1.3 × 5000 = 6500.
            double boundsLat = (this.source.getLatitude() + this.destination.getLatitude()) / 2.0;
            double boundsLng = (this.source.getLongitude() + this.destination.getLongitude()) / 2.0;

            this.bounds = new GeoBounds();
            this.bounds.include(boundsLat, boundsLng);
            this.bounds.expand((int) (this.detourFactor * (this.distance / 2.0)));

            // The box is set before these checks, so the snapshot built for a limit error includes
            // it. With the default limits, a distance of 30000 fails for a user without Summit
            // (limit 25000) but passes for a member.
            if (distance > maxLocationsDistance)
            {
                lastError = new RoutingException("Locations too far(max " + maxLocationsDistance + "m)");
                lastError.debugInfo = this.buildDebugInfo();
                throw lastError;
            }

            if (!this.loggedUser.isSummitActive())
            {
                if (distance > maxLocationsDistanceWithoutSummit)
                {
                    lastError = new RoutingException("Locations too far, activate Summit Membership for farther calculations (max " + maxLocationsDistance + "m)");
                    lastError.debugInfo = this.buildDebugInfo();
                    throw lastError;
                }
            }

            // Order matters: prepareTrails builds the candidate segments that buildGraph turns
            // into nodes and edges, and buildGraph also locates graph.source and
            // graph.destination.
            this.prepareTrails();

            this.buildGraph();
            this.graph.setTimeoutSeconds(this.searchLimit);

            ArrayList<Segment> segments = new ArrayList<>();
            ArrayList<Graph.Node> points = new ArrayList<>();

            try
            {
                // Any exception from the search is wrapped as a RoutingException with the
                // snapshot; lastError is not updated on this path.
                points = this.graph.findShortestPath();
            }
            catch (Exception e)
            {
                RoutingException error = new RoutingException(e.getMessage());
                error.debugInfo = this.buildDebugInfo();
                throw error;
            }

            // Each consecutive node pair must be joined by an edge whose data is the Segment
            // stored in buildGraph, which recovers the geometry walked. A chain of n nodes gives n
            // − 1 segments, and a chain of 0 or 1 node gives an empty route.
            int idx = 1;

            while (idx < points.size())
            {
                Graph.Node segFrom = points.get(idx - 1);
                Graph.Node segTo = points.get(idx);

                Graph.Edge edge = segFrom.findEdge(segTo);

                if (edge == null)
                {
                    lastError = new RoutingException("Path reconstruction error", "Decode path points: connection between point " + segFrom.index + " and " + segTo.index + " not found");
                    lastError.debugInfo = this.buildDebugInfo();
                    throw lastError;
                }

                if (edge.data instanceof Segment)
                {
                    Segment segment = (Segment) edge.data;
                    segments.add(segment);
                }
                else
                {
                    lastError = new RoutingException("Path reconstruction error", "Graph node tag not a segment");
                    lastError.debugInfo = this.buildDebugInfo();
                    throw lastError;
                }

                idx++;
            }

            ArrayList<Peak> segmentPeaks = new ArrayList<>();

            // Second pass over the route, which attaches POIs and orients segments.
            for (int i = 0; i < segments.size(); i++)
            {
                Segment seg = segments.get(i);

                // A POI is attached when it lies inside the segment box widened by 1000 and within
                // 150 of the segment's nearest point, each id once per segment.
                if (this.attachPois)
                {
                    GeoBounds boundsSeg = seg.bounds;
                    boundsSeg.expand(1000);

                    for (Peak p : this.pois)
                    {
                        if (boundsSeg.contains(p.lat, p.lon))
                        {
                            if (seg.distanceToNearest(p.lat, p.lon) <= 150)
                            {
                                if (!seg.peakIds.contains(p.id))
                                {
                                    seg.peakIds.add(p.id);
                                    seg.peaks.add(p);
                                }
                            }
                        }
                    }
                }

                // Edges hold the same Segment in both directions, so the route may walk a segment
                // against its point order. Each later segment is reversed unless it starts where
                // the previous one ends; the first is checked against the source coordinates.
                if (i == 0)
                {
                    if (!(seg.get(0).longitude == this.source.getLatitude() && seg.get(0).latitude == this.source.getLongitude()))
                    {
                        seg.reverseOrder();
                    }
                }
                else
                {
                    Segment prevSeg = segments.get(i - 1);

                    if (!(prevSeg.get(prevSeg.size() - 1).longitude == seg.get(0).longitude && prevSeg.get(prevSeg.size() - 1).latitude == seg.get(0).latitude))
                    {
                        seg.reverseOrder();
                    }
                }
            }

            ArrayList<Trail> trails = new ArrayList<>();

            // Segments become Trail copies in route order through toTrail.
            for (Segment seg : segments)
            {
                trails.add(seg.toTrail(this));
            }

            return trails;
        }
        catch (Throwable t)
        {
            // Rethrows everything unchanged, including the checked RoutingException, without
            // declaring it on findPath.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original object is thrown as is. The
        // method never returns normally; its RuntimeException return type only lets callers write
        // throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Turns every segment of every candidate trail into a Trail, skipping segments whose trail id
     * is not in allTrails; buildDebugInfo uses it.
     */
    public ArrayList<Trail> buildResultTrails()
    {
        ArrayList<Trail> trails = new ArrayList<>();

        for (CandidateTrail trail : this.candidateTrails)
        {
            ArrayList<Segment> segments = trail.segments;

            for (Segment seg : segments)
            {
                Trail pathSegment = seg.toTrail(this);

                if (pathSegment != null)
                {
                    trails.add(pathSegment);
                }
            }
        }

        return trails;
    }

    /**
     * Builds the candidate trails and their segments in five passes: select trails near the search
     * box, optionally link close endpoints, optionally insert crossing points, split at the source
     * and destination, then merge shared stretches pairwise. Each pass edits fullSegment or
     * segments in place for the next one, so the passes must stay in this order.
     */
    private void prepareTrails() throws RoutingException
    {
        Log.d("PathFinder", "Extract trails inside bounds");

        this.candidateTrails = new ArrayList<>();

        Log.d("PathFinder", this.bounds.toString());

        // A trail qualifies when its bounds, widened by 500, overlap the search box.
        for (Trail trail : this.allTrails)
        {
            GeoBounds trailBounds = trail.getBounds();
            trailBounds.expand(500);

            if (trailBounds.intersects(this.bounds, false))
            {
                CandidateTrail candidateTrail = new CandidateTrail(trail);
                this.candidateTrails.add(candidateTrail);
            }
        }

        Log.d("PathFinder", this.candidateTrails.size() + " trails extracted");

        // Both endpoint trails must survive selection, because later steps look them up among the
        // candidates.
        CandidateTrail trailA = this.findCandidateTrail(this.source.trailId);

        if (trailA == null)
        {
            lastError = new RoutingException("Failed to extract source trail");
            lastError.debugInfo = this.buildDebugInfo();
            throw lastError;
        }

        CandidateTrail trailB = this.findCandidateTrail(this.destination.trailId);

        if (trailB == null)
        {
            lastError = new RoutingException("Failed to extract destination trail");
            lastError.debugInfo = this.buildDebugInfo();
            throw lastError;
        }

        // Endpoint linking: for each trail, the point on any other nearby trail closest to its
        // first and to its last point is found. When that gap is above 0 and at most
        // proximityMeters, a copy of the point is prepended or appended, so both trails then hold
        // a point with the same coordinates.
        if (this.proximityMeters > 0)
        {
            Log.d("PathFinder", "Close proximity endpoints: ENABLED " + this.proximityMeters + "m ");

            for (CandidateTrail trailA2 : this.candidateTrails)
            {
                // Trails with fewer than two points are skipped as a source of ends and as a
                // target.
                if (trailA2.fullSegment.size() < 2)
                {
                    continue;
                }

                GeoBounds trailA2Bounds = trailA2.getBounds();
                trailA2Bounds.expand(this.proximityMeters * 2);

                Segment.SegmentPoint nearestStart = null;
                Segment.SegmentPoint nearestEnd = null;

                Segment.SegmentPoint segPointA1 = trailA2.fullSegment.get(0);
                Segment.SegmentPoint segPointA2 = trailA2.fullSegment.get(trailA2.fullSegment.size() - 1);

                // 999999 stands for "no candidate yet"; a gap is only accepted when it is at most
                // proximityMeters, so this value passes only if proximityMeters reaches it.
                double nearestStartNodeDist = 999999;
                double nearestEndNodeDist = 999999;

                for (CandidateTrail trailB2 : this.candidateTrails)
                {
                    if (trailA2.equals(trailB2))
                    {
                        continue;
                    }

                    if (trailB2.fullSegment.size() < 2)
                    {
                        continue;
                    }

                    GeoBounds trailB2Bounds = trailB2.getBounds();
                    trailB2Bounds.expand(this.proximityMeters * 2);

                    if (trailB2Bounds.intersects(trailA2Bounds, false))
                    {
                        Segment.SegmentPoint startNodeCandidate = trailB2.fullSegment.nearestPoint(segPointA1.longitude, segPointA1.latitude);

                        if (startNodeCandidate != null)
                        {
                            double dist = DisplayUtils.GeoUtils.distance(segPointA1.longitude, segPointA1.latitude, startNodeCandidate.longitude, startNodeCandidate.latitude);

                            if (dist < nearestStartNodeDist)
                            {
                                nearestStart = startNodeCandidate;
                                nearestStartNodeDist = dist;
                            }
                        }

                        Segment.SegmentPoint endNodeCandidate = trailB2.fullSegment.nearestPoint(segPointA2.longitude, segPointA2.latitude);

                        if (endNodeCandidate != null)
                        {
                            double dist = DisplayUtils.GeoUtils.distance(segPointA2.longitude, segPointA2.latitude, endNodeCandidate.longitude, endNodeCandidate.latitude);

                            if (dist < nearestEndNodeDist)
                            {
                                nearestEnd = endNodeCandidate;
                                nearestEndNodeDist = dist;
                            }
                        }
                    }
                }

                // A gap of 0 means the ends already coincide, so nothing is added.
                boolean hasStartCandidate = (nearestStartNodeDist > 0 && nearestStartNodeDist <= this.proximityMeters);
                boolean hasEndCandidate = (nearestEndNodeDist > 0 && nearestEndNodeDist <= this.proximityMeters);

                if (hasStartCandidate || hasEndCandidate)
                {
                    if (hasStartCandidate)
                    {
                        // The copy keeps the other trail's point index and altitude.
                        trailA2.fullSegment.add(0, new Segment.SegmentPoint(nearestStart));
                    }

                    if (hasEndCandidate)
                    {
                        trailA2.fullSegment.add(new Segment.SegmentPoint(nearestEnd));
                    }
                }
            }

            Log.d("PathFinder", "Close proximity endpoints: " + this.proximityPoints.size());
        }
        else
        {
            Log.d("PathFinder", "Close proximity endpoints: DISABLED");
        }

        // Crossing detection: every pair of nearby trails is compared edge by edge. Where two
        // edges are reported as INTERSECTED or ON_ENDPOINT, the crossing point is inserted into
        // each trail unless one of that edge's ends already lies at it. The shared coordinates
        // later let merging and graph building connect the two trails there.
        if (this.intersectionsEnabled)
        {
            Log.d("PathFinder", "Intersections: ENABLED");

            for (int i = 0; i < this.candidateTrails.size(); i++)
            {
                CandidateTrail trailA2 = this.candidateTrails.get(i);

                if (trailA2.fullSegment.size() <= 0)
                {
                    continue;
                }

                GeoBounds trailA2Bounds = trailA2.getBounds();
                trailA2Bounds.expand(200);

                // j starts at i + 1, so each pair is compared once.
                for (int j = i + 1; j < this.candidateTrails.size(); j++)
                {
                    CandidateTrail trailB2 = this.candidateTrails.get(j);

                    if (trailB2.fullSegment.size() <= 0)
                    {
                        continue;
                    }

                    GeoBounds trailB2Bounds = trailB2.getBounds();
                    trailB2Bounds.expand(200);

                    if (trailB2Bounds.intersects(trailA2Bounds, false))
                    {
                        for (int n = 1; n < trailA2.fullSegment.size(); n++)
                        {
                            Point3D aPoint1 = new Point3D(
                                    trailA2.fullSegment.get(n - 1).longitude,
                                    trailA2.fullSegment.get(n - 1).latitude
                            );

                            Point3D aPoint2 = new Point3D(
                                    trailA2.fullSegment.get(n).longitude,
                                    trailA2.fullSegment.get(n).latitude
                            );

                            // Per-edge boxes are checked first, so the exact intersection test
                            // runs only for edges whose extents overlap.
                            GeoBounds boundsSegA = new GeoBounds();

                            boundsSegA.include(
                                    trailA2.fullSegment.get(n - 1).longitude,
                                    trailA2.fullSegment.get(n - 1).latitude
                            );

                            boundsSegA.include(
                                    trailA2.fullSegment.get(n).longitude,
                                    trailA2.fullSegment.get(n).latitude
                            );

                            for (int m = 1; m < trailB2.fullSegment.size(); m++)
                            {
                                Point3D bPoint1 = new Point3D(
                                        trailB2.fullSegment.get(m - 1).longitude,
                                        trailB2.fullSegment.get(m - 1).latitude
                                );

                                Point3D bPoint2 = new Point3D(
                                        trailB2.fullSegment.get(m).longitude,
                                        trailB2.fullSegment.get(m).latitude
                                );

                                GeoBounds boundsSegB = new GeoBounds();

                                boundsSegB.include(
                                        trailB2.fullSegment.get(m - 1).longitude,
                                        trailB2.fullSegment.get(m - 1).latitude
                                );

                                boundsSegB.include(
                                        trailB2.fullSegment.get(m).longitude,
                                        trailB2.fullSegment.get(m).latitude
                                );

                                if (boundsSegB.intersects(boundsSegA, false))
                                {
                                    SegmentIntersection intersection = new SegmentIntersection(
                                            aPoint1,
                                            aPoint2,
                                            bPoint1,
                                            bPoint2
                                    );

                                    if (intersection.type == SegmentIntersection.IntersectionType.INTERSECTED || intersection.type == SegmentIntersection.IntersectionType.ON_ENDPOINT)
                                    {
                                        // A crossing point gets altitude 0, or the mean of the
                                        // edge ends when both are crossing points themselves.
                                        // Either value differs from the sentinel, so
                                        // isIntersection is true for it.
                                        double intAltitude = 0;

                                        if (trailA2.fullSegment.get(n - 1).isIntersection() && trailA2.fullSegment.get(n).isIntersection())
                                        {
                                            intAltitude = (trailA2.fullSegment.get(n - 1).altitude + trailA2.fullSegment.get(n).altitude) / 2.0;
                                        }

                                        Segment.SegmentPoint pt1 = new Segment.SegmentPoint();
                                        pt1.longitude = intersection.intersection.x;
                                        pt1.latitude = intersection.intersection.y;
                                        pt1.altitude = intAltitude;

                                        // A separate object is created for each trail, so each
                                        // holds its own point and flags.
                                        Segment.SegmentPoint pt2 = new Segment.SegmentPoint();
                                        pt2.longitude = intersection.intersection.x;
                                        pt2.latitude = intersection.intersection.y;
                                        pt2.altitude = intAltitude;

                                        this.intersectionPoints.add(new double[]{pt1.longitude, pt1.latitude});

                                        // Inserting at n places the point between n − 1 and the
                                        // old n; n is then advanced so it still refers to that
                                        // original end point.
                                        if (!trailA2.fullSegment.get(n - 1).isAt(pt1.longitude, pt1.latitude) && !trailA2.fullSegment.get(n).isAt(pt1.longitude, pt1.latitude))
                                        {
                                            trailA2.fullSegment.add(n, pt1);
                                            n++;
                                        }

                                        // The other trail is handled the same way at position m.
                                        if (!trailB2.fullSegment.get(m - 1).isAt(pt2.longitude, pt2.latitude) && !trailB2.fullSegment.get(m).isAt(pt2.longitude, pt2.latitude))
                                        {
                                            trailB2.fullSegment.add(m, pt2);
                                            m++;
                                        }

                                        Log.d("PathFinder", "Intersection found between trail " + trailA2.id + " and " + trailB2.id);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Log.d("PathFinder", "Intersections found: " + this.intersectionPoints.size());
        }
        else
        {
            Log.d("PathFinder", "Intersections: DISABLED");
        }

        Log.d("PathFinder", "Prepare segments");

        // Each trail is split at the requested endpoints so that graph nodes exist there.
        for (CandidateTrail trail : this.candidateTrails)
        {
            Log.d("PathFinder", trail.id + ": " + ((trail.name.trim().length() == 0) ? "Unnamed trail" : trail.name));

            // When one trail holds both endpoints, it is cut at both path indexes into three
            // pieces. The indexes come from SegmentPoint.index, so points inserted earlier do not
            // shift them.
            if (trail.id == this.source.trailId && trail.id == this.destination.trailId)
            {
                ArrayList<Integer> trailSegPoints = new ArrayList<>(
                        Arrays.asList(
                                this.source.position,
                                this.destination.position
                        )
                );

                ArrayList<Segment> splitSegments = trail.fullSegment.splitAt(trailSegPoints, true);

                // fullSegment is emptied once segments take over.
                trail.fullSegment = new Segment();
                trail.segments = splitSegments;

                Log.d("PathFinder", " (ORI-DEST)");
            }
            else if (trail.id == this.source.trailId)
            {
                ArrayList<Integer> trailSegPoints = new ArrayList<>(Arrays.asList(this.source.position));

                ArrayList<Segment> splitSegments = trail.fullSegment.splitAt(trailSegPoints, true);

                trail.fullSegment = new Segment();
                trail.segments = splitSegments;

                Log.d("PathFinder", " (ORI)");
            }
            else if (trail.id == this.destination.trailId)
            {
                ArrayList<Integer> trailSegPoints = new ArrayList<>(Arrays.asList(this.destination.position));

                ArrayList<Segment> splitSegments = trail.fullSegment.splitAt(trailSegPoints, true);

                trail.fullSegment = new Segment();
                trail.segments = splitSegments;

                Log.d("PathFinder", " (DEST)");
            }
            else
            {
                // Other trails are cut where they hold the source or destination coordinates,
                // using list positions because their own path indexes are unrelated to the
                // endpoint positions.
                if (trail.fullSegment.containsPoint(this.source.getLatitude(), this.source.getLongitude()) || trail.fullSegment.containsPoint(this.destination.getLatitude(), this.destination.getLongitude()))
                {
                    ArrayList<Integer> trailSegPoints = new ArrayList<>();

                    int oriPos = trail.fullSegment.indexOfPoint(this.source.getLatitude(), this.source.getLongitude());
                    int destPos = trail.fullSegment.indexOfPoint(this.destination.getLatitude(), this.destination.getLongitude());

                    if (oriPos >= 0)
                    {
                        trailSegPoints.add(oriPos);
                    }

                    if (destPos >= 0)
                    {
                        trailSegPoints.add(destPos);
                    }

                    ArrayList<Segment> splitSegments = trail.fullSegment.splitAt(trailSegPoints, false);
                    trail.fullSegment = new Segment();
                    trail.segments = splitSegments;
                }
                else
                {
                    // A trail without an endpoint becomes a single segment.
                    trail.segments = new ArrayList<>(Arrays.asList(trail.fullSegment));
                    trail.fullSegment = new Segment();
                }
            }

            Log.d("PathFinder", trail.segments.size() + " segment(s) ");
        }

        Log.d("PathFinder", "Intersect trails");

        // Nearby trails are merged pairwise, each pair once, so an overlapping stretch ends up on
        // one trail only and appears once in the graph.
        for (int i = 0; i < this.candidateTrails.size(); i++)
        {
            CandidateTrail trailA2 = this.candidateTrails.get(i);

            for (int j = i + 1; j < this.candidateTrails.size(); j++)
            {
                int beforeA = this.candidateTrails.get(i).segments.size();

                CandidateTrail trailB2 = this.candidateTrails.get(j);

                int beforeB = this.candidateTrails.get(j).segments.size();

                if (trailA2.equals(trailB2))
                {
                    continue;
                }

                GeoBounds boundsA = trailA2.getBounds();
                GeoBounds boundsB = trailB2.getBounds();

                boundsA.expand(500);
                boundsB.expand(500);

                // Log text for the pair; a merge replaces it with the second trail's change in
                // segment count.
                String test = "Intersect trails: SKIP, NO OVERLAP";

                if (boundsB.intersects(boundsA, false))
                {
                    Log.d("PathFinder", "Intersect trails: " + trailA2.id + ":" + trailB2.id);

                    try
                    {
                        trailA2.mergeWith(trailB2);
                    }
                    catch (RoutingException e)
                    {
                        // The debug snapshot is refreshed before the error leaves prepareTrails.
                        e.debugInfo = this.buildDebugInfo();
                        throw e;
                    }

                    Log.d("PathFinder", "Trail " + trailA2.id + " from " + beforeA + " to " + this.candidateTrails.get(i).segments.size());
                    test = "Trail " + trailB2.id + " from " + beforeB + " to " + this.candidateTrails.get(j).segments.size();
                }

                Log.d("PathFinder", test);
            }
        }

        for (CandidateTrail trail : this.candidateTrails)
        {
            String trailLabel = (trail.name.trim().length() == 0 ? "Unnamed trail" : trail.name) + " " + trail.segments.size() + " segments";
            Log.d("PathFinder", "" + trail.id + ": " + trailLabel);
        }
    }

    /**
     * Each segment's first and last points become nodes, shared by exact coordinates, and are
     * joined by an edge each way whose data is the segment itself. Source and destination nodes
     * are then looked up by coordinates, and stay null when nothing matches.
     */
    private void buildGraph()
    {
        Log.d("PathFinder", "Create graph");

        this.graph = new Graph();

        for (CandidateTrail trail : this.candidateTrails)
        {
            for (Segment seg : trail.segments)
            {
                // Reads both ends of each segment, so every segment must hold at least one point.
                Segment.SegmentPoint segFrom = seg.get(0);
                Segment.SegmentPoint segTo = seg.get(seg.size() - 1);

                Log.d("PathFinder", "Trail " + trail.id + " segment 0");

                GeoPath path = seg.toPath();
                GeoPath.PathStatistics stats = path.getStats();

                // weightTo is the cost of travelling in point order and weightFrom the cost of the
                // reverse. SHORTEST uses the length in metres both ways. FASTEST uses duration and
                // reverseDuration truncated to int, so the two directions can differ.
                double weightTo = stats.lengthMeters;
                double weightFrom = weightTo;

                if (this.mode == Mode.FASTEST)
                {
                    weightTo = (int) stats.duration;
                    weightFrom = (int) stats.reverseDuration;
                }

                Graph.Node nodeFrom = new Graph.Node();
                nodeFrom.data = new double[]{segFrom.longitude, segFrom.latitude};

                Graph.Node nodeTo = new Graph.Node();
                nodeTo.data = new double[]{segTo.longitude, segTo.latitude};

                Graph.Node existingNodeFrom = null;

                // Linear scans over all nodes find an existing node for each end, so building
                // grows quadratically with node count. Reusing nodes is what connects segments
                // from different trails.
                for (Graph.Node checkNode : this.graph)
                {
                    if (checkNode.data instanceof double[])
                    {
                        double[] nodeCoords = (double[]) checkNode.data;

                        if (nodeCoords[0] == segFrom.longitude && nodeCoords[1] == segFrom.latitude)
                        {
                            existingNodeFrom = checkNode;

                            break;
                        }
                    }
                }

                Graph.Node existingNodeTo = null;

                for (Graph.Node checkNode : this.graph)
                {
                    if (checkNode.data instanceof double[])
                    {
                        double[] nodeCoords = (double[]) checkNode.data;

                        if (nodeCoords[0] == segTo.longitude && nodeCoords[1] == segTo.latitude)
                        {
                            existingNodeTo = checkNode;

                            break;
                        }
                    }
                }

                String log = "";

                // There are four cases, depending on which ends already have nodes. In each, the
                // two ends are linked both ways with the same segment, and only new nodes are
                // added to the graph.
                if (existingNodeFrom != null && existingNodeTo != null)
                {
                    existingNodeFrom.addEdge(existingNodeTo, weightTo, seg);
                    existingNodeTo.addEdge(existingNodeFrom, weightFrom, seg);

                    log = "Both points already in graph: " + existingNodeFrom.toString() + " " + existingNodeTo.toString();
                }
                else
                {
                    if (existingNodeFrom != null)
                    {
                        existingNodeFrom.addEdge(nodeTo, weightTo, seg);
                        nodeTo.addEdge(existingNodeFrom, weightFrom, seg);

                        Graph.Node checkedNodeTo = this.graph.addNode(nodeTo);

                        log = "First point already in graph: " + existingNodeFrom.toString() + " " + checkedNodeTo.toString();
                    }
                    else
                    {
                        if (existingNodeTo != null)
                        {
                            existingNodeTo.addEdge(nodeFrom, weightFrom, seg);
                            nodeFrom.addEdge(existingNodeTo, weightTo, seg);

                            Graph.Node checkedNodeFrom = this.graph.addNode(nodeFrom);

                            log = "Second point already in graph: " + checkedNodeFrom.toString() + " " + existingNodeTo.toString();
                        }
                        else
                        {
                            nodeFrom.addEdge(nodeTo, weightTo, seg);
                            nodeTo.addEdge(nodeFrom, weightFrom, seg);

                            Graph.Node checkedNodeFrom = this.graph.addNode(nodeFrom);
                            Graph.Node checkedNodeTo = this.graph.addNode(nodeTo);

                            log = "None of the points already in graph: " + checkedNodeFrom.toString() + " " + checkedNodeTo.toString();
                        }
                    }
                }

                Log.d("PathFinder", log);
            }
        }

        // Source and destination are reset and then matched by exact coordinates.
        this.graph.source = null;

        for (Graph.Node checkNode : this.graph)
        {
            if (checkNode.data instanceof double[])
            {
                double[] nodeCoords = (double[]) checkNode.data;

                if (nodeCoords[0] == this.source.getLatitude() && nodeCoords[1] == this.source.getLongitude())
                {
                    this.graph.source = checkNode;

                    break;
                }
            }
        }

        this.graph.destination = null;

        for (Graph.Node checkNode : this.graph)
        {
            if (checkNode.data instanceof double[])
            {
                double[] nodeCoords = (double[]) checkNode.data;

                if (nodeCoords[0] == this.destination.getLatitude() && nodeCoords[1] == this.destination.getLongitude())
                {
                    this.graph.destination = checkNode;

                    break;
                }
            }
        }
    }

    /**
     * Total number of segments over all candidate trails, used by toString.
     */
    public int countSegments()
    {
        int count = 0;

        for (CandidateTrail trail : this.candidateTrails)
        {
            count += trail.segments.size();
        }

        return count;
    }

    /**
     * Ids of the current candidate trails, in selection order.
     */
    public ArrayList<Long> getTrailIds()
    {
        ArrayList<Long> ids = new ArrayList<>();

        for (CandidateTrail trail : this.candidateTrails)
        {
            ids.add(trail.id);
        }

        return ids;
    }

    @Override
    public String toString()
    {
        return "From: " +
                (this.source == null ? "null" : this.source.toString()) +
                " to: " +
                (this.destination == null ? "null" : this.destination.toString()) +
                " " +
                this.getTrailIds().size() + " trails" +
                " " +
                this.countSegments() + " segments" +
                " mode: " +
                this.mode.name()
                +
                " graph: " + (this.graph == null ? "null" : this.graph.toString());
    }

    /**
     * Snapshot of the current state for errors and debugging. It works before a graph exists,
     * leaving nodes empty then.
     */
    public DebugInfo buildDebugInfo()
    {
        DebugInfo debugInfo = new DebugInfo();

        if (this.graph != null)
        {
            for (Graph.Node n : this.graph)
            {
                DebugInfo.DebugNode debugNode = new DebugInfo.DebugNode();

                debugNode.nodeIndex = n.index;

                if (n.data instanceof double[])
                {
                    // The coordinate array is shared with the node, not copied.
                    debugNode.nodeCoords = (double[]) n.data;
                }

                for (Graph.Edge edge : n.edges)
                {
                    debugNode.neighbourIds.add(edge.target.index);
                }

                debugInfo.nodes.add(debugNode);
            }
        }

        debugInfo.trailIds = this.getTrailIds();

        debugInfo.debugTrails = new ArrayList<>();
        debugInfo.debugBounds = new GeoBounds(this.bounds);

        debugInfo.resultTrails = this.buildResultTrails();

        return debugInfo;
    }

    /**
     * Returns a new Trail built from the first trail with this id, so callers such as toTrail can
     * replace its path without touching allTrails; returns null when the id is absent.
     */
    public Trail copyTrail(long id)
    {
        for (Trail trail : this.allTrails)
        {
            if (trail.id == id)
            {
                return new Trail(trail);
            }
        }

        return null;
    }

    /**
     * Returns the stored instance itself, so changes made through it affect allTrails.
     */
    public Trail findTrail(long id)
    {
        for (Trail trail : this.allTrails)
        {
            if (trail.id == id)
            {
                return trail;
            }
        }

        return null;
    }

    public CandidateTrail findCandidateTrail(long id)
    {
        for (CandidateTrail trail : this.candidateTrails)
        {
            if (trail.id == id)
            {
                return trail;
            }
        }

        return null;
    }

    /**
     * Reads the two distance limits from a config object. Each key is read separately, so a
     * missing key leaves only that limit at its previous value.
     */
    public static void loadConfig(JSONObject config)
    {
        try
        {
            maxLocationsDistance = config.getInt("max_locations_distance");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            maxLocationsDistanceWithoutSummit = config.getInt("max_locations_distance_without_summit");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}

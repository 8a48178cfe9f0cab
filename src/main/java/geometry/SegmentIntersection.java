/*
 * Classifies how two segments, each given by two endpoints, relate in the x-y plane, and stores
 * the result in type and, for touching or crossing cases, in intersection. All the work happens in
 * the four-point constructor. It tests for identical segments first, then for shared endpoints,
 * then handles vertical segments by x equality, and finally solves the general case through Line.
 * The no-argument constructor leaves type NONE with no point.
 */
package geometry;

public class SegmentIntersection
{
    /**
     * The numeric values 1 to 7 follow declaration order and are not read in this file.
     */
    public enum IntersectionType {
        EQUAL(1),
        COLINEAR(2),
        PARALLEL(3),
        NONE(4),
        COINCIDENT_ENDPOINTS(5),
        INTERSECTED(6),
        ON_ENDPOINT(7);


        public int value;

        IntersectionType(int _i) {
            value = 0;
            value = _i;
        }
    }

    /**
     * intersection stays null for EQUAL, COLINEAR, PARALLEL and NONE.
     */
    public IntersectionType type;
    public Point3D intersection;

    private Point3D start1;
    private Point3D end1;
    private Point3D start2;
    private Point3D end2;

    public SegmentIntersection() {
        start1 = null;
        end1 = null;
        start2 = null;
        end2 = null;

        type = IntersectionType.NONE;
        intersection = null;
    }

    public SegmentIntersection(Point3D p1, Point3D p2, Point3D p3, Point3D p4) {
        start1 = null;
        end1 = null;
        start2 = null;
        end2 = null;

        type = IntersectionType.NONE;
        intersection = null;

        start1 = p1;
        end1 = p2;

        start2 = p3;
        end2 = p4;

        // Verticality is decided by exact x equality.
        boolean isLine1Vertical = (start1.x == end1.x);
        boolean isLine2Vertical = (start2.x == end2.x);

        // The same endpoints in either order count as EQUAL, for example (0,0)-(1,1) against
        // (1,1)-(0,0).
        if ((start1.isSamePoint(start2) && end1.isSamePoint(end2))
            ||
            (start1.isSamePoint(end2) && end1.isSamePoint(start2))
           )
        {
            type = IntersectionType.EQUAL;
            return;
        } else if (start1.isSamePoint(start2) || start1.isSamePoint(end2)
            || end1.isSamePoint(start2) || end1.isSamePoint(end2)) {

            // This runs before any slope math, so segments that share an endpoint report that
            // point even if they also overlap further along; z is compared here too.
            type = IntersectionType.COINCIDENT_ENDPOINTS;

            // The copied point is the first shared endpoint found in this test order.
            if (start1.isSamePoint(start2)) {
                intersection = new Point3D(start1);
            } else if (start1.isSamePoint(end2)) {
                intersection = new Point3D(start1);
            } else if (end1.isSamePoint(start2)) {
                intersection = new Point3D(end1);
            } else if (end1.isSamePoint(end2)) {
                intersection = new Point3D(end1);
            }

            return;
        }

        double intersectionX = 0;
        double intersectionY = 0;

        double minX = 0;
        double minY = 0;
        double maxX = 0;
        double maxY = 0;

        if (isLine1Vertical || isLine2Vertical) {
            if (isLine1Vertical && isLine2Vertical) {
                // Two vertical segments on the same x are COLINEAR whether or not their y ranges
                // overlap; on different x they are PARALLEL.
                if (start1.x == start2.x) {
                    type = IntersectionType.COLINEAR;
                } else {
                    type = IntersectionType.PARALLEL;
                }
                return;
            } else if (isLine2Vertical) {
                // Segment 2 is vertical, so the crossing lies at its x and takes line1's y there.
                // For (0,0)-(4,4) against (2,-1)-(2,5) this gives (2,2), which is inside both
                // segments but at no endpoint, so the INTERSECTED test below handles it.
                Line line1 = new Line(start1, end1);

                intersectionX = start2.x;
                intersectionY = line1.slope * intersectionX + line1.intercept;

                minX = Math.min(start1.x, end1.x);
                maxX = Math.max(start1.x, end1.x);
                minY = Math.min(start2.y, end2.y);
                maxY = Math.max(start2.y, end2.y);

                if (intersectionX >= minX && intersectionX <= maxX && intersectionY >= minY && intersectionY <= maxY) {
                    // A crossing is ON_ENDPOINT when it sits at either end of the vertical
                    // segment's y span or at either end of the other segment's x span.
                    if (intersectionY == start2.y || intersectionY == end2.y
                            || intersectionX == minX || intersectionX == maxX) {
                        intersection = new Point3D(intersectionX, intersectionY);
                        type = IntersectionType.ON_ENDPOINT;
                        return;
                    }
                }
            } else if (isLine1Vertical) {
                Line line2 = new Line(start2, end2);

                intersectionX = start1.x;
                intersectionY = line2.slope * intersectionX + line2.intercept;

                minX = Math.min(start2.x, end2.x);
                maxX = Math.max(start2.x, end2.x);
                minY = Math.min(start1.y, end1.y);
                maxY = Math.max(start1.y, end1.y);

                if (intersectionX >= minX && intersectionX <= maxX && intersectionY >= minY && intersectionY <= maxY) {
                    if (intersectionY == start1.y || intersectionY == end1.y
                            || intersectionX == minX || intersectionX == maxX) {
                        intersection = new Point3D(intersectionX, intersectionY);
                        type = IntersectionType.ON_ENDPOINT;
                        return;
                    }
                }
            }

            // Both single-vertical branches reach this test when they find no endpoint touch; the
            // x bounds are strict because equality was handled above.
            if (intersectionX > minX && intersectionX < maxX && intersectionY >= minY && intersectionY <= maxY) {
                intersection = new Point3D(intersectionX, intersectionY);
                type = IntersectionType.INTERSECTED;
            } else {
                type = IntersectionType.NONE;
            }
        } else {
            Line line1 = new Line(start1, end1);
            Line line2 = new Line(start2, end2);

            // Uses exact double comparison, so lines that differ only by rounding go to the
            // crossing branch.
            if (line1.slope == line2.slope && line1.intercept == line2.intercept) {
                type = IntersectionType.COLINEAR;
            } else if (line1.slope == line2.slope) {
                type = IntersectionType.PARALLEL;
            } else {
                // Solves slope1 * x + b1 = slope2 * x + b2; for y = x and y = -x + 4 this gives x
                // = (4 - 0) / (1 - (-1)) = 2 and y = 2.
                intersectionX = (line2.intercept - line1.intercept) / (line1.slope - line2.slope);
                intersectionY = line1.slope * intersectionX + line1.intercept;

                // In this branch minY and maxY hold segment 2's x range, not y values; for two
                // non-vertical lines, an x inside both x ranges puts the point on both segments.
                minX = Math.min(start1.x, end1.x);
                minY = Math.min(start2.x, end2.x);
                maxX = Math.max(start1.x, end1.x);
                maxY = Math.max(start2.x, end2.x);

                // A crossing at any endpoint's x, within both x-ranges, counts as ON_ENDPOINT.
                // This is checked before the range test.
                if ((intersectionX == start1.x || intersectionX == end1.x
                        || intersectionX == start2.x || intersectionX == end2.x)
                        && intersectionX >= minX && intersectionX <= maxX
                        && intersectionX >= minY && intersectionX <= maxY) {
                    intersection = new Point3D(intersectionX, intersectionY);
                    type = IntersectionType.ON_ENDPOINT;
                    return;
                }

                // A crossing below either segment's x range or above either one is NONE; every
                // other crossing is INTERSECTED.
                if (intersectionX < minX || intersectionX < minY) {
                    type = IntersectionType.NONE;
                } else if (intersectionX > maxX || intersectionX > maxY) {
                    type = IntersectionType.NONE;
                } else {
                    type = IntersectionType.INTERSECTED;
                    intersection = new Point3D(intersectionX, intersectionY);
                }
            }
        }
    }

    /**
     * Produces text such as "INTERSECTED Point{x=2.0, y=2.0, z=0.0}", or just the type name when
     * there is no point.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(type.name());

        if (intersection != null) {
            b.append(" ").append(intersection.toString());
        }

        return b.toString();
    }
}

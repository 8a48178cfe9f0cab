/*
 * Describes a line as y = slope * x + intercept, computed from the x and y of two points; z is
 * ignored.
 */
package geometry;

public class Line {
    public double slope;
    public double intercept;

    public Line() {
        slope = 0;
        intercept = 0;
    }

    public Line(Point3D p1, Point3D p2) {
        setPoints(p1, p2);
    }

    /**
     * Points with equal x take the vertical branch, which avoids dividing by zero.
     */
    public void setPoints(final Point3D p1, final Point3D p2) {
        if (p1.x == p2.x) {
            // verical line
            slope = Double.MAX_VALUE; // REVISIT!
            intercept = p1.y - slope * p1.x;
            return;
        }

        slope = (p1.y - p2.y) / (p1.x - p2.x);
        intercept = p1.y - slope * p1.x;
    }
}

/*
 * Mutable point with constructors for the origin, a 2D point with z left at 0, and a copy, plus
 * exact equality and debug text.
 */
package geometry;

public class Point3D {
    public double x;
    public double y;
    public double z;

    public Point3D() {
        x = 0;
        y = 0;
        z = 0;
    }

    public Point3D(double _x, double _y) {
        this();
        x = _x;
        y = _y;
    }

    public Point3D(Point3D _p) {
        this();
        x = _p.x;
        y = _p.y;
        z = _p.z;
    }

    /**
     * Compares all three axes with exact double equality, so values that differ only by rounding,
     * such as 0.1 + 0.2 and 0.3, do not match.
     */
    public boolean isSamePoint(Point3D _pt) {
        return (x == _pt.x && y == _pt.y && z == _pt.z);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Point{")
            .append("x=").append(x)
            .append(", y=").append(y)
            .append(", z=").append(z)
            .append("}");

        return b.toString();
    }
}

package d;

/**
 * Version made of three components, each in the range 0..255, compared by their packed value.
 */
public final class c_2 implements Comparable<c_2> {

    public static final c_2 n = d_2.a();

    private final int q;
    private final int r;
    private final int s;

    private final int p;

    public c_2(int major, int minor, int patch) {
        this.q = major;
        this.r = minor;
        this.s = patch;
        this.p = d(major, minor, patch);
    }

    private int d(int major, int minor, int patch) {
        if (0 <= major && major <= 255 &&
            0 <= minor && minor <= 255 &&
            0 <= patch && patch <= 255) {
            // Packs each component into its own byte: 1.2.3 becomes 65536 + 512 + 3 = 66051.
            return (major << 16) + (minor << 8) + patch;
        } else throw new IllegalArgumentException("Version components are out of range: " + major + "." + minor + "." + patch);
    }

    /**
     * @param other version to be compared
     * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(c_2 other) {
        // Packed values lie between 0 and 16777215, so the subtraction cannot overflow.
        return p - other.p;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        c_2 that = other instanceof c_2 ? (c_2) other : null;
        // Equality uses the packed value, which matches hashCode() and compareTo().
        return that != null && this.p == that.p;
    }

    @Override
    public int hashCode() {
        return p;
    }

    @Override
    public String toString() {
        return q + "." + r + "." + s;
    }

    public static final a_2 o = new a_2(null);

    public static final class a_2 {
        private a_2() {}

        public a_2(d.m.c.f marker) {
            this();
        }
    }
}

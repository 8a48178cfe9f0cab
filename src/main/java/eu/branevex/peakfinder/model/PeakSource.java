package eu.branevex.peakfinder.model;

/**
 * Źródło z którego pochodzą dane na temat punktu.
 */
public enum PeakSource {
    /**
     * Informacje pobrane z wikipedii
     */
    WIKIPEDIA("wiki"),

    /**
     * Informacje pobrane z OSM
     */
    OSM("osm"),

    /**
     * Punkt pochodzi ze źródła PeakFinder
     */
    PEAK_FINDER("pf");

    public String value = "";
    PeakSource(String value) {
        this.value = value;
    }

    /**
     * Matches the short code, ignoring case and surrounding spaces, so " OSM " gives OSM. Null or
     * unknown text returns null.
     */
    public static PeakSource fromString(String text) {
        if (text != null) {
            for (PeakSource b : PeakSource.values()) {
                if (b.value.trim().toLowerCase().equals(text.trim().toLowerCase())) {
                    return b;
                }
            }
        }
        return null;
    }
}

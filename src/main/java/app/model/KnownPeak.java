package app.model;

public enum KnownPeak {

	/**
	 * Latitude and longitude are decimal degrees, with positive values north and east.
	 */
	TOPOLCANY_MOST("Topolcany most", 48.560202, 18.166965, 175),

	VELKY_TRIBEC("Velky Tribec", 48.469117, 18.239642, 830),

	MOUNT_EVEREST("Mount Everest", 27.988056, 86.925278, 8848);


	/**
	 * This field holds the display label. Enum.name() still returns the constant's identifier.
	 */
	public String name = "";

	public double latitude = 0.0;

	public double longitude = 0.0;

	public double elevation = 0.0;

	/**
	 * Peak class
	 *
	 * @param peak_name - peak name
	 * @param lat       - latitude
	 * @param lon       - longtitude
	 * @param peak_elev - peak elevation
	 */
	private KnownPeak(String peak_name, double lat, double lon, double peak_elev) {
		this.name = peak_name;
		this.latitude = lat;
		this.longitude = lon;
		this.elevation = peak_elev;
	}
}

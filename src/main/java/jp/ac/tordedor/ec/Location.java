package jp.ac.tordedor.ec;

/**
 * A named place; latitude and longitude are kept as the strings given, and may be null.
 */
public class Location {
	private String name;
	private String latitude;
	private String longitude;

	/**
	 * Coordinates are stored unparsed, so no range or format is checked here.
	 */
	public Location(String name, String latitude, String longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}
}

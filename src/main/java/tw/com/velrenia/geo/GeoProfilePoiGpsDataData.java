package tw.com.velrenia.geo;

/**
 * A place as a geo: URI carries it; coordinates in millionths of a degree, -1 when unknown.
 */
public class GeoProfilePoiGpsDataData {
	public String name;
	public String tel;
	public String address;
	public String photoUrl;
	public GpsDataData gpsDataData = new GpsDataData();

	public static class GpsDataData {
		/**
		 * -1 marks an unknown coordinate; elevation has no such marker and defaults to 0.
		 */
		public int x = -1;
		public int y = -1;
		public int elevation;
	}
}

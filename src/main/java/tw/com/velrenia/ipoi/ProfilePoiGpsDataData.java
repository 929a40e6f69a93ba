/*
 * Holds one POI as a Serializable object tree so it can be stored as a single blob. The nested
 * category and coordinate objects are created up front, and the coordinates are kept as strings.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

/**
 * One POI as the profile keeps it; stored whole as the IPOI_DATA blob.
 */
public class ProfilePoiGpsDataData implements Serializable {
	private static final long serialVersionUID = 1L;

	public Integer id;
	public String name;
	public String tel;
	public String address;
	public String createTime;
	public String description;
	public Integer visibility;
	public Category category = new Category();
	public GpsDataData gpsDataData = new GpsDataData();

	public static class Category implements Serializable {
		private static final long serialVersionUID = 1L;
		public Integer id;
	}

	public static class GpsDataData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String x;
		public String y;
	}
}

package tw.com.velrenia.ipoi;

/**
 * One row of the companion app's POI table: its local id, the flat columns and the POI blob.
 */
public class LocalProfilePoiGpsDataData {
	public String LocalID;
	public String PoiID;
	public String PoiName;
	public String X;
	public String Y;
	/**
	 * Integer so a missing category can be null, unlike ChangeStatus.
	 */
	public Integer CategoryID;
	public int ChangeStatus;
	public ProfilePoiGpsDataData PoiData;
}

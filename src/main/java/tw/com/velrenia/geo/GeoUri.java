/*
 * Converts between geo: URIs and a GeoProfilePoiGpsDataData place record that holds coordinates as
 * integer millionths of a degree, with y for latitude and x for longitude. parse(Uri) fills the
 * record from the URI text, while parse(GeoProfilePoiGpsDataData) wraps a record built elsewhere.
 * Each string getter first calls prepareUri, which builds and caches a title and two URI strings:
 * an RFC 5870 form with name, address, tel and photoUrl parameters, and a Google Maps form with a
 * "?q=" search. Parameters other than name, tel and photoUrl go into geoExtraParams.
 */
package tw.com.velrenia.geo;

import android.net.Uri;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoUri  {
	private final static int MIN_MEANINGFUL_PARAM_VALUE = 3;
	/**
	 * extractParams ignores a parameter string of this length or shorter, so "a=b" (3 characters)
	 * is skipped while "a=bc" is read.
	 */
	private final static int MIN_MEANINGFUL_PARAMS_STRING = MIN_MEANINGFUL_PARAM_VALUE;
	private final static String SCHEME_GEO = "geo";
	
	private static Pattern rfc5870Pattern = null;
	private static Pattern googleMapsPattern = null;
	private static Pattern dotRemoverPattern = null;
	
	private Uri uri;
	protected GeoProfilePoiGpsDataData profilePoiGpsDataData = null;
	/**
	 * Created only when a key other than name, tel or photoUrl, or a "q=" query, is found, and
	 * stays null otherwise.
	 */
	protected HashMap<String, String> geoExtraParams = null; 
	
	protected String title = null;
	protected String stringUriRfc5870 = null;
	protected String stringUriGoogleMaps = null;

	private GeoUri() {
	}
	
	/**
	 * Tries the form with ';' parameters first and then the form with an optional '?' query; any
	 * other text throws IllegalArgumentException. The asserts run only when assertions are
	 * enabled.
	 */
	public static GeoUri parse(Uri uriIn) {
		assert ( uriIn.getScheme().equals(SCHEME_GEO));
        assert(uriIn.isAbsolute());		

        if (null == dotRemoverPattern) {
        	dotRemoverPattern = Pattern.compile("\\.");        	
        }
        
        GeoUri ret = new GeoUri();
        
        ret.uri = uriIn;        
		String uriPathStr = ret.uri.getSchemeSpecificPart();  			// ex. "lat,lng,alt;name=...;tel=..."
		
		if (null == rfc5870Pattern) {
	        // Group 1 is latitude with up to two integer digits, group 4 is longitude with up to
	        // three, group 8 is an optional whole-number altitude after a second comma, and group
	        // 9 is everything after the ';' that follows. The lazy gaps let stray characters
	        // through between these parts.
	        rfc5870Pattern = Pattern.compile("(-?\\d{1,2}(\\.)?(\\d){0,9}).*?,(-?\\d{1,3}(\\.)?(\\d){0,9}).*?(,(\\d{1,6})){0,1}.*?;(.*)");			
		}
		
		Matcher matcher = rfc5870Pattern.matcher(uriPathStr);
        if (matcher.matches()) {
        	ret.profilePoiGpsDataData = new GeoProfilePoiGpsDataData();
        	// Degrees become integer millionths by rounding to six decimals and deleting the dot,
        	// so "25.033" formats as "25.033000" and becomes 25033000, and "-3.5" becomes
        	// -3500000. Locale.US keeps the decimal separator a dot.
        	ret.profilePoiGpsDataData.gpsDataData.y =  Integer.valueOf(dotRemoverPattern.matcher(String.format(Locale.US, "%.6f", Double.valueOf(matcher.group(1)).doubleValue())).replaceAll(""));
        	ret.profilePoiGpsDataData.gpsDataData.x =  Integer.valueOf(dotRemoverPattern.matcher(String.format(Locale.US, "%.6f", Double.valueOf(matcher.group(4)).doubleValue())).replaceAll(""));
        	// Altitude goes through the same scaling, so "120" is stored as 120000000. Without an
        	// altitude the value is 0.
        	ret.profilePoiGpsDataData.gpsDataData.elevation =  null!=matcher.group(8)?Integer.valueOf(dotRemoverPattern.matcher(String.format(Locale.US, "%.6f", Double.valueOf(matcher.group(8)).doubleValue())).replaceAll("")):0;
        	// This call must come after profilePoiGpsDataData is created, because extractParams
        	// writes name, tel and photoUrl into it.
        	ret.extractParams(matcher.group(9));
		} else {

			if (null == googleMapsPattern) {
				// Tried only when no ';' is present: coordinates then '?' or the end, with an optional "q="
				// in group 9 and the rest in group 10.
				googleMapsPattern = Pattern.compile("(-?\\d{1,2}(\\.)?(\\d){0,9}).*?,(-?\\d{1,3}(\\.)?(\\d){0,9}).*?(,(\\d{1,6})){0,1}.*?(?:\\?|$)(q=){0,1}(.*)");
			}

			matcher = googleMapsPattern.matcher(uriPathStr);
			if (matcher.matches()) {
				ret.profilePoiGpsDataData = new GeoProfilePoiGpsDataData();
				ret.profilePoiGpsDataData.gpsDataData.y =  Integer.valueOf(dotRemoverPattern.matcher(String.format(Locale.US, "%.6f", Double.valueOf(matcher.group(1)).doubleValue())).replaceAll(""));
				ret.profilePoiGpsDataData.gpsDataData.x =  Integer.valueOf(dotRemoverPattern.matcher(String.format(Locale.US, "%.6f", Double.valueOf(matcher.group(4)).doubleValue())).replaceAll(""));
				ret.profilePoiGpsDataData.gpsDataData.elevation =  null!=matcher.group(8)?Integer.valueOf(dotRemoverPattern.matcher(String.format(Locale.US, "%.6f", Double.valueOf(matcher.group(8)).doubleValue())).replaceAll("")):0;
				// Without "q=" the tail is read as key=value pairs. With it, the whole tail
				// becomes the single "q" entry: "geo:25,121?q=Taipei+101" gives "Taipei 101",
				// because URLDecoder turns '+' into a space.
				if (null==matcher.group(9))
					ret.extractParams(matcher.group(10));
				else {
					assert(null==ret.geoExtraParams);
					ret.geoExtraParams = new HashMap<String, String>();
					ret.geoExtraParams.put("q", URLDecoder.decode(matcher.group(10)).trim());
				}
			} else throw new IllegalArgumentException("Parsing failed - syntax error of given geo URI");
		}
        
		return ret;
	}
	
	/**
	 * Keeps a reference to the caller's record rather than a copy, so edits made to it before the
	 * first string getter show up in the built URIs. getUri returns null for instances made here.
	 */
	public static GeoUri parse(GeoProfilePoiGpsDataData profilePoiGpsDataData) {
		assert((null!=profilePoiGpsDataData.gpsDataData && profilePoiGpsDataData.gpsDataData.x!=-1 && profilePoiGpsDataData.gpsDataData.y!=-1) || null!=profilePoiGpsDataData.name || null!=profilePoiGpsDataData.tel || null!=profilePoiGpsDataData.address);
		GeoUri ret = new GeoUri();
		
		ret.profilePoiGpsDataData = profilePoiGpsDataData;
				        	
		return ret;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	
	public GeoProfilePoiGpsDataData getProfilePoiGpsDataData() {
		return profilePoiGpsDataData;
	}
	
	public HashMap<String, String> getGeoExtraParams() {
		return geoExtraParams;
	}
		
	/**
	 * Splits on '&' or ';', and uses a piece only when splitting it on '=' gives exactly two
	 * parts, so "flag", "a=" and "a=b=c" are dropped. Values are URL-decoded and trimmed, and a
	 * repeated key keeps its last value.
	 */
	private void extractParams(String paramsIn) {
		if (paramsIn.length() > MIN_MEANINGFUL_PARAMS_STRING)  {
			String[] params = paramsIn.split("(&|;)");
			for (String param : params) {
				String singleParam[] = param.split("=");
				if (singleParam.length == 2) {
						if (singleParam[0].equals("name"))
							profilePoiGpsDataData.name = URLDecoder.decode(singleParam[1]).trim();
						else if (singleParam[0].equals("tel"))
							profilePoiGpsDataData.tel = URLDecoder.decode(singleParam[1]).trim();					
						else if (singleParam[0].equals("photoUrl"))
							profilePoiGpsDataData.photoUrl = URLDecoder.decode(singleParam[1]).trim();
						else {
							if (null==geoExtraParams)
								geoExtraParams = new HashMap<String, String>();
							geoExtraParams.put(singleParam[0], URLDecoder.decode(singleParam[1]).trim());
						}
				}
			}
		}
	}
	
	/**
	 * Turns millionths of a degree back into six-decimal degrees, latitude first: 25033000 and
	 * 121565000 give "25.033000,121.565000".
	 */
	public static String toCoordinateString(double microDegreesLatIn, double microDegreesLngIn) {		
		return String.format(Locale.US, "%.06f", Double.valueOf(microDegreesLatIn/1000000.0)) + "," + String.format(Locale.US, "%.06f", Double.valueOf(microDegreesLngIn/1000000.0));
	}
	public static StringBuilder toCoordinateStringBuilder(double microDegreesLatIn, double microDegreesLngIn) {		
		return  new StringBuilder().append(String.format(Locale.US, "%.06f", Double.valueOf(microDegreesLatIn/1000000.0))).append(",").append(String.format(Locale.US, "%.06f", Double.valueOf(microDegreesLngIn/1000000.0)));
	}
	private void prepareUri() {
		// The cached RFC 5870 string marks the work as done. If the check below fails, both
		// strings stay null and every later call runs the check again.
		if (null==stringUriRfc5870) {
			assert(stringUriGoogleMaps==null);
			StringBuilder ret; 			
			// Without usable coordinates the place is written at 0,0, where a map app looks it up by
			// the name, address or tel that follow (the factory asks for coordinates or one of these).
			boolean located = null!=profilePoiGpsDataData.gpsDataData  && profilePoiGpsDataData.gpsDataData.x != -1 && profilePoiGpsDataData.gpsDataData.y != -1;
			if (located || null!=profilePoiGpsDataData.name || null!=profilePoiGpsDataData.address || null!=profilePoiGpsDataData.tel) {
				ret = located ? toCoordinateStringBuilder(profilePoiGpsDataData.gpsDataData.y, profilePoiGpsDataData.gpsDataData.x) : new StringBuilder("0,0");

				StringBuilder ret2 = new StringBuilder(ret);
	
				ret.insert(0, "geo:");
				ret2.insert(0, "geo:");
				ret.append(";");
				ret2.append("?q=");
				// pos is where the first parameter starts in ret. ret2 is two characters longer at
				// this point ("?q=" against ";"), so its first term starts at pos+2.
				final int pos = ret.length();
	
				// Name, address and tel are added in this order, as "&key=value" to ret and
				// "+value" to ret2. title takes the first of them that is present.
				if (null!=profilePoiGpsDataData.name) {
					String encoded = URLEncoder.encode(profilePoiGpsDataData.name);
					ret.append("&name=").append(encoded);
					ret2.append("+").append(encoded);
					if (null==title) title = profilePoiGpsDataData.name ;
				}
				if (null!=profilePoiGpsDataData.address) {
					String encoded = URLEncoder.encode(profilePoiGpsDataData.address);
					ret.append("&address=").append(encoded);
					ret2.append("+").append(encoded);
					if (null==title) title = profilePoiGpsDataData.address;
				}			
				if (null!=profilePoiGpsDataData.tel) {
					String encoded = URLEncoder.encode(profilePoiGpsDataData.tel);
					ret.append("&tel=").append(encoded);
					ret2.append("+").append(encoded);
					if (null==title) title = profilePoiGpsDataData.tel;
				}								
		
				if (null!=profilePoiGpsDataData.photoUrl) {					
					ret.append("&photoUrl=").append(URLEncoder.encode(profilePoiGpsDataData.photoUrl));
				}
					
				// drop the leading separator of the first appended parameter
				if (ret.length() > pos) {
					// Example with only name "Cafe": ret "geo:25.033000,121.565000;&name=Cafe"
					// loses its '&', and ret2 "...?q=+Cafe" loses its '+'. If only photoUrl was
					// added, ret2 keeps a bare "?q=".
					ret.deleteCharAt(pos);
					if (ret2.length() > pos+2)
						ret2.deleteCharAt(pos+2);
				}
				
				stringUriRfc5870 = ret.toString();
				stringUriGoogleMaps = ret2.toString();
			}
		}		
	}

	@Override
	public String toString() {
		prepareUri();
		return stringUriGoogleMaps.toString();
	}
	
	public String toStringRfc5870() {
		prepareUri();
		return stringUriRfc5870.toString();
	}	
	
	public String getTitle() {
		prepareUri();
		return title;
	}	
	
	public String getHyperLinkGoogleMaps() {
		prepareUri();
		return "<a href=\"" + stringUriGoogleMaps.toString() + "\">" + title + "</a>";
	}
	
	public String getHyperLinkRfc5870() {
		prepareUri();
		return "<a href=\"" + stringUriRfc5870.toString() + "\">" + title + "</a>";
	}		
}

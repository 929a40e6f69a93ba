package tw.com.velrenia.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUriTest {

    /** Both geo: forms give coordinates in millionths of a degree (lat in y) and the named parameters. */
    @Test
    public void parsesRfc5870AndGoogleMapsForms() {
        GeoUri rfc = GeoUri.parse(Uri.parse("geo:25.033,121.565,12;name=Taipei%20101;tel=0212345;zoom=15"));
        GeoProfilePoiGpsDataData p = rfc.getProfilePoiGpsDataData();
        assertEquals(25033000, p.gpsDataData.y);
        assertEquals(121565000, p.gpsDataData.x);
        assertEquals(12000000, p.gpsDataData.elevation);
        assertEquals("Taipei 101", p.name);
        assertEquals("0212345", p.tel);
        assertEquals("15", rfc.getGeoExtraParams().get("zoom"));

        GeoUri google = GeoUri.parse(Uri.parse("geo:25.033,121.565?q=Taipei+101"));
        assertEquals(25033000, google.getProfilePoiGpsDataData().gpsDataData.y);
        assertEquals(0, google.getProfilePoiGpsDataData().gpsDataData.elevation);
        assertEquals("Taipei 101", google.getGeoExtraParams().get("q"));
    }

    /** A place is written in both forms with the first parameter's separator dropped, and titled by its name. */
    @Test
    public void writesBothFormsFromAPlace() {
        GeoProfilePoiGpsDataData p = new GeoProfilePoiGpsDataData();
        p.gpsDataData.y = 25033000;
        p.gpsDataData.x = 121565000;
        p.name = "Taipei 101";
        p.tel = "0212345";
        GeoUri uri = GeoUri.parse(p);

        assertEquals("geo:25.033000,121.565000;name=Taipei+101&tel=0212345", uri.toStringRfc5870());
        assertEquals("geo:25.033000,121.565000?q=Taipei+101+0212345", uri.toString());
        assertEquals("Taipei 101", uri.getTitle());
        assertEquals("Taipei 101", GeoUri.parse(Uri.parse(uri.toStringRfc5870())).getProfilePoiGpsDataData().name);
    }

    /** A place known only by its name is written at 0,0, where a map app looks it up by that name. */
    @Test
    public void writesAPlaceWithoutCoordinatesAtZero() {
        GeoProfilePoiGpsDataData p = new GeoProfilePoiGpsDataData();
        p.name = "Taipei 101";
        GeoUri uri = GeoUri.parse(p);
        assertEquals("geo:0,0?q=Taipei+101", uri.toString());
        assertEquals("geo:0,0;name=Taipei+101", uri.toStringRfc5870());
        assertEquals("Taipei 101", uri.getTitle());
    }

    /** Bare and negative coordinates parse, and a comma decimal locale changes neither form. */
    @Test
    public void parsesBareNegativeCoordinatesInACommaLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            GeoProfilePoiGpsDataData p = GeoUri.parse(Uri.parse("geo:-33.8688,-70.5")).getProfilePoiGpsDataData();
            assertEquals(-33868800, p.gpsDataData.y);
            assertEquals(-70500000, p.gpsDataData.x);
            assertEquals("geo:-33.868800,-70.500000?q=", GeoUri.parse(p).toString());
        } finally {
            Locale.setDefault(saved);
        }
    }

    /** A geo: URI without coordinates is refused. */
    @Test
    public void refusesAUriWithoutCoordinates() {
        try {
            GeoUri.parse(Uri.parse("geo:somewhere?q=cafe"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

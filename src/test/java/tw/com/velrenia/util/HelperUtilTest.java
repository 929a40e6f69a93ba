/*
 * Checks HelperUtil's app version lookup through Robolectric's package manager and its conversion
 * between engine integers in millionths of a degree and the coordinate texts iPOI uses.
 */
package tw.com.velrenia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperUtilTest {

    /** The startup screen's check reads the companion app's version code; a missing app gives empty strings. */
    @Test
    public void installedAppGivesItsVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // The package is not installed yet, so both the version code and the version name come
        // back empty.
        assertArrayEquals(new String[] {"", ""}, HelperUtil.getInstalledApps("com.quaravel.services", context));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.quaravel.services";
        info.versionCode = 32;
        info.versionName = "3.2";
        // Installing through the shadow package manager lets the lookup find the package; the int
        // version code comes back as the text "32".
        shadowOf(context.getPackageManager()).installPackage(info);
        assertArrayEquals(new String[] {"32", "3.2"}, HelperUtil.getInstalledApps("com.quaravel.services", context));
    }

    /** Engine points and iPOI coordinate texts convert into each other; unusable input gives zeros. */
    @Test
    public void enginePointsAndCoordinateTextsConvertBothWays() {
        // 121512345 millionths give "121.512345", with six decimals kept.
        assertArrayEquals(new String[] {"121.512345", "25.012345"}, HelperUtil.EnginePointToString(121512345, 25012345));
        assertArrayEquals(new int[] {121512345, 25012345}, HelperUtil.iPOIPointToEnginePointString("121.512345", "25.012345"));
        // Shorter texts are padded, so "121.5" gives 121500000 and "25" gives 25000000.
        assertArrayEquals(new int[] {121500000, 25000000}, HelperUtil.iPOIPointToEnginePointString("121.5", "25"));
        // An x of 12 zeroes both texts, even though the y value is usable.
        assertArrayEquals(new String[] {"0", "0"}, HelperUtil.EnginePointToString(12, 25012345));
        // Text that is not a number, "east", zeroes both values.
        assertArrayEquals(new int[] {0, 0}, HelperUtil.iPOIPointToEnginePointString("east", "25"));
    }
}

package com.melridor.contract;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melridor.ui.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FitApplicationTest {

    /** The manifest names FitApplication; its start hands the app context to the UI helpers. */
    @Test
    public void startsFromTheManifest() {
        // Robolectric creates the application the manifest names. The UI helpers must hold that
        // very instance, not some other context.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FitApplication);
        assertSame(app, AppUtils.context);
    }
}

/*
 * Robolectric tests for the sync direction pages, the customer service mail reached from them, and
 * the system pairing directions. setUp starts a fresh local server with one account but does not
 * sign in. The mail test signs in itself because the mail body includes the account's email; the
 * pairing test runs signed out.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sync directions and the customer service mail they lead to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchHelpTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Start.pointAt(server);
        server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        // Cleared so each test's store comes only from its own sign-in, or stays unset in the test
        // that never signs in.
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void directionsPageThroughAndMailUsSendsTheAccountAndWatches() {
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
        DirectionActivity direction = Robolectric.buildActivity(DirectionActivity.class).setup().get();
        LinearLayout dots = direction.findViewById(R.id.ll_direction_pager_num);
        assertEquals(6, dots.getChildCount());
        ((ViewPager) direction.findViewById(R.id.pager_direction)).setCurrentItem(5);
        assertEquals(dots.getChildAt(5), direction.selectedIndicator);
        assertEquals(5, direction.currentPage);
        direction.onMailUsCicked(null);
        Intent toService = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomServiceActivity.class.getName(), toService.getComponent().getClassName());

        // Built with the intent the direction screen started, so whatever extras it set reach the
        // service screen.
        CustomServiceActivity service = Robolectric.buildActivity(CustomServiceActivity.class, toService).setup().get();
        service.onEMailTWClicked(null);
        // The mail's data URI as a string; the asserts pass it as their message, so a failure
        // prints the whole URI.
        String mail = shadowOf(app).getNextStartedActivity().getData().toString();
        assertTrue(mail, mail.contains("to=" + service.getString(R.string.STRING_M6_ALL_SERVICE_TW_EMAIL)));
        assertTrue(mail, mail.contains(service.getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_MELRIDOR_ACCOUNT) + " runner@example.com"));
    }

    @Test
    public void systemPairingDirectionsNameTheWatch() {
        DirectionForAndroidSystemPairingActivity pairing = Robolectric.buildActivity(DirectionForAndroidSystemPairingActivity.class,
                new Intent(app, DirectionForAndroidSystemPairingActivity.class).putExtra("intentFrom", "GoWatchXPRO")).setup().get();
        assertEquals(pairing.getString(R.string.STRING_M3_1_XPRO),
                ((android.widget.TextView) pairing.findViewById(R.id.tv_direction_systempair_title)).getText().toString());
        assertEquals(3, ((LinearLayout) pairing.findViewById(R.id.ll_directionforandroidsystempairing_pager_num)).getChildCount());
    }
}

/*
 * Robolectric tests of the rules and error paths under sign-in, profile set-up and the main
 * screen, each against a fresh local CloudServer holding one account. The sign-in tests compare
 * toasts with AppUtils.getErrorMessage for the matching code. The profile tests store a
 * UserProfile, open SetUserDataActivity without going on to the main screen, and drive one pager
 * page at a time through page(). The last test sends the update broadcast to MainActivity.
 */
package com.melridor.ui;

import static com.melridor.ui.MainFlowTest.EMAIL;
import static com.melridor.ui.MainFlowTest.PASSWORD;
import static com.melridor.ui.MainFlowTest.await;
import static com.melridor.ui.MainFlowTest.awaitStarted;
import static com.melridor.ui.MainFlowTest.openMain;
import static com.melridor.ui.MainFlowTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.UserProfile;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.ui.activity.LoginActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Rules and error paths the main flow's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowRulesTest {

    CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        Start.pointAt(cloud);
        // The account that signIn(EMAIL, PASSWORD) succeeds with; the error tests rely on it
        // existing with this password.
        cloud.addAccount(EMAIL, PASSWORD);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    // ---- sign-in errors: each shows the code's own message and keeps the login screen ----

    @Test
    public void signInErrorsShowTheirOwnMessages() throws Exception {
        LoginActivity wrong = signIn(EMAIL, "password2");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(AppUtils.getErrorMessage(403, "Wrong e-mail or password"), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        // Clears the last toast so the next await waits for a new one instead of matching the
        // previous error.
        ShadowToast.reset();
        signIn("", PASSWORD);
        await(() -> ShadowToast.getLatestToast() != null);
        // An empty e-mail must give the message for code 603, built with no server text.
        assertEquals(AppUtils.getErrorMessage(603, null), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        signIn(EMAIL, "");
        await(() -> ShadowToast.getLatestToast() != null);
        // An empty password must give the message for code 604.
        assertEquals(AppUtils.getErrorMessage(604, null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachLoginScreenShowsOnlyItsOwnForm() {
        LoginActivity main = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.edit_email));
        assertNull(main.findViewById(R.id.login_account));
        assertNull(main.findViewById(R.id.cb_login_declare));

        // A second LoginActivity in another package, with its own layout: the account form but no
        // e-mail field or login button.
        com.melridor.run.general.ui.LoginActivity watch =
                Robolectric.buildActivity(com.melridor.run.general.ui.LoginActivity.class).setup().get();
        assertNotNull(watch.findViewById(R.id.login_account));
        assertNull(watch.findViewById(R.id.edit_email));
        assertNull(watch.findViewById(R.id.btn_login));
    }

    @Test
    public void deletingTheLastStoredAccountHidesTheDropDown() throws Exception {
        // A successful sign-in stores the account in the history that the drop-down lists.
        signIn(EMAIL, PASSWORD);
        awaitStarted(SetUserDataActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.show_history).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.list_item);
        View row = list.getAdapter().getView(0, null, list);
        // Deletes the first row, which after one sign-in is the only one, so the popup closes, the
        // drop-down button hides and the stored history is empty.
        row.findViewById(R.id.img_delete).performClick();

        assertFalse(popup.isShowing());
        assertEquals(View.GONE, login.findViewById(R.id.show_history).getVisibility());
        assertTrue(MelridorUtils.getDatabase(login).getAccountHistories().isEmpty());
    }

    // ---- profile set-up rules ----

    private SetUserDataActivity editProfile(UserProfile stored) {
        // Stores the profile before the screen opens, so the screen starts from those values.
        MelridorUtils.getDatabase(RuntimeEnvironment.getApplication()).saveMemberProfile(stored);
        return Robolectric.buildActivity(SetUserDataActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SetUserDataActivity.class)
                        .putExtra("isNeedToStartMainActivity", false)).setup().get();
    }

    /**
     * Moves the pager to a page and idles the main looper so that page's fragment view exists; the
     * index also picks the fragment, so fragments must be listed in page order.
     */
    private static View page(SetUserDataActivity setUp, int index) {
        ViewPager pager = (ViewPager) setUp.findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return setUp.getSupportFragmentManager().getFragments().get(index).getView();
    }

    @Test
    public void nextStaysOffWhileHeightOrWeightIsZero() {
        UserProfile profile = new UserProfile();
        profile.setSystemUnit("metric");
        SetUserDataActivity setUp = editProfile(profile);
        View heightWeight = page(setUp, 3);
        Button next = (Button) heightWeight.findViewById(R.id.next);
        assertFalse(next.isEnabled());
        ((HorizontalScrollView) heightWeight.findViewById(R.id.scaleView)).scrollTo(8500, 0);
        assertFalse(next.isEnabled());
        ((HorizontalScrollView) heightWeight.findViewById(R.id.scaleView2)).scrollTo(3500, 0);
        // With both scales scrolled Next turns on, and the weight text shows 70 formatted by
        // formatWeight.
        assertTrue(next.isEnabled());
        assertEquals(MelridorUtils.formatWeight(setUp, 70f, true, true),
                ((TextView) heightWeight.findViewById(R.id.txt_weight)).getText().toString());
    }

    @Test
    public void theMeTabLearnsWhetherTheUnitChanged() throws Exception {
        // Signs in first so the set-up screen has a session while it saves the profile.
        signIn(EMAIL, PASSWORD);
        awaitStarted(SetUserDataActivity.class);

        UserProfile profile = new UserProfile();
        profile.setSystemUnit("metric");
        SetUserDataActivity same = editProfile(profile);
        page(same, 4).findViewById(R.id.next).performClick();
        await(same::isFinishing);
        // Finishing with the unit unchanged gives result code 1112.
        assertEquals(1112, shadowOf(same).getResultCode());

        // Starts from the profile the first pass saved, so only the unit differs.
        SetUserDataActivity changed = editProfile(MelridorUtils.getDatabase(same).getMemberProfile());
        View unit = page(changed, 4);
        unit.findViewById(R.id.inch).performClick();
        unit.findViewById(R.id.next).performClick();
        await(changed::isFinishing);
        // Switching to inch gives result code 1111 and stores "imperial".
        assertEquals(1111, shadowOf(changed).getResultCode());
        assertEquals("imperial", MelridorUtils.getDatabase(changed).getMemberProfile().getSystemUnit());
    }

    // ---- main screen ----

    @Test
    public void anUpdateOfferReachesTheUser() {
        MainActivity main = openMain();
        // Resets recorded dialogs so any dialog opened while the main screen started does not
        // count.
        ShadowAlertDialog.reset();
        main.sendBroadcast(new Intent("ACTION_NEED_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast without "url" must raise no dialog.
        assertNull("no address, no offer", ShadowAlertDialog.getLatestAlertDialog());
        main.sendBroadcast(new Intent("ACTION_NEED_UPDATE").putExtra("url", "http://127.0.0.1/app.apk"));
        // Idles the main looper so the broadcast is delivered before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        assertEquals(main.getString(R.string.String_Fetch_New_Version), shadowOf(offer).getMessage().toString());
    }
}

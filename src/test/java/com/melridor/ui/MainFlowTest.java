/*
 * Drives the app's sign-in, cloud-environment switch, profile set-up and main tabs end to end
 * under Robolectric, against a CloudServer that each test starts with one account registered. Each
 * test builds a screen with Robolectric and clicks its views. It follows the screens that screen
 * starts by reading the application's queue of started intents, then builds the next screen from
 * the captured intent. Cloud calls answer on other threads, so await alternately advances the main
 * looper and sleeps until a condition holds, and awaitStarted and the photo-address check rely on
 * it. openMain gives MainActivity the stored profile and extra it needs when a test skips sign-in.
 */
package com.melridor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.UserProfile;
import com.melridor.host.CloudServer;
import com.melridor.host.MediaStoreProvider;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.service.DeviceTestHost;
import com.melridor.ui.activity.EnvironmentIntroductionActivity;
import com.melridor.ui.activity.LoginActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.fragment.DeviceFragment;
import com.melridor.ui.fragment.HealthFragment;
import com.melridor.ui.fragment.MeFragment;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main flow's jobs, each from the launcher, against the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    /**
     * Credentials of the one account that setup registers; the sign-in tests type them into the
     * login screen.
     */
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "password1";

    /**
     * The server for the current test; a new one is started before each test and stopped after it.
     */
    CloudServer cloud;
    /**
     * Account id returned by addAccount, compared later with the gid of the profile saved by
     * set-up.
     */
    int gid;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        // Points the app at this test's server before any screen is built.
        Start.pointAt(cloud);
        gid = cloud.addAccount(EMAIL, PASSWORD);
    }

    @After
    public void stopCloud() {
        // Runs after each test even when it fails, so no server is left running into the next
        // test.
        cloud.stop();
    }

    /** Runs the main looper until the condition holds (the app's cloud calls answer on their own threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the looper clock by 100 ms and sleeping 25 ms of real
        // time, so a wait gives up after roughly 5 s of real time (20 s of looper time).
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a condition met during the last round still passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Intent awaitStarted(Class<?> screen) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        final Intent[] started = new Intent[1];
        await(() -> {
            Intent next;
            // Drains the whole queue each round; intents for other screens are dropped, and if the
            // screen was started more than once the last intent wins.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Returns right after the click; callers wait for whatever the sign-in leads to.
     */
    static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** MainActivity as sign-in leaves it: a stored profile (metric) and a confirmed account. */
    static MainActivity openMain() {
        // Saves a metric profile only when none is stored, so a profile that a test or sign-in
        // stored first is kept.
        if (MelridorUtils.getDatabase(RuntimeEnvironment.getApplication()).getMemberProfile() == null) {
            UserProfile profile = new UserProfile();
            profile.setSystemUnit("metric");
            MelridorUtils.getDatabase(RuntimeEnvironment.getApplication()).saveMemberProfile(profile);
        }
        // The "validated" extra set to true gives the confirmed-account state that the Javadoc
        // describes.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("validated", true)).setup().get();
    }

    @Test
    public void emailLoginOfANewAccountLeadsToTheProfileSetUp() throws Exception {
        LoginActivity login = signIn(EMAIL, PASSWORD);
        // A new account goes to profile set-up, asked to open the main screen afterwards.
        Intent next = awaitStarted(SetUserDataActivity.class);
        assertTrue(next.getBooleanExtra("isNeedToStartMainActivity", false));
        await(login::isFinishing);   // onTransfer may come on the sign-in worker thread
        // A non-empty gid under CurrentAccount shows that the sign-in was recorded.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("CurrentAccount", 0).getString("gid", "").length() > 0);
    }

    @Test
    public void socialLoginThroughTheFacebookStandIn() throws Exception {
        // Sets stub.facebook.user for this test only; the finally clears it so other tests in the
        // same JVM don't see it.
        System.setProperty("stub.facebook.user", "fb-ann");
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.btn_fblogin).performClick();
            awaitStarted(SetUserDataActivity.class);
            await(login::isFinishing);
        } finally {
            System.clearProperty("stub.facebook.user");
        }
    }

    @Test
    public void storedAccountsDropDownFillsTheFields() throws Exception {
        // The first sign-in stores the account, so the second login screen offers it in its
        // history drop-down.
        signIn(EMAIL, PASSWORD);
        awaitStarted(SetUserDataActivity.class);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View history = again.findViewById(R.id.show_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        EditText email = (EditText) again.findViewById(R.id.edit_email);
        EditText pwd = (EditText) again.findViewById(R.id.edit_pwd);
        // The email is emptied so the later check can only pass if picking the row filled it back
        // in.
        email.setText("");
        history.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.list_item);
        // Exactly one stored account is listed.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(EMAIL, email.getText().toString());
        assertEquals(PASSWORD, pwd.getText().toString());
    }

    @Test
    public void switchingTheCloudEnvironmentThroughItsIntroduction() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.content.SharedPreferences env = login.getSharedPreferences("CLOUD_ENVIRONMENT_SP", 0);
        // The environment stored before any switch.
        assertEquals("CLOUD_ENVIRONMENT_CHINA", env.getString("CLOUD_ENVIRONMENT_WHICH", ""));

        login.findViewById(R.id.ll_title_login_environment).performClick();
        Intent intro = awaitStarted(EnvironmentIntroductionActivity.class);
        EnvironmentIntroductionActivity introduction = Robolectric.buildActivity(EnvironmentIntroductionActivity.class, intro).setup().get();
        TextView select = (TextView) introduction.findViewById(R.id.tv_env_intro_select);
        ClickableSpan[] spans = ((Spanned) select.getText()).getSpans(0, select.length(), ClickableSpan.class);
        // Index 1 is taken as the second clickable span of the selection text.
        spans[1].onClick(select);   // "World"
        assertTrue(introduction.isFinishing());
        // Robolectric does not deliver activity results on its own, so the introduction's result
        // code is handed back to the login screen, which then stores and shows the new
        // environment.
        shadowOf(login).receiveResult(intro, shadowOf(introduction).getResultCode(), null);

        assertEquals("CLOUD_ENVIRONMENT_INT", env.getString("CLOUD_ENVIRONMENT_WHICH", ""));
        assertEquals(login.getString(R.string.String_Login_Desc_Env_Int),
                ((TextView) login.findViewById(R.id.tv_title_login_environment)).getText().toString());
    }

    @Test
    public void profileSetUpIsSavedLocallyAndOnTheServer() throws Exception {
        // A picture in the phone's gallery, and the storage permission granted.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserts one image row into the media provider and writes five bytes into it, so the
        // gallery picker has a picture to offer.
        try (OutputStream out = media.openOutputStream(media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()))) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9});
        }
        // Granted before the set-up screen exists, so that screen finds the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(EMAIL, PASSWORD);
        Intent start = awaitStarted(SetUserDataActivity.class);
        SetUserDataActivity setUp = Robolectric.buildActivity(SetUserDataActivity.class, start).setup().get();

        // The photo: picked from the gallery, cropped (the test is the crop app), uploaded at the end.
        currentPage(setUp).findViewById(R.id.chose_photo).performClick();
        // The photo button starts the picker for a result; the picker is built from that same
        // intent so it gets its extras.
        Intent pick = shadowOf(setUp).getNextStartedActivityForResult().intent;
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
        // The grid is reached as the first child of the first child of the content view.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        shadowOf(grid).performItemClick(1);   // cell 0 is the camera
        // The picker's result code and intent go back to set-up, which then starts a crop for a
        // result.
        shadowOf(setUp).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent crop = shadowOf(setUp).getNextStartedActivityForResult().intent;
        // The test plays the crop app: it writes the file at the EXTRA_OUTPUT path itself and
        // reports RESULT_OK.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Differs from the gallery bytes in its third byte (2 against 1), so the later download
        // shows that the cropped file was uploaded, not the picked one.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 2, (byte) 0xFF, (byte) 0xD9};
        // The output path's directory may not exist yet.
        cropped.getParentFile().mkdirs();
        Files.write(cropped.toPath(), photo);
        shadowOf(setUp).receiveResult(crop, Activity.RESULT_OK, null);

        ((EditText) setUp.findViewById(R.id.nickname)).setText("Ann");
        setUp.findViewById(R.id.next).performClick();          // photo and nickname
        // currentPage idles first, so the pager has moved on before the page is read.
        View sex = currentPage(setUp);
        sex.findViewById(R.id.female).performClick();
        sex.findViewById(R.id.next).performClick();
        currentPage(setUp).findViewById(R.id.next).performClick();  // birthday as given
        // The two scales are scrolled to fixed offsets; the stored height is then expected to be
        // 170.
        View heightWeight = currentPage(setUp);
        ((android.widget.HorizontalScrollView) heightWeight.findViewById(R.id.scaleView)).scrollTo(8500, 0);
        ((android.widget.HorizontalScrollView) heightWeight.findViewById(R.id.scaleView2)).scrollTo(3000, 0);
        heightWeight.findViewById(R.id.next).performClick();
        View unit = currentPage(setUp);
        // Inch selects imperial units, checked in the stored and the server profile.
        unit.findViewById(R.id.inch).performClick();
        unit.findViewById(R.id.next).performClick();

        // The last page's next starts MainActivity; the stored profile is read only after that
        // start is seen.
        awaitStarted(MainActivity.class);
        UserProfile stored = MelridorUtils.getDatabase(setUp).getMemberProfile();
        assertEquals("Ann", stored.getFullname());
        assertEquals("female", stored.getGender());
        assertEquals("imperial", stored.getSystemUnit());
        assertEquals(170f, stored.getHeight(), 0.01f);
        // The saved profile belongs to the account registered in setup.
        assertEquals(gid, stored.getGid());

        // The Me tab's photo address (bound to its photo, handed to the profile editor) serves the uploaded photo.
        MainActivity main = openMain();
        ((RadioButton) main.findViewById(R.id.rb_me)).setChecked(true);
        // Lets the tab switch's fragment transaction run before the fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment index 1 is taken as the Me tab, as in the logout test.
        View data = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.data);
        String[] photoUrl = new String[1];
        // Clicks again each round until the started intent carries a photoUrl extra, since the
        // profile behind it loads asynchronously.
        await(() -> {
            data.performClick();
            return (photoUrl[0] = shadowOf(main).getNextStartedActivity().getStringExtra("photoUrl")) != null;
        });
        // Downloads from that address and expects exactly the cropped bytes.
        try (InputStream in = new URL(photoUrl[0]).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }

        // The server gives the same profile back.
        UserProfile[] fromServer = new UserProfile[1];
        // Asks the repository for the profile from the Cloud source, not the local database.
        new com.melridor.sync.HealthDataRepository().fetchUserProfile(setUp,
                com.melridor.sync.HealthDataRepository.DataSource.Cloud,
                new com.melridor.ble.callback.DataCallbacks.SingleItemCallback() {
                    @Override
                    public void onItemLoaded(UserProfile profile) {
                        fromServer[0] = profile;
                    }

                    @Override
                    public void onError(int code, String msg) {
                    }
                });
        // The callback may arrive on another thread, so the test waits for it.
        await(() -> fromServer[0] != null);
        assertEquals("Ann", fromServer[0].getFullname());
        assertEquals("imperial", fromServer[0].getSystemUnit());
    }

    private static View currentPage(SetUserDataActivity setUp) {
        // Idles first so pending page changes and fragment commits are done.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) setUp.findViewById(R.id.viewpager);
        // The fragment at the pager's current index is taken as the visible page, which assumes
        // the fragment list follows page order.
        return ((android.support.v4.app.FragmentActivity) setUp).getSupportFragmentManager().getFragments()
                .get(pager.getCurrentItem()).getView();
    }

    @Test
    public void tabsSwitch() {
        MainActivity main = openMain();
        // The health tab is the one shown when the main screen opens.
        assertTrue(main.healthFragment.isVisible());
        ((RadioButton) main.findViewById(R.id.rb_dev)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.deviceFragment.isVisible());
        // Switching tabs hides the previous fragment instead of removing it.
        assertTrue(main.healthFragment.isHidden());
        ((RadioButton) main.findViewById(R.id.rb_me)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.deviceFragment.isHidden());
        // The Me tab's view is in the hierarchy once that tab is selected.
        assertNotNull(main.findViewById(R.id.text_frag_me_username));
    }

    @Test
    public void deviceTabListsTheStoredDevices() {
        // Stores one device with a name, a hardware address and a JSON description holding its
        // serial number and firmware.
        DeviceTestHost.storeDevice(RuntimeEnvironment.getApplication(), "MelriDor_CAREONE", "AA:BB:CC:DD:EE:01",
                "{\"serialNumber\":\"SN-1\",\"firmwareVersion\":\"1.02.01\"}");

        MainActivity main = openMain();
        ((RadioButton) main.findViewById(R.id.rb_dev)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.deviceFragment.getView().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the serial number from the stored JSON, formatted through the serial
        // string resource.
        assertEquals(main.getString(R.string.String_Device_Serial_2, "SN-1"),
                ((TextView) row.findViewById(R.id.s_number)).getText().toString());
    }

    @Test
    public void meTabShowsTheProfileAndLogsOutToTheLogin() throws Exception {
        UserProfile me = new UserProfile();
        me.setFullname("Ann Example");
        me.setUsername(EMAIL);
        me.setSystemUnit("metric");
        MelridorUtils.getDatabase(RuntimeEnvironment.getApplication()).saveMemberProfile(me);
        // A gid under CurrentAccount, as sign-in leaves one.
        RuntimeEnvironment.getApplication().getSharedPreferences("CurrentAccount", 0).edit().putString("gid", "7").apply();

        MainActivity main = openMain();
        ((RadioButton) main.findViewById(R.id.rb_me)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        MeFragment meTab = (MeFragment) main.getSupportFragmentManager().getFragments().get(1);
        // The nickname view shows the stored full name.
        assertEquals("Ann Example", meTab.nicknameView.getText().toString());

        // Exit starts the login screen, finishes the main screen and clears the stored profile.
        meTab.getView().findViewById(R.id.exit).performClick();
        awaitStarted(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(null, MelridorUtils.getDatabase(main).getMemberProfile());
    }
}

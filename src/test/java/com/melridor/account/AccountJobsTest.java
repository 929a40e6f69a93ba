/*
 * Runs sign-up, email login, social login and platform binding against a CloudServer started for
 * each test, with Start.pointAt directing the clients at it. Each call reports through an Answer,
 * whose latch counts down on the first callback of any kind while await drains the main looper.
 * Login state is checked in the "CurrentAccount" shared preferences, where the clients keep the
 * gid, the AuthToken cookie and the social request body. The stub.facebook.user and stub.qq.user
 * system properties choose the identity a social sign-in returns, and both are cleared after each
 * test.
 */
package com.melridor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.UserProfile;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.sync.SocialAccountManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Account jobs (EmailAccountApi, the social sign-ins through SocialAccountManager) against the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private CloudServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Start.pointAt(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server and clears both identity properties so the next test starts with
        // neither one set.
        server.stop();
        System.clearProperty("stub.facebook.user");
        System.clearProperty("stub.qq.user");
    }

    /** What a PowerCallback or ProgressCallback reports, waited for. */
    static class Answer implements TransferCallbacks.PowerCallback, TransferCallbacks.ProgressCallback {
        /**
         * The latch has a count of one, so await ends on whichever callback comes first; later
         * callbacks still overwrite the fields.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays null until onPower fires, just as devices stays at -1 unless onTransfer runs.
         */
        Boolean power;
        UserProfile profile;
        int devices = -1;
        /**
         * Stays 0 unless onError runs, which is why tests read code 0 as meaning no error.
         */
        int code;
        String message;

        @Override public void onPower(boolean b) { power = b; done.countDown(); }
        @Override public void onTransfer(UserProfile p, int n, boolean stored) { profile = p; devices = n; done.countDown(); }
        @Override public void onError(int code, String msg) { this.code = code; this.message = msg; done.countDown(); }

        /**
         * Runs up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so
         * callbacks posted there can run. It fails with "no answer" if the latch never reached
         * zero.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 200 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(50, TimeUnit.MILLISECONDS);
            }
            assertEquals("no answer", 0, done.getCount());
            return this;
        }
    }

    private SharedPreferences account() {
        // The preferences file that the account clients write to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
    }

    @Test
    public void registersAnEmailAccount() throws Exception {
        Answer registered = new Answer();
        new EmailAccountApi().register(activity, "new@example.org", "long enough", registered);
        // A first registration answers onPower(false).
        assertEquals(Boolean.FALSE, registered.await().power);

        Answer again = new Answer();
        new EmailAccountApi().register(activity, "new@example.org", "long enough", again);
        // Registering the same address again is refused with 403 and the server's message.
        assertEquals(403, again.await().code);
        assertEquals("This e-mail is already registered", again.message);
    }

    @Test
    public void logsInAndKeepsTheCookie() throws Exception {
        int gid = server.addAccount("ada@example.org", "correct horse");
        Answer login = new Answer();
        new EmailAccountApi().login(activity, "ada@example.org", "correct horse", login);
        assertEquals(Boolean.TRUE, login.await().power);
        // The gid is stored as a string.
        assertEquals(String.valueOf(gid), account().getString("gid", ""));
        // AuthToken holds the session cookie from the login response, which starts with "sid=".
        assertTrue(account().getString("AuthToken", "").startsWith("sid="));
        assertTrue(new EmailAccountApi().isNativeAccount(activity));
    }

    @Test
    public void logsInWithAPasswordOutsideAscii() throws Exception {
        server.addAccount("ada@example.org", "p\u00e4ssw\u00f6rd");
        Answer login = new Answer();
        new EmailAccountApi().login(activity, "ada@example.org", "p\u00e4ssw\u00f6rd", login);
        login.await();
        // Passing login.message as the assertion message shows the server's reason if the
        // non-ASCII password is refused.
        assertEquals(login.message, Boolean.TRUE, login.power);
    }

    @Test
    public void aWrongPasswordReportsTheServersMessage() throws Exception {
        server.addAccount("ada@example.org", "correct horse");
        Answer login = new Answer();
        new EmailAccountApi().login(activity, "ada@example.org", "wrong horse", login);
        assertEquals(403, login.await().code);
        assertEquals("Wrong e-mail or password", login.message);
    }

    @Test
    public void socialLoginThroughTheFacebookStandIn() throws Exception {
        // Sets the identity that the Facebook sign-in returns.
        System.setProperty("stub.facebook.user", "fb-4242");
        Answer login = new Answer();
        new SocialAccountManager().socialLogin(SocialAccountManager.LoginPlatform.Facebook, activity, login);
        login.await();
        assertEquals(login.message, 0, login.code);
        // onTransfer reports 0 devices for the new account.
        assertEquals(0, login.devices);
        assertTrue(account().getString("AuthToken", "").startsWith("sid="));
        // The first 11 characters of the stored body, {"gid":"-1", show the request was sent
        // without a known gid.
        assertEquals("{\"gid\":\"-1\"", account().getString("thirdPartyRequestBody", "").substring(0, 11));
        assertNotNull(account().getString("gid", null));
    }

    /** A QQ sign-in keeps the QQ token groups, sends them to the cloud, then loads the account. */
    @Test
    public void socialLoginThroughTheQqStandInKeepsTheQqTokens() throws Exception {
        System.setProperty("stub.qq.user", "qq-5150");
        Answer login = new Answer();
        new SocialAccountManager().socialLogin(SocialAccountManager.LoginPlatform.QQ, activity, login);
        login.await();
        assertEquals(login.message, 0, login.code);
        assertEquals(0, login.devices);
        // Both the QQ login tokens and the QQ sport tokens are stored with the same openid.
        assertEquals("qq-5150", MelridorUtils.loadQqLogin(activity).getJSONObject("QQLogin").getString("openid"));
        assertEquals("qq-5150", MelridorUtils.loadQqSport(activity).getJSONObject("QQSport").getString("openid"));
    }

    /** WeChat's code is exchanged for a token on a worker thread, which ends once the sign-in has it. */
    @Test
    public void aWeChatSignInEndsItsTokenThread() throws Exception {
        Answer login = new Answer();
        WechatAuthApi wechat = new WechatAuthApi();
        wechat.login(activity, login);
        SendAuth.Resp reply = new SendAuth.Resp();
        reply.code = "wx-code";
        // The state must match the app's string resource, or the response is not taken.
        reply.state = activity.getString(R.string.wechat_app_state);
        wechat.handleResponse(reply);
        assertEquals(login.message, 0, login.await().code);
        // Waits up to 100 × 20 ms for the token thread to finish.
        for (int i = 0; i < 100 && tokenThreads() > 0; i++) Thread.sleep(20);
        assertEquals(0, tokenThreads());
    }

    private static long tokenThreads() {
        // Counts live threads whose class name starts with WechatAuthApi's name, which takes in
        // its nested Thread subclasses.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith(WechatAuthApi.class.getName())).count();
    }

    @Test
    public void aBoundPlatformSignsIntoTheSameAccount() throws Exception {
        // Logs in by email first so that the bind attaches Facebook to this gid.
        int gid = server.addAccount("ada@example.org", "correct horse");
        Answer login = new Answer();
        new EmailAccountApi().login(activity, "ada@example.org", "correct horse", login);
        login.await();
        System.setProperty("stub.facebook.user", "fb-77");
        Answer bind = new Answer();
        new SocialAccountManager().bindPlatform(SocialAccountManager.LoginPlatform.Facebook, activity, bind);
        // bindPlatform answers onPower(true).
        assertEquals(Boolean.TRUE, bind.await().power);

        Answer social = new Answer();
        new SocialAccountManager().socialLogin(SocialAccountManager.LoginPlatform.Facebook, activity, social);
        assertEquals(social.message, 0, social.await().code);
        // A social login with the same Facebook user lands on the email account's gid.
        assertEquals(String.valueOf(gid), account().getString("gid", ""));
    }
}

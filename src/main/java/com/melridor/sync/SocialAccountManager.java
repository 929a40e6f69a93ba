/*
 * Runs account sign-up, email and social login, platform binding and logout, then loads the
 * signed-in user's data into the local database. An email or platform login reports through a
 * PowerCallback. Its onPower goes through loginSafely and afterLogin to loadAccountData, which
 * reads the token and gid from the CurrentAccount preferences. That method fetches the profile,
 * then the devices, and ends with ProgressCallback.onTransfer. Errors reported by the callbacks
 * and exceptions thrown along this chain are passed to ProgressCallback.onError. Each login or
 * bind replaces the matching auth field, which the getters expose.
 */
package com.melridor.sync;

import android.app.Activity;
import android.content.Context;

import com.melridor.account.EmailAccountApi;
import com.melridor.account.FacebookAuthApi;
import com.melridor.account.QqAuthApi;
import com.melridor.account.WechatAuthApi;
import com.melridor.account.WeiboAuthApi;
import com.melridor.api.client.FitApiClient;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.db.HealthDao;
import com.melridor.health.AccountHistory;
import com.melridor.health.DeviceRecord;
import com.melridor.health.UserProfile;
import com.melridor.ble.callback.TransferCallbacks.PowerCallback;
import com.melridor.ble.callback.TransferCallbacks.ProgressCallback;
import com.melridor.ble.callback.DataCallbacks.DataListCallback;
import com.melridor.ble.callback.DataCallbacks.SingleItemCallback;
import com.melridor.ble.callback.SyncCallbacks.SyncDoneCallback;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccountManager {
    /**
     * Each field holds the most recent API object for its platform. It stays null until
     * socialLogin or bindPlatform creates one, and a later call replaces it.
     */
    private FacebookAuthApi facebookAuth;
    private WeiboAuthApi weiboAuth;
    private QqAuthApi qqAuth;
    private WechatAuthApi wechatAuth;
    private EmailAccountApi emailAuth;

    public void registerAccount(final Activity activity, String account, String password1, String password2,
                                final PowerCallback powerCallback) {
        // password1.equals throws NullPointerException if password1 is null. A mismatch reports
        // 613 without creating an API object.
        if(password1.equals(password2)) {
            emailAuth = new EmailAccountApi();
            emailAuth.register(activity, account, password1, powerCallback);
        }
        else
            powerCallback.onError(613, "PASSWORD_NOT_THE_SAME");
    }

    public void loginWithEmail(final Activity activity, String email, String password,
                               final ProgressCallback callback) {
        emailAuth = new EmailAccountApi();
        // Only the PowerCallback result is adapted: onPower continues into the account-data load,
        // while onError is forwarded unchanged.
        emailAuth.login(activity, email, password, new PowerCallback() {
            @Override
            public void onPower(boolean goto_login) {
                loginSafely(activity, callback, goto_login);
            }
            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Only delegates; the checked exceptions it declares are caught in loginSafely.
     */
    private void afterLogin(final Activity activity, final ProgressCallback callback,
                            final boolean goto_login) throws IOException, KeyManagementException,
            NoSuchAlgorithmException, ParseException, JSONException {
        loadAccountData(activity, callback, goto_login);
    }

    private void loadAccountData(final Activity activity, final ProgressCallback callback,
                                 final boolean goto_login) throws IOException, KeyManagementException,
            NoSuchAlgorithmException, ParseException, JSONException {
        // A new client is made for each login, and its cookie is set from the AuthToken currently
        // stored in CurrentAccount, so the profile and device requests below carry that token.
        // Mode 0 is Context.MODE_PRIVATE.
        final FitApiClient fitApiClient = new FitApiClient(activity);
        fitApiClient.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));

        final String gid = activity.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
        // Without a stored gid nothing is fetched and the chain ends here with error 609.
        if(gid.length() == 0)
            callback.onError(609, "Cannot get gid from SharedPreferences");
        else
            fitApiClient.getRunProfile(gid, new SingleItemCallback() {
                @Override
                public void onItemLoaded(UserProfile member) {
                    // The old profile is cleared before the null check, so a null member leaves no
                    // stored profile rather than a stale one.
                    MelridorUtils.getDatabase(activity).clearMemberProfile();
                    if(member != null)
                        MelridorUtils.getDatabase(activity).saveMemberProfile(member);
                    // This callback cannot throw the checked exceptions that syncContacts
                    // declares, so any exception from starting the device sync becomes error 609
                    // here.
                    try {
                        syncContacts(callback,fitApiClient, MelridorUtils.getDatabase(activity),
                                gid, member, goto_login);
                    } catch (Exception e){
                        callback.onError(609, e.toString());
                    }
                }
                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
    }

    private void syncContacts(final ProgressCallback callback, FitApiClient fitApiClient,
                              final HealthDao healthDao, String gid, final UserProfile member,
                              final boolean goto_login) throws IOException, ParseException, JSONException {
        fitApiClient.getDevices(gid, new DataListCallback() {
            @Override
            public void onDataList(List<DeviceRecord> devices) {
                // Device records are replaced, not merged; a null list reports 0 devices to
                // onTransfer.
                healthDao.clearDeviceInfos();
                healthDao.saveDeviceInfos(devices);
                // Passes the member loaded earlier (possibly null), the device count and the
                // login's goto_login flag; for example, three devices give onTransfer(member, 3,
                // goto_login).
                callback.onTransfer(member, (devices == null) ? 0 : devices.size(), goto_login);
            }
            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    public void sendVerificationCode(Activity activity, String account,
                                     PowerCallback powerCallback) {
        // Each call creates a new EmailAccountApi, replaces emailAuth, and hands the result
        // straight to powerCallback without loading account data.
        emailAuth = new EmailAccountApi();
        emailAuth.loginViaSocialNetwork(activity, account, powerCallback);
    }

    public void resetPassword(Activity activity, String email,
                              PowerCallback powerCallback) {
        emailAuth = new EmailAccountApi();
        emailAuth.loginViaSocialNetworkWithProfile(activity, email, powerCallback);
    }

    /*****************************************************************/
    //Get individual AccountAPI
    /*****************************************************************/
    public FacebookAuthApi getFacebookAuth() {
        return facebookAuth;
    }

    public WeiboAuthApi getWeiboAuth() {
        return weiboAuth;
    }

    public QqAuthApi getQqAuth() {
        return qqAuth;
    }

    public WechatAuthApi getWechatAuth() {
        return wechatAuth;
    }

    /**
     * Shared step after any successful login: an exception from the load chain becomes error 609
     * with the exception's text instead of reaching the platform callback.
     */
    private void loginSafely(final Activity activity, final ProgressCallback callback,
                             final boolean goto_login) {
        try {
            afterLogin(activity, callback, goto_login);
        } catch (Exception e){
            callback.onError(609, e.toString());
        }
    }

    public enum LoginPlatform {
        Facebook, Weibo, QQ, WeChat
    }

    /*****************************************************************/
    //Social Login/Logout
    /*****************************************************************/
    public void socialLogin(final LoginPlatform platform, final Activity activity,
                            final ProgressCallback callback) {
        // One callback serves every platform. onPower continues into loginSafely, and onError goes
        // straight to the caller's ProgressCallback, skipping the account-data load.
        PowerCallback powerCallback = new PowerCallback() {
            @Override
            public void onPower(final boolean goto_login) {
                // For QQ only, two cloud syncs run one after the other before the profile load:
                // first the group from loadQqLogin, then the one from loadQqSport. Each onError
                // still moves on, so a failed sync never blocks login.
                if(platform == LoginPlatform.QQ) {
                    // Two sync steps run in turn; login continues whatever their outcome
                    CloudSyncer healthSyncer = new CloudSyncer();
                    JSONObject qqLogin = MelridorUtils.loadQqLogin(activity);
                    healthSyncer.uploadTraceLogs(activity, qqLogin, false,
                                   new SyncDoneCallback() {
                        @Override
                        public void onSuccess() {
                            CloudSyncer healthSyncer = new CloudSyncer();
                            JSONObject qqSport = MelridorUtils.loadQqSport(activity);
                            healthSyncer.uploadTraceLogs(activity, qqSport, false,
                                           new SyncDoneCallback() {
                                @Override
                                public void onSuccess() {
                                    loginSafely(activity, callback, goto_login);
                                }
                                @Override
                                public void onError(int errorCode, String message) {
                                    loginSafely(activity, callback, goto_login);
                                }
                            });
                        }
                        @Override
                        public void onError(int errorCode, String message) {
                            loginSafely(activity, callback, goto_login);
                        }
                    });
                }
                else
                    loginSafely(activity, callback, goto_login);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        };

        // Every LoginPlatform constant has a case, so the default runs only if a constant is
        // added; a null platform throws NullPointerException at the switch.
        switch (platform) {
            case Facebook:
                facebookAuth = new FacebookAuthApi();
                facebookAuth.login(activity, powerCallback);
                break;
            case Weibo:
                weiboAuth = new WeiboAuthApi();
                weiboAuth.login(activity, powerCallback);
                break;
            case QQ:
                qqAuth = new QqAuthApi();
                qqAuth.login(activity, powerCallback);
                break;
            case WeChat:
                // The shared static flags in DeviceContract are set before the WeChat login
                // starts: wechatInProgress becomes true and any earlier authResponse is cleared.
                DeviceContract.wechatInProgress = true;
                DeviceContract.authResponse = null;
                wechatAuth = new WechatAuthApi();
                wechatAuth.login(activity, powerCallback);
                break;
            default:
                callback.onError(607, null);
                break;
        }
    }

    public void bindPlatform(LoginPlatform platform, Activity activity,
                             PowerCallback powerCallback) {
        // The current gid goes to each platform API constructor. Unlike loadAccountData, this
        // method does not reject an empty value.
        String gid = activity.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
        // Results go straight to the caller's powerCallback, so binding does not reload the
        // profile or devices; a null platform throws NullPointerException here.
        switch (platform) {
            case Facebook:
                facebookAuth = new FacebookAuthApi(gid);
                facebookAuth.login(activity, powerCallback);
                break;
            case Weibo:
                weiboAuth = new WeiboAuthApi(gid);
                weiboAuth.login(activity, powerCallback);
                break;
            case QQ:
                qqAuth = new QqAuthApi(gid);
                // QQ uses loginSport here, while the other platforms use login with a
                // gid-bound API.
                qqAuth.loginSport(activity, powerCallback);
                break;
            case WeChat:
                DeviceContract.wechatInProgress = true;
                DeviceContract.authResponse = null;
                wechatAuth = new WechatAuthApi(gid);
                wechatAuth.login(activity, powerCallback);
                break;
            default:
                powerCallback.onError(607, null);
                break;
        }
    }

    public ArrayList<AccountHistory> getFriends(Context context) {
        // Reads account histories from the local database only.
        return MelridorUtils.getDatabase(context).getAccountHistories();
    }

    public int queryStatus(Context context, int gid) {
        // Deletes the stored account histories for the given gid and returns the int from
        // deleteAccountHistoryByGid.
        return MelridorUtils.getDatabase(context).deleteAccountHistoryByGid(gid);
    }

    public void logout(Context context) {
        // Removes every CurrentAccount key, including AuthToken and gid, so loadAccountData
        // reports 609 until new values are stored. apply writes asynchronously.
        context.getSharedPreferences("CurrentAccount", 0).edit().clear().apply();
    }
}

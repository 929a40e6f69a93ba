/*
 * Shared base for login screens: it owns the SocialAccountManager and sends each platform's auth
 * result to it. QQ, Weibo and Facebook results come back through onActivityResult by request code.
 * WeChat results are picked up in onResume from static fields on DeviceContract. Volume keys are
 * consumed, and volume up also disables the notification listener.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.melridor.sync.SocialAccountManager;
import com.melridor.sync.NotificationListenerHelper;
import com.melridor.contract.DeviceContract;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class LoginControllerActivity extends AppCompatActivity {

    public SocialAccountManager loginManager;
    private GoogleApiClient googleApiClient;

    public LoginControllerActivity() {
        // Built in the constructor so subclasses can use loginManager from their first lifecycle
        // call.
        loginManager = new SocialAccountManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears any WeChat response left over before this screen was created, so an old result is
        // not handled on the first resume.
        DeviceContract.authResponsePending = false;
        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the stored response is handed to the WeChat handler, so each
        // response is handled at most once.
        if (DeviceContract.authResponsePending) {
            DeviceContract.authResponsePending = false;
            if (loginManager != null && loginManager.getWechatAuth() != null)
                loginManager.getWechatAuth().handleResponse(DeviceContract.authResponse);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginActivity calls this first in its own onActivityResult, so these codes reach the
        // platform handlers as well. Each handler is called only if loginManager has that auth
        // object.
        switch (requestCode) {
            case 11101:
                if (loginManager!=null&&loginManager.getQqAuth()!=null)
                    loginManager.getQqAuth().onActivityResult(requestCode, resultCode, data);
                break;

            case 32973:
                if (loginManager!=null&&loginManager.getWeiboAuth()!=null)
                    loginManager.getWeiboAuth().onActivityResult(requestCode, resultCode, data);

                break;

            case 64206:
                if (loginManager!=null&&loginManager.getFacebookAuth()!=null)
                    loginManager.getFacebookAuth().onActivityResult(requestCode, resultCode, data);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for both volume keys keeps the system from changing the volume while this
        // screen is in front.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                NotificationListenerHelper.disableNotificationListener(this);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:

                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }
}

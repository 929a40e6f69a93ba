/*
 * Shows a web page full screen. The URL comes from the launching intent's "url" extra, and the app
 * token is stored as a cookie for that URL. The page then loads in a WebView with zoom and
 * JavaScript turned on.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melridor.run.general.R;
import com.melridor.run.general.common.AppConfig;

public class ActivityFullMapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activityfullmap);

        WebView wv = (WebView) findViewById(R.id.wb_activityfullmap);

        WebSettings ws = wv.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setJavaScriptEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.setWebViewClient(new WebViewClient());

        String url = getIntent().getExtras().getString("url");

        // execute webview with url
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The token is set before loadUrl so that the very first request already carries it.
        cookieManager.setCookie(url, AppConfig.token);
        CookieSyncManager.getInstance().sync();

        wv.loadUrl(url);
    }

}

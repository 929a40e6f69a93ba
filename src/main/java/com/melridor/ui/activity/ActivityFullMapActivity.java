/*
 * Opens a full-screen WebView on the URL passed in the intent extras, with JavaScript and zoom
 * gestures enabled. Before loading, it writes the account's saved auth token as a cookie for that
 * URL and syncs the cookie store, so the page request can carry it.
 */
package com.melridor.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melridor.run.general.R;

/**
 * Map page
 * 地图页
 */
public class ActivityFullMapActivity extends Activity {

    private final boolean reloadNeeded = false;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_activity_full_map);
        WebView nWebView = (WebView) findViewById(R.id.wb_activityfullmap);
        WebSettings webSetting = nWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // 是否可以支持用戶對webview 進⾏行放⼤大縮⼩小⼿手勢操作 預設的是為true
        webSetting.setSupportZoom(true);
        //是否可使⽤用⾃自帶的zoomcontrols縮放
        webSetting.setBuiltInZoomControls(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        nWebView.setWebViewClient(new WebViewClient());
        String url = getIntent().getExtras().getString("url");
        // CookieSyncManager must be created here before getInstance() is called on it below. The
        // sync then flushes the new cookie before loadUrl runs.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        SharedPreferences sp = getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
        cookieManager.setCookie(url, sp.getString("AuthToken", ""));
        CookieSyncManager.getInstance().sync();
        nWebView.loadUrl(url);
    }
}

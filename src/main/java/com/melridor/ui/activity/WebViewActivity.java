package com.melridor.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melridor.run.general.R;

/**
 * Shows the page of the "url" extra (a firmware change log, an activity's analysis) with the
 * account's AuthToken as its cookie, as the full-map screen does.
 */
public class WebViewActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url = getIntent().getStringExtra("url");
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is set before loadUrl, so the first request already carries the AuthToken.
        cookieManager.setCookie(url, getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).getString("AuthToken", ""));
        webView.loadUrl(url);
    }
}

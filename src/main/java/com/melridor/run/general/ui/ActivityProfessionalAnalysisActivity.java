/*
 * Opens a server-side analytics page for one activity in a WebView. The base URL depends on an
 * environment resolved once per process. If an environment-selector package is installed and its
 * content provider returns a name, that name picks Developer, Sandbox or Production; otherwise
 * Production is used. The activity id is appended, the app token is set as a cookie, and the page
 * loads scaled to the screen width.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cloud.account.ProfileProvider;
import com.melridor.run.general.R;
import com.melridor.run.general.common.AppConfig;

public class ActivityProfessionalAnalysisActivity extends Activity {
    /**
     * Static, so the lookup runs at most once per process; none marks it as not yet resolved.
     */
    private static Environment2 environment = Environment2.none;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activityfullmap);

        WebView wv = (WebView) findViewById(R.id.wb_activityfullmap);
        WebSettings ws = wv.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        
        ws.setJavaScriptEnabled(true);
        
        wv.setWebViewClient(new WebViewClient());
        wv.setPadding(0,0,0,0);
        // Scales content about 900 pixels wide to fit the screen width.
        wv.setInitialScale(computeInitialScale());

        int id = getIntent().getExtras().getInt("ActivityID");
        String aid=String.valueOf(id);
        
        // With a non-null context, resolveEnvironment never returns none, so one of the three
        // cases always replaces this empty value.
        String url ="";
        
        switch (resolveEnvironment(this))
        {
            case Production:
                url=ProfileProvider.getServerUrl(this)+"/activity/view/analytics/";
                break;
            case Sandbox:
                url="http://run.sandbox.service.example/activity/view/analytics/";
                break;
            case Developer:
                url="http://run.dev.service.example/index-dev.php/activity/view/analytics/";
                break;
        };
 
        // Example: id 1234 in Production gives the server URL followed by
        // "/activity/view/analytics/1234".
        url=url+aid;
        
        // execute webview with url
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Set before loadUrl so that the first request carries the token.
        cookieManager.setCookie(url, AppConfig.token);
        CookieSyncManager.getInstance().sync();

        wv.loadUrl(url); 
    }

    /**
     * Scale percent = screen width / 900 × 100, truncated: a 1080-pixel display gives 1.2, which
     * becomes 120, and a 720-pixel display gives 80.
     */
    private int computeInitialScale() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();

        Double pixel = new Double(width);
        Double scale = pixel / new Double(900);
        return new Double(scale * 100).intValue();
    }

    private static Environment2 resolveEnvironment(Context context) {
        if (ActivityProfessionalAnalysisActivity.environment == Environment2.none && context != null) {
            boolean hasServiceProvider = false;

            if (hasEnvironmentProvider(context)) {
                Cursor c = context.getContentResolver().query(
                        Uri.parse("content://com.melridor.selectenvironment/tb_GOLiFEforQueryEnvironment"), null, null, null,
                        null);
                if (c != null) {
                    // Only the first column of the first row is read; an empty cursor or a null
                    // value leaves hasServiceProvider false, which falls back to Production.
                    c.moveToFirst();
                    if (c.getCount() > 0 && c.getString(0) != null) {
                        hasServiceProvider = true;
                        String env = c.getString(0);

                        // Names compare case-insensitively; any other name means Production.
                        if (env.equalsIgnoreCase("Developer"))
                            ActivityProfessionalAnalysisActivity.environment = Environment2.Developer;
                        else if (env.equalsIgnoreCase("Sandbox"))
                            ActivityProfessionalAnalysisActivity.environment = Environment2.Sandbox;
                        else
                            ActivityProfessionalAnalysisActivity.environment = Environment2.Production;
                    }
                }
            }

            if (!hasServiceProvider)
                ActivityProfessionalAnalysisActivity.environment = Environment2.Production;
        }

        return ActivityProfessionalAnalysisActivity.environment;
    }

    /**
     * Tests whether the package is installed by asking for its package info; the lookup throws
     * when it is absent, which leaves the result false.
     */
    private static boolean hasEnvironmentProvider(Context context) {
        boolean hasEnv = false;
        try {
            if (context != null) {
                context.getPackageManager().getPackageInfo("com.melridor.selectenvironment", PackageManager.GET_ACTIVITIES);
                hasEnv = true;
            }
        } catch (Exception e) {
            return hasEnv;
        }
        return hasEnv;
    }

    /** The cloud the analysis page comes from; none = not looked up yet. */
    enum Environment2 {
        none, Production, Sandbox, Developer
    }
}

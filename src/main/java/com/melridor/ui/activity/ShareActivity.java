/*
 * Loads the bitmap from share.png in the external cache directory once in onCreate, shows it, and
 * routes five share buttons to one click handler. onClick maps the tapped view to a share
 * platform. It then passes the app name as the title, the Date extra as the text, null as the
 * fourth argument and the loaded bitmap to SocialShareManager. On success the screen returns
 * RESULT_OK and closes; on error it only shows a toast and stays open, so the user can try another
 * platform.
 */
package com.melridor.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melridor.ble.callback.StateCallbacks;
import com.melridor.run.general.R;
import com.melridor.sync.SocialShareManager;
import com.melridor.ui.util.AppUtils;

import java.io.File;

/**
 * Shows the screenshot its caller wrote to getExternalCacheDir()/share.png (the day of the "Date"
 * extra) and shares it to the platform the user taps.
 */
public class ShareActivity extends BaseTitleActivity implements View.OnClickListener {

    /**
     * One manager serves every tap on this screen.
     */
    private final SocialShareManager shareManager = new SocialShareManager();
    /**
     * Decoded once in onCreate and reused by every share. BitmapFactory.decodeFile gives null when
     * the file is missing or cannot be decoded, and that null is passed on as it is.
     */
    private Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setTitle(getIntent().getStringExtra("Date"));
        image = BitmapFactory.decodeFile(new File(getExternalCacheDir(), "share.png").getPath());
        ((ImageView) findViewById(R.id.img)).setImageBitmap(image);
        findViewById(R.id.share_facebook).setOnClickListener(this);
        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_wechat_timeline).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_weibo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SocialShareManager.SharePlatform platform;
        switch (v.getId()) {
            case R.id.share_facebook:
                platform = SocialShareManager.SharePlatform.FacebookSharePhoto;
                break;
            case R.id.share_wechat:
                platform = SocialShareManager.SharePlatform.WeChatSession;
                break;
            case R.id.share_wechat_timeline:
                platform = SocialShareManager.SharePlatform.WeChatTimeline;
                break;
            case R.id.share_qq:
                platform = SocialShareManager.SharePlatform.QQ;
                break;
            // Any id other than the first four lands here; of the five registered buttons, that is
            // share_weibo.
            default:
                platform = SocialShareManager.SharePlatform.Weibo;
                break;
        }
        String title = getString(R.string.GoRUN_AppName);
        // The Date extra is read again from the same intent, so the shared text matches the title
        // set in onCreate.
        shareManager.shareContent(platform, this, title, getIntent().getStringExtra("Date"), null, image,
                new StateCallbacks.StateListener() {
                    @Override
                    public void onSuccess() {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        AppUtils.showErrorToast(code, msg);
                    }
                });
    }
}

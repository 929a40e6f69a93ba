/*
 * Sends a share request to the share API for the chosen SharePlatform, creating a new API object
 * on each call and keeping it in the matching field for the getters. The enum constants turn
 * variants into flags: the two Facebook constants differ in one boolean, and the four WeChat
 * constants form two booleans. WeChat shares also set the shared DeviceContract.wechatInProgress
 * flag before sharing.
 */
package com.melridor.sync;

import android.app.Activity;
import android.graphics.Bitmap;

import com.melridor.share.FacebookShareApi;
import com.melridor.share.QqShareApi;
import com.melridor.share.WechatShareApi;
import com.melridor.share.WeiboShareApi;
import com.melridor.contract.DeviceContract;
import com.melridor.ble.callback.StateCallbacks.StateListener;

public class SocialShareManager {
    /**
     * Each field is null until a share for that platform runs, then holds the latest instance; the
     * getters return these references.
     */
    private FacebookShareApi facebookShare;
    private WeiboShareApi weiboShare;
    private QqShareApi qqShare;
    private WechatShareApi wechatShare;

    /*****************************************************************/
    //Get individual ShareAPI
    /*****************************************************************/
    public FacebookShareApi getFacebookShare() {
        return facebookShare;
    }

    public WeiboShareApi getWeiboShare() {
        return weiboShare;
    }

    public QqShareApi getQqShare() {
        return qqShare;
    }

    public WechatShareApi getWechatShare() {
        return wechatShare;
    }

    public enum SharePlatform {
        FacebookSharePhoto, FacebookShareLink, Weibo, QQ,
        WeChatTimeline, WeChatTimelineWithURL,
        WeChatSession, WeChatSessionWithURL
    }

    /*****************************************************************/
    //Social sharing
    /*****************************************************************/
    public void shareContent(SharePlatform platform, Activity activity,
                             String shareTitle, String shareContent, String urlPath,
                             Bitmap shareImage, StateListener stateListener) {
        switch (platform) {
            case FacebookSharePhoto:
                facebookShare = new FacebookShareApi();
                // The second argument is false for FacebookSharePhoto and true for
                // FacebookShareLink; all other arguments pass through unchanged.
                facebookShare.share(activity, false,
                        shareTitle, shareContent, urlPath, shareImage, stateListener);
                break;
            case FacebookShareLink:
                facebookShare = new FacebookShareApi();
                facebookShare.share(activity, true,
                        shareTitle, shareContent, urlPath, shareImage, stateListener);
                break;
            case Weibo:
                weiboShare = new WeiboShareApi();
                weiboShare.share(activity, shareTitle, shareContent,
                             urlPath, shareImage, stateListener);
                break;
            case QQ:
                qqShare = new QqShareApi();
                qqShare.share(activity, shareTitle, shareContent, urlPath,
                          shareImage, stateListener);
                break;
            case WeChatTimeline:
                // Unlike socialLogin and bindPlatform, WeChat sharing sets wechatInProgress but
                // leaves DeviceContract.authResponse as it is.
                DeviceContract.wechatInProgress = true;
                wechatShare = new WechatShareApi();
                // The first flag is true for the timeline constants and false for the session
                // ones. The second is true only for the WithURL variants, so WeChatSessionWithURL
                // passes false, true.
                wechatShare.share(activity, true, false, shareTitle, shareContent,
                              urlPath, shareImage, stateListener);
                break;
            case WeChatTimelineWithURL:
                DeviceContract.wechatInProgress = true;
                wechatShare = new WechatShareApi();
                wechatShare.share(activity, true, true, shareTitle, shareContent,
                              urlPath, shareImage, stateListener);
                break;
            case WeChatSession:
                DeviceContract.wechatInProgress = true;
                wechatShare = new WechatShareApi();
                wechatShare.share(activity, false, false, shareTitle, shareContent,
                              urlPath, shareImage, stateListener);
                break;
            case WeChatSessionWithURL:
                DeviceContract.wechatInProgress = true;
                wechatShare = new WechatShareApi();
                wechatShare.share(activity, false, true, shareTitle, shareContent,
                              urlPath, shareImage, stateListener);
                break;
            // Every SharePlatform constant has a case, so this runs only if a constant is added; a
            // null platform throws NullPointerException at the switch instead.
            default:
                stateListener.onError(607, null);
                break;
        }
    }
}

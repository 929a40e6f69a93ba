// Stand-in for the WeChat SDK (com.tencent.mm.sdk, can't be had here): the API. As WeChat does, it answers a request by
// starting the app's <package>.wxapi.WXEntryActivity, whose handleIntent hands the answer on. Sign-in answers for the
// WeChat user that the setting "stub.wechat.user" (system property, set by a test or the start) names (the code
// carries that user, for the cloud replacement server's token exchange); with none set the answer is a cancel.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public final class WXAPIFactory {
    private static final String TYPE = "stub.wechat.type", ERR = "stub.wechat.errCode", CODE = "stub.wechat.code",
            STATE = "stub.wechat.state", TRANSACTION = "stub.wechat.transaction";

    /**
     * WeChat's own SDK checks the WeChat app's signature when checkSignature is true; here appId
     * and checkSignature are ignored, and only the id given to registerApp counts.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return id != null && !id.isEmpty();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registered == null) return false;
                String user = System.getProperty("stub.wechat.user", "");
                Intent answer = new Intent();
                answer.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"));
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(TRANSACTION, req.transaction);
                answer.putExtra(ERR, user.isEmpty() ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK);
                if (req instanceof SendAuth.Req) {
                    answer.putExtra(TYPE, "auth");
                    answer.putExtra(STATE, ((SendAuth.Req) req).state);
                    if (!user.isEmpty()) answer.putExtra(CODE, user + ":" + UUID.randomUUID());
                } else if (req instanceof SendMessageToWX.Req) {
                    if (((SendMessageToWX.Req) req).message == null) return false;
                    answer.putExtra(TYPE, "share");
                } else {
                    return false;
                }
                // WeChat answers only after its own screen; this stub starts WXEntryActivity at
                // once, without WeChat.
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String type = intent == null ? null : intent.getStringExtra(TYPE);
                BaseResp resp;
                if ("auth".equals(type)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(CODE);
                    auth.state = intent.getStringExtra(STATE);
                    resp = auth;
                } else if ("share".equals(type)) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(ERR, BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.transaction = intent.getStringExtra(TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}

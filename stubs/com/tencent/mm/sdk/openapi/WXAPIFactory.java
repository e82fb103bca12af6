// Stand-in for the old WeChat SDK (not the real SDK). WeChat on this device is played by the
// package com.tencent.mm being installed: sendReq hands the request to it with an Intent whose
// extras carry the request's fields, and WeChat's answer is an Intent that starts the app's
// wxapi.WXEntryActivity with the extras "type" (1 sign-in, 2 message), "errCode", "errStr",
// "transaction" and, for a sign-in, "code" and "state"; handleIntent turns it into the response.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory
{
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("appId", appId).putExtra("callerPackage", context.getPackageName())
                        .putExtra("type", req.getType()).putExtra("transaction", req.transaction);
                if (req instanceof SendAuth.Req) {
                    intent.putExtra("scope", ((SendAuth.Req) req).scope).putExtra("state", ((SendAuth.Req) req).state);
                } else {
                    SendMessageToWX.Req message = (SendMessageToWX.Req) req;
                    intent.putExtra("scene", message.scene).putExtra("title", message.message.title)
                            .putExtra("description", message.message.description)
                            .putExtra("webpageUrl", message.message.mediaObject.webpageUrl)
                            .putExtra("thumbData", message.message.thumbData);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp;
                int type = intent == null ? 0 : intent.getIntExtra("type", 0);
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.token = intent.getStringExtra("code");
                    auth.state = intent.getStringExtra("state");
                    resp = auth;
                } else if (type == 2) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
                resp.errStr = intent.getStringExtra("errStr");
                resp.transaction = intent.getStringExtra("transaction");
                handler.onResp(resp);
                return true;
            }
        };
    }
}

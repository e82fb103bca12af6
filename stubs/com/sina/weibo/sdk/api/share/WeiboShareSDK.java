// Stand-in for the Sina Weibo SDK (not the real SDK). The Weibo app on this device is played by
// the package com.sina.weibo being installed: sendRequest hands the message to it with an Intent
// (extras "appKey", "callerPackage", "transaction", "text", "imagePath"), and its answer is an
// Intent back to the sharing activity with the extras "errCode", "errMsg" and "transaction".
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.exception.WeiboShareException;

public class WeiboShareSDK
{
    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean isWeiboAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException {
                if (!isWeiboAppInstalled()) {
                    throw new WeiboShareException("The Weibo app is not installed");
                }
                return true;
            }

            @Override
            public boolean registerApp() {
                return isWeiboAppInstalled();
            }

            @Override
            public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE)
                        .putExtra("appKey", appKey).putExtra("callerPackage", context.getPackageName())
                        .putExtra("transaction", request.transaction);
                if (request.multiMessage.textObject != null) {
                    intent.putExtra("text", request.multiMessage.textObject.text);
                }
                if (request.multiMessage.imageObject != null) {
                    intent.putExtra("imagePath", request.multiMessage.imageObject.imagePath);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra("errCode")) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra("errCode", 2);
                response.errMsg = intent.getStringExtra("errMsg");
                response.transaction = intent.getStringExtra("transaction");
                handler.onResponse(response);
                return true;
            }
        };
    }
}

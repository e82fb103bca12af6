// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
// Sign-in through the Weibo app: authorize starts the app (package com.sina.weibo) for a
// result; the app's result comes back through the activity's onActivityResult to
// authorizeCallBack: RESULT_OK with the extras uid, access_token, expires_in (or "error"), or
// RESULT_CANCELED.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler
{
    public static final int REQUEST_CODE = 32973;

    private final Activity activity;
    private final WeiboAuth weiboAuth;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent("com.sina.weibo.action.SSO").setPackage(WeiboShareSDK.WEIBO_PACKAGE)
                .putExtra("appKey", weiboAuth.getAppKey()).putExtra("redirectUri", weiboAuth.getRedirectUrl())
                .putExtra("scope", weiboAuth.getScope());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            listener.onWeiboException(new WeiboException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            listener.onComplete(data.getExtras());
        } else {
            listener.onCancel();
        }
    }
}

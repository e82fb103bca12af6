// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
// The web sign-in: it signs the device's Weibo user in on the stand-in Weibo server at once and
// completes with the code that the server issued.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import standin.WeiboServer;

public class WeiboAuth
{
    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getScope() {
        return scope;
    }

    public void authorize(WeiboAuthListener listener, int type) {
        Bundle values = new Bundle();
        values.putString("code", WeiboServer.issueCode(appKey, redirectUrl));
        listener.onComplete(values);
    }
}

// Stand-in for the old WeChat SDK (not the real SDK): only what the project calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI
{
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI
{
    boolean isWeiboAppInstalled();

    /** True when the Weibo app can take a share; throws when it is not installed. */
    boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;

    boolean registerApp();

    boolean sendRequest(SendMultiMessageToWeiboRequest request);

    /** Hands the Weibo app's answer in the Intent to the handler; false when it holds none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}

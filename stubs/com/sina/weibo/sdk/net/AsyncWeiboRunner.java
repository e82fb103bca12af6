// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
// Requests to the Weibo API are answered by the stand-in Weibo server in this process.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

import standin.WeiboServer;

public class AsyncWeiboRunner
{
    public static void request(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
        String response;
        try {
            response = WeiboServer.answer(url, params);
        } catch (WeiboException e) {
            listener.onError(e);
            return;
        }
        listener.onComplete(response);
    }
}

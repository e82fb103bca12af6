// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI
{
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void show(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters();
        params.add("uid", String.valueOf(uid));
        params.add("access_token", accessToken.getToken());
        AsyncWeiboRunner.request("https://api.weibo.com/2/users/show.json", params, "GET", listener);
    }
}

// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler
{
    interface Response
    {
        void onResponse(BaseResponse response);
    }
}

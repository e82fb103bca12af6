// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.api.share;

/**
 * The Weibo app's answer to a share: errCode 0 sent, 1 cancelled, 2 failed with errMsg.
 */
public class BaseResponse
{
    public int errCode;
    public String errMsg;
    public String transaction;
}

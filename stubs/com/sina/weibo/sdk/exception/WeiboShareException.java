// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends WeiboException
{
    public WeiboShareException(String message) {
        super(message);
    }
}

// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException
{
    public WeiboException(String message) {
        super(message);
    }
}

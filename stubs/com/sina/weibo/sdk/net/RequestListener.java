// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface RequestListener
{
    void onComplete(String response);

    void onComplete4binary(ByteArrayOutputStream response);

    void onError(WeiboException e);

    void onIOException(IOException e);
}

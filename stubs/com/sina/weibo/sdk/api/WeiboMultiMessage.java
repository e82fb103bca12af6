// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage
{
    public TextObject textObject;
    public ImageObject imageObject;
}

// Stand-in for the old WeChat SDK (not the real SDK): only what the project calls.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage
{
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}

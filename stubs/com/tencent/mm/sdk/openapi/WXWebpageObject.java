// Stand-in for the old WeChat SDK (not the real SDK): only what the project calls.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject
{
    public String webpageUrl;
}

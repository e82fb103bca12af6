// Stand-in for the old WeChat SDK (not the real SDK): only what the project calls.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq
{
    public String transaction;

    /** 1 sign-in, 2 message. */
    public abstract int getType();
}

// Stand-in for the old WeChat SDK (not the real SDK): only what the project calls.
package com.tencent.mm.sdk.openapi;

public final class SendAuth
{
    public static class Req extends BaseReq
    {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }

    /** token is the code that the app exchanges for an access token. */
    public static class Resp extends BaseResp
    {
        public String token;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }
}

// Stand-in for the old WeChat SDK (not the real SDK): only what the project calls.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX
{
    public static class Req extends BaseReq
    {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }
    }

    public static class Resp extends BaseResp
    {
        @Override
        public int getType() {
            return 2;
        }
    }
}

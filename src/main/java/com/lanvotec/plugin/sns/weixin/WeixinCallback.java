package com.lanvotec.plugin.sns.weixin;

import com.tencent.mm.sdk.openapi.BaseResp;

/**
 * Handles WeChat's answer to the plugin's pending request.
 */
public interface WeixinCallback
{
    void onResp(BaseResp resp);
}

package com.lanvotec.plugin.sns.weixin;

/**
 * The plugin's pending request's handler, which KTWXCallbackActivity hands WeChat's answer to.
 */
public class WeixinCallbackHolder
{
    public static WeixinCallback listener;
}

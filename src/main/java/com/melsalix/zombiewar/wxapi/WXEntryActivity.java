/*
 * Weixin callback entry for this package, inheriting everything from KTWXCallbackActivity.
 */
package com.melsalix.zombiewar.wxapi;

import com.lanvotec.plugin.sns.weixin.KTWXCallbackActivity;

public class WXEntryActivity extends KTWXCallbackActivity
{
}

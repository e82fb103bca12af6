/*
 * Receives WeChat SDK callbacks: it builds an IWXAPI from the WEIXIN_APPID value that
 * SysUtils.getMetaData returns, and passes each incoming intent to handleIntent. Requests are
 * ignored, while responses go to WeixinCallbackHolder.listener if one is set. The activity then
 * finishes.
 */
package com.lanvotec.plugin.sns.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvotec.util.SysUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public abstract class KTWXCallbackActivity extends Activity implements IWXAPIEventHandler {
	
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        wxApi = WXAPIFactory.createWXAPI(this, SysUtils.getMetaData(this, "WEIXIN_APPID"));
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	
        super.onNewIntent(intent);
        
        // setIntent keeps getIntent in step with the newest intent before it is handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        
    }

    @Override
	public void onReq(BaseReq req) {

		switch (req.getType()) {
		default:
			break;
		}

		return;
	}

    @Override
    public void onResp(BaseResp resp) {
    	
    	if(WeixinCallbackHolder.listener != null){
    		WeixinCallbackHolder.listener.onResp(resp);
    	}
    	// Finishes even when no listener is set, so the response is then dropped.
    	finish();
    	
    }
}

/*
 * Hosts one of two Weibo flows, chosen by the "type" extra: SSO sign-in or sharing a post. Sign-in
 * drives an SsoHandler whose result comes back through onActivityResult into a WeiboAuthListener.
 * That listener saves the account on success and reports through the static
 * KTPluginSinaWeibo.sSSOCallback. Sharing reads the content, image and link extras and sends a
 * WeiboMultiMessage through IWeiboShareAPI. The Weibo reply arrives through onNewIntent and then
 * onResponse, which reports through KTPluginSinaWeibo.sShareCallback. Each reporting path then
 * finishes the activity.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.sinaweibo.res.ResourceIds;
import com.lanvotec.util.KTLog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.exception.WeiboShareException;

public class KTSinaWeiboActivity extends Activity implements IWeiboHandler.Response {
	
	/**
	 * Text of this many counted characters or more is cut to this length before sharing.
	 */
	public static final int CHARACTER_LIMIT = 140;
	
	/**
	 * Created only in the share flow, while weiboAuth and ssoHandler are created only in the SSO
	 * flow.
	 */
	private IWeiboShareAPI shareApi = null;
	private String appKey = null;
	private String title = null;
	private String content = null;
	private String imagePath = null;
	private String targetUrl = null;
	private int requestType = 0;
	private boolean shareSent = false;
	private WeiboAuth weiboAuth;
	private SsoHandler ssoHandler;
	private Oauth2AccessToken accessToken;
	
	
	private int countCharacters(final String txt) {
	    int len = 0;

	    for (int i = 0; i < txt.length(); i++) {
	        if (txt.charAt(i) > 0) {
				len++;
			}
	    }

	    return len;
	}
	
	/**
	 * Needs shareApi to be created and registered first. The text and image parts are each
	 * attached only when their source is non-empty, and the current time in milliseconds serves as
	 * the transaction id.
	 */
	private void sendShareMessage(){
						
			// 1. 初始化微博的分享消息
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			
			if (!TextUtils.isEmpty(content)) {
				weiboMessage.textObject = buildTextObject();
			}

			if (!TextUtils.isEmpty(imagePath)) {
				weiboMessage.imageObject = buildImageObject();
			}
			
			// 目标链接已拼接在文本内容中
			if (!TextUtils.isEmpty(targetUrl)) {
			}		
			
			// 2. 初始化从第三方到微博的消息请求
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// 用transaction唯一标识一个请求
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;

			// 3. 发送请求消息到微博
			shareApi.sendRequest(request);
			
			shareSent = true;
			
	}
	
	/**
	 * Only called when content is non-empty. A non-empty targetUrl is put in front of the content,
	 * with one space between them.
	 */
	private TextObject buildTextObject() {
	    TextObject textObject = new TextObject();
	    

	    String txt;
	    
		if (TextUtils.isEmpty(targetUrl)) {
			txt = content;
		} else {
			txt = targetUrl + " " +content;
		}
		
		// For example, a 20-char link plus a space plus 130 chars of content gives 151 chars,
		// which is at least 140. It is cut to the first 140, so the end of the content is dropped
		// and the link is kept. Exactly 140 chars passes through unchanged.
		if (countCharacters(txt) >= CHARACTER_LIMIT) {
			txt = txt.substring(0, CHARACTER_LIMIT);
		}

	    textObject.text = txt;
	    
	    
	    return textObject;
	}
	
	private ImageObject buildImageObject() {
	    ImageObject imageObject = new ImageObject();
	    imageObject.imagePath = imagePath;
	    return imageObject;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// ssoHandler exists only in the SSO flow. Forwarding the result is what lets the SSO login
		// reach the WeiboAuthListener.
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// getExtras is used without a null check, so the starting intent must carry extras. A type
		// matching neither key runs no flow and leaves the activity open.
		requestType = extras.getInt("type");

		if (requestType == KTPluginSinaWeibo.KEY_SINASSO) {

			weiboAuth = new WeiboAuth(this, extras.getString("appKey"),
					extras.getString("url"), extras.getString("scope"));

			ssoHandler = new SsoHandler(KTSinaWeiboActivity.this, weiboAuth);

			ssoHandler.authorize(new WeiboAuthListener() {
				
				@Override
				public void onWeiboException(WeiboException ex) {
					KTLog.e("", "Auth exception : " + ex.getMessage());

					String txt = ex.getMessage();

					KTPluginExecutor.dispatchExecutionFailure(
							KTPluginSinaWeibo.sSSOCallback, new KTPluginError(
									11006, txt, txt, "", ex));

					finish();
				}
				
				@Override
				public void onComplete(Bundle values) {
					// parseAccessToken may return null, and that case is handled by the final
					// else.
					accessToken = Oauth2AccessToken.parseAccessToken(values);		
					Oauth2AccessToken token = accessToken;
					Context context = KTSinaWeiboActivity.this;
					
					if (null != token) {
						if (token instanceof Oauth2AccessToken) {
							String uid = token.getUid();
							String tokenValue = token.getToken();
							long expires = token.getExpiresTime();

							// The uid is checked before the token, so a reply missing both reports
							// the empty-uid message. Every failure here uses code 11006.
							if (TextUtils.isEmpty(uid)) {

								String txt = context
										.getString(ResourceIds.StringResources.errorEmptyUid);

								KTLog.e("", txt);

								KTPluginExecutor.dispatchExecutionFailure(
										KTPluginSinaWeibo.sSSOCallback,
										new KTPluginError(
												11006, txt,
												"", "", context));

								KTPluginSinaWeibo.sSSOCallback = null;

							} else if (TextUtils.isEmpty(tokenValue)) {

								String txt = context
										.getString(ResourceIds.StringResources.errorInvalidToken);

								KTPluginExecutor.dispatchExecutionFailure(
										KTPluginSinaWeibo.sSSOCallback,
										new KTPluginError(
												11006, txt,
												"", "", context));

								KTPluginSinaWeibo.sSSOCallback = null;

							} else {

								KTSNSAccount account = new KTSNSAccount();
								account.setUserId(uid);
								account.setAccessToken(tokenValue);

								String snsName = KTPluginSinaWeibo.getSnsName(context);
								account.setSnsId(snsName);

								// The expiry is stored as the decimal string of getExpiresTime.
								account.setTokenExitTime(String.valueOf(expires));

								// The account is saved under the SNS name before success is
								// dispatched, so the callback can already read it back.
								KTSNSUtils.saveAccount(context, account, snsName);

								KTPluginExecutor
										.dispatchExecutionSuccess(
												KTPluginSinaWeibo.sSSOCallback,
												account);

								KTPluginSinaWeibo.sSSOCallback = null;

							}

						}
					} else {

						String txt = context
								.getString(ResourceIds.StringResources.errorInvalidToken);

						KTPluginExecutor.dispatchExecutionFailure(
								KTPluginSinaWeibo.sSSOCallback,
								new KTPluginError(11006,
										txt, "", "", context));

						KTPluginSinaWeibo.sSSOCallback = null;
					}

					// Runs after every branch above, so the activity closes whatever the token
					// turned out to be.
					finish();
					
				}
				
				@Override
				public void onCancel() {
					KTLog.d("", "auth canceled");

					// A cancel reports 11005 with empty strings. The share flow uses the same code
					// for a cancel.
					KTPluginExecutor.dispatchExecutionFailure(
							KTPluginSinaWeibo.sSSOCallback, new KTPluginError(
									11005, "", "", "", ""));

					finish();
				}
			});

		} else if (requestType == KTPluginSinaWeibo.KEY_SINASHARE) {
		
			appKey = extras.getString("appKey");
			content = extras.getString("content");
			title = extras.getString("title");
			imagePath = extras.getString("image");
			// The extra is read under the key "targe_url", so the sender must use that exact key.
			targetUrl = extras.getString("targe_url");
			
			// 1. 创建微博 sdk 中用于和微博客户端交互的负责类 IWeiboAPI
			shareApi = WeiboShareSDK.createWeiboAPI(this, appKey);

			// 2. 通过IWeiboAPI 处理应用获得的微博请求
			if (savedInstanceState != null) {
				// Only on a re-created activity, so a reply that came with the relaunch intent
				// still reaches onResponse.
				shareApi.handleWeiboResponse(getIntent(), this);
			}

			try {
				// 检查微博客户端环境是否正常
				if (shareApi.checkEnvironment(true)) {
					// 注册应用后发送分享消息
					shareApi.registerApp();
					// registerApp runs before the message is sent, after the environment check has
					// passed.
					sendShareMessage();
				} else {
					shareUnavailable();
				}
			} catch (WeiboShareException e) {
				
				e.printStackTrace();
				// A WeiboShareException is handled exactly like a failed environment check.
				shareUnavailable();
			}
		}
	}

	// The Weibo app cannot take the share: the caller is told so and the activity closes.
	private void shareUnavailable() {
		KTPluginExecutor.dispatchExecutionFailure(KTPluginSinaWeibo.sShareCallback, new KTPluginError(11001,
				getString(ResourceIds.StringResources.weiboNotInstalled), getString(ResourceIds.StringResources.weiboNotInstalledReason),
				getString(ResourceIds.StringResources.weiboNotInstalledSuggestion), this));
		// Clearing the static callback after the dispatch means no later path in this class
		// reports to it again.
		KTPluginSinaWeibo.sShareCallback = null;
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		// The Weibo reply comes back as a new intent, and handleWeiboResponse passes it to
		// onResponse on this activity.
		shareApi.handleWeiboResponse(intent, this);
				
	}
	

	@Override
	public void onResponse(BaseResponse response) {
		
		// 0 means success, 1 a cancel and 2 a failure carrying errMsg. Any other code matches no
		// case, so nothing is reported and the activity stays open.
		switch(response.errCode){
			case 0:
				
				KTPluginExecutor.dispatchExecutionSuccess(
						KTPluginSinaWeibo.sShareCallback, null);
				finish();

				KTPluginSinaWeibo.sShareCallback = null;
				break;
			case 1:				
				
				KTPluginError error = new KTPluginError(11005, "User Cancelled", "", "", null);
				
				KTPluginExecutor.dispatchExecutionFailure(
						KTPluginSinaWeibo.sShareCallback, error);
				finish();

				KTPluginSinaWeibo.sShareCallback = null;
				
				break;
			case 2:
				
				String reason = response.errMsg;
						
				KTLog.e("", "Post status to sinaweibo failed,Reason:"+ reason);
				
				error = new KTPluginError(11006, reason, reason, "", null);
				
				KTPluginExecutor.dispatchExecutionFailure(
						KTPluginSinaWeibo.sShareCallback,error);
				
				finish();
				
				KTPluginSinaWeibo.sShareCallback = null;
				
				break;
		}
	}

}

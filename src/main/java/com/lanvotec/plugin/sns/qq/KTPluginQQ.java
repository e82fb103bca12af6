/*
 * Implements a QQ sign-in and share plugin on top of the Tencent SDK. onCreate must run first: it
 * loads the app id from manifest metadata, creates the static Tencent instance and records
 * integration errors. authorize, postStatus and requestUserInfo each pass checkAvailability first,
 * which reruns checkRequirements and then tests SSO support and the network. A login is stored as
 * a KTSNSAccount through KTSNSUtils, and account and requestUserInfo load it back later. Sharing
 * is handed to KTQQActivity through the static pendingParams and pendingCallback, which postStatus
 * sets before it starts that activity.
 */
package com.lanvotec.plugin.sns.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.qq.resource.ResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * plugin: QQ
 * <p/>
 * params:
 * "QQ_APPID": QQ appid
 */
public class KTPluginQQ extends KTPluginSnsBase
{
	/**
	 * checkRequirements checks these permissions; each missing one is appended to the error
	 * message on its own line.
	 */
	private static final String[] requiredPermissions = new String[] { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" };
	/**
	 * Created by initTencent in onCreate and replaced on each authorize and postStatus call. It is static so
	 * KTQQActivity can use the same instance.
	 */
	static Tencent tencent;
	/**
	 * Context given to onCreate; handleUiError and the default branch of requestUserInfo read
	 * resource strings through it, not through the context passed to them.
	 */
	Context context;
	// share request handed over to KTQQActivity
	static HashMap pendingParams;
	/**
	 * Set together with pendingParams in postStatus; KTQQActivity passes it to its share listener.
	 */
	static KTPluginExecutor.Callback pendingCallback;
	/**
	 * Built once in onCreate by checkRequirements; integrationError returns a copy with its own
	 * errors added.
	 */
	private ArrayList<KTPluginError> errors;
	/**
	 * Read from the QQ_APPID manifest metadata by loadAppId, so it stays null until onCreate runs.
	 */
	private String appId;

	// Collects integration errors; with a callback it reports and stops at the first one.
	private ArrayList<KTPluginError> checkRequirements(Context context, KTPluginExecutor.Callback cb) {
		// Each check builds a KTPluginError with code 11002 from three localized strings: title,
		// message and suggestion.
		ArrayList requirementErrors = new ArrayList();

		if (TextUtils.isEmpty(this.appId)) {
			String title = context.getString(ResourceIds.StringIds.appIdMissingTitle);
			String msg = context.getString(ResourceIds.StringIds.appIdMissingContent);
			String suggestion = context.getString(ResourceIds.StringIds.appIdSuggestion);

			KTPluginError error = new KTPluginError(11002,
					title, msg, suggestion, context);

			requirementErrors.add(error);

			if (cb != null) {
				KTPluginExecutor.dispatchExecutionFailure(cb, error);
				return requirementErrors;
			}
		}

		// Both SDK activities are looked up by class name through SysUtils.checkActivity;
		// AssistActivity is checked before AuthActivity.
		if (!SysUtils.checkActivity(context, "com.tencent.connect.common.AssistActivity")) {
			String title = context.getString(ResourceIds.StringIds.assistActivityMissingTitle);
			String msg = context.getString(ResourceIds.StringIds.assistActivityMissingContent);
			String suggestion = context.getString(ResourceIds.StringIds.assistActivityMissingSuggestion);

			KTPluginError error = new KTPluginError(11002,
					title, msg, suggestion, context);

			requirementErrors.add(error);

			if (cb != null) {
				KTPluginExecutor.dispatchExecutionFailure(cb, error);
				return requirementErrors;
			}
		}

		if (!SysUtils.checkActivity(context, "com.tencent.tauth.AuthActivity")) {
			String title = context.getString(ResourceIds.StringIds.authActivityMissingTitle);
			String msg = context.getString(ResourceIds.StringIds.authActivityMissingContent);
			String suggestion = context.getString(ResourceIds.StringIds.authActivityMissingSuggestion);

			KTPluginError error = new KTPluginError(11002,
					title, msg, suggestion, context);

			requirementErrors.add(error);

			if (cb != null) {
				KTPluginExecutor.dispatchExecutionFailure(cb, error);
				return requirementErrors;
			}
		}

		List missingPermissions = SysUtils.checkPerssion(context, requiredPermissions);
		// A null result from checkPerssion counts as no missing permissions.
		if ((missingPermissions != null) && (!missingPermissions.isEmpty())) {
			String title = context.getString(ResourceIds.StringIds.permissionMissingTitle);
			String msg = context.getString(ResourceIds.StringIds.permissionMissingContent);
			String suggestion = context.getString(ResourceIds.StringIds.permissionMissingSuggestion);

			for (Iterator iterator = missingPermissions.iterator(); iterator.hasNext(); ) {
				String permission = (String)iterator.next();
				// Example: if both permissions are missing, the message ends with the INTERNET
				// line and then the ACCESS_NETWORK_STATE line.
				msg = msg + permission + "\n";
			}

			KTPluginError error = new KTPluginError(11002,
					title, msg, suggestion, context);

			requirementErrors.add(error);

			if (cb != null) {
				KTPluginExecutor.dispatchExecutionFailure(cb, error);
				return requirementErrors;
			}
		}

		// getIdentifier returns 0 when the host app defines no string resource named app_name. As
		// the last check, it needs no early return.
		int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		if (appNameId == 0) {
			String title = context.getString(ResourceIds.StringIds.appNameMissingTitle);
			String msg = context.getString(ResourceIds.StringIds.appNameMissingContent);
			String suggestion = context.getString(ResourceIds.StringIds.appNameMissingSuggestion);

			KTPluginError error = new KTPluginError(11002,
					title, msg, suggestion, context);

			requirementErrors.add(error);

			if (cb != null) {
				KTPluginExecutor.dispatchExecutionFailure(cb, error);
			}
		}

		return requirementErrors;
	}

	private void initTencent(Context context) {
		Context appContext = context;

		// Tencent.createInstance is given the application context rather than the Activity, so the
		// static instance holds no Activity.
		if (context instanceof Activity) {
			appContext = context.getApplicationContext();
		}

		// Each call replaces the static instance, and KTQQActivity uses whichever instance was
		// created last.
		tencent = Tencent.createInstance(this.appId, appContext);
		KTLog.v("Lanvotec Integration Issue", "Tencent Instance = " + tencent);
	}

	private void handleUiError(Context context, UiError uiError, KTPluginExecutor.Callback callback) {
		// A null error dispatches nothing, so the callback gets no answer.
		if (uiError == null) {
			return;
		}

		// Prefers errorDetail, then errorMessage, and otherwise uses an empty description.
		String errorDesc = "";
		if (!TextUtils.isEmpty(uiError.errorDetail)) {
			errorDesc = uiError.errorDetail;
		} else if (!TextUtils.isEmpty(uiError.errorMessage)) {
			errorDesc = uiError.errorMessage;
		}

		String title = this.context.getResources().getString(ResourceIds.StringIds.processFailedTitle);
		KTLog.e("Lanvotec Integration Issue", title + " " + errorDesc);

		String duplicateErrorStr = context.getString(ResourceIds.StringIds.duplicateRequestMessage);
		// An error message containing the localized duplicate-request text gets code 11008 and a
		// suggestion; any other error gets 11007 and no suggestion.
		if ((uiError.errorMessage != null) && (uiError.errorMessage.indexOf(duplicateErrorStr) != -1)) {
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
					11008, title, errorDesc, context.getString(ResourceIds.StringIds.duplicateRequestSuggestion), context));
		} else {
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
					11007, title, errorDesc, null, context));
		}
	}

	private final void loadAppId(Context context) {
		// Only the first call reads the metadata; later calls keep the cached id.
		if (this.appId == null) {
			this.appId = SysUtils.getMetaData(context, "QQ_APPID");
		}
	}

	private void doLogin(final Context context, final KTPluginExecutor.Callback callback) {
		// A valid session is logged out first, so each login starts from a logged-out state.
		if (tencent.isSessionValid()) {
			tencent.logout(context);
		}

		// The cast requires an Activity context; the SDK receives the "all" scope string.
		tencent.login((Activity)context, "all", new IUiListener()
		{
			@Override
			public void onCancel() {
				// Cancelling reports code 11005 with empty texts.
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
						11005,
						"", "", "", context));
			}

			@Override
			public void onComplete(Object result) {
				JSONObject json = (JSONObject)result;
				if (result == null) {
					return;
				}

				KTLog.d("Lanvotec Integration Issue", "onComplete");
				// Success also needs the SDK to report a valid session; otherwise the callback
				// gets code 11007 and the session is logged out.
				if (tencent.isSessionValid()) {
					String token = json.optString("access_token");
					String openid = json.optString("openid");
					String expiresIn = json.optString("expires_in");

					KTLog.v("Lanvotec Integration Issue", "openid: " + openid + " expiresIn: " + expiresIn);
					// All three fields are required; if any is empty, the library's
					// required-params error is sent instead.
					if ((TextUtils.isEmpty(token)) || (TextUtils.isEmpty(openid)) || (TextUtils.isEmpty(expiresIn))) {
						KTPluginExecutor.dispatchExecutionFailure(callback,
								KTPluginError.requiredPramsMissedError(context));
						KTLog.e("Lanvotec Integration Issue", "account params null");
						return ;
					}

					// expires_in is in seconds and becomes an absolute epoch time in milliseconds.
					// Example: "7776000" at now = 1,000 ms gives 1,000 + 7,776,000,000 =
					// 7,776,001,000.
					long invalidTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;

					KTSNSAccount account = new KTSNSAccount();
					account.setAccessToken(token);
					account.setSnsId(getName(context));
					account.setUserId(openid);
					account.setAccessTokenSecret("");
					account.setRefreshToken("");

					// Stored as a decimal string; requestUserInfo parses it back with
					// Long.parseLong.
					account.setTokenExitTime("" + invalidTime);
					KTLog.d("Lanvotec Integration Issue", "invalidTime: " + invalidTime);

					// Saved under the plugin name before success is dispatched, so account and
					// requestUserInfo can load it.
					KTSNSUtils.saveAccount(context, account, getName(context));
					KTPluginExecutor.dispatchExecutionSuccess(callback, account);
				} else {
					String title = context.getString(ResourceIds.StringIds.sessionInvalidTitle);
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
							11007, title, "", "", context));
					tencent.logout(context);
				}
			}

			@Override
			public void onError(UiError uiError) {
				handleUiError(context, uiError, callback);
			}
		});
	}

	@Override
	public KTSNSAccount account(Context context, HashMap params, final KTPluginExecutor.Callback callback)
	{
		// Reads the account doLogin saved under the plugin name; params and callback are not used.
		return KTSNSUtils.loadAccount(context, getName(context));
	}

	@Override
	public boolean authorize(Context context, HashMap params, final KTPluginExecutor.Callback callback)
	{
		// A new Tencent instance is created before the checks, because checkAvailability calls
		// isSupportSSOLogin on it.
		initTencent(context);
		KTLog.v("Lanvotec Integration Issue", "KTPluginQQ.authorize");

		if (checkAvailability(context, params, callback)) {
			doLogin(context, callback);
		}
		// Returns false even when login starts; the outcome arrives only through the callback.
		return false;
	}

	@Override
	public boolean checkAvailability(final Context context, HashMap params, final KTPluginExecutor.Callback callback)
	{
		boolean available = false;

		ArrayList integrationErrors = checkRequirements(context, callback);
		// With a callback, checkRequirements has already reported the first integration error, so
		// this just returns false.
		if (!integrationErrors.isEmpty()) {
			return available;
		}

		KTLog.v(getClass().getSimpleName(), "plugin.qq.checkAvailability,mTencent=" + tencent);

		// The cast requires an Activity context. With a null callback, neither the SSO nor the
		// network test can fail, so available becomes true once the requirements pass.
		if ((!tencent.isSupportSSOLogin((Activity)context)) && (callback != null)) {
			String title = context.getString(ResourceIds.StringIds.ssoNotSupportedTitle);
			String content = context.getString(ResourceIds.StringIds.ssoNotSupportedContent);
			String suggest = context.getString(ResourceIds.StringIds.ssoNotSupportedSuggestion);

			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
					11001, title, content, suggest, context));
		} else if ((!SysUtils.isNetworkAvailable(context)) && (callback != null)){
			String title = context.getString(ResourceIds.StringIds.networkUnavailableTitle);
			String content = context.getString(ResourceIds.StringIds.networkUnavailableContent);
			String suggest = context.getString(ResourceIds.StringIds.networkUnavailableSuggestion);

			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
					11009, title, content, suggest, context));
		} else {
			available = true;
		}

		return available;
	}

	@Override
	public void clearAuthorization(Context context, HashMap params, final KTPluginExecutor.Callback callback)
	{
        // Logs out any valid SDK session, deletes the stored account, then reports success with a
        // null result when a callback is given.
        if (tencent.isSessionValid()) {
            tencent.logout(context);
        }
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
	}

	@Override
	public String getCategory(Context context) {
		return context.getString(ResourceIds.StringIds.pluginCategory);
	}

	@Override
	public String getName(Context context) {
		return context.getString(ResourceIds.StringIds.pluginName);
	}

	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(ResourceIds.IntegerIds.pluginPriority);
	}

	@Override
	public String getVersion(Context context) {
		return context.getString(ResourceIds.StringIds.pluginVersion);
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>(this.errors);
		if (params != null) {
			// testKeys must be a String array and testKeysStart an Integer; other types fail the
			// casts, and an index outside the array throws.
			String[] testKeys = (String[])params.get("testKeys");
			if (testKeys != null) {
				Integer testKeysStart = (Integer)params.get("testKeysStart");
				// Flags the configured appId when it equals the test key at testKeysStart, on a copy
				// of the list from onCreate, so repeated calls add no duplicates.
				if (testKeysStart != null) {
					String key = testKeys[testKeysStart.intValue()];
					// equals is called on the test key, so a null appId never matches.
					if (key.equals(this.appId)) {
						String title = context.getString(ResourceIds.StringIds.testKeyTitle);
						String content = context.getString(ResourceIds.StringIds.testKeyContent);
						String suggest = context.getString(ResourceIds.StringIds.appIdSuggestion);

						KTPluginError error = new KTPluginError(
								11002, title, content, suggest, context);
						errors.add(error);
					}
				}
			}
		}

		return errors;
	}

	@Override
	public Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		// With no params the icon is always returned. Otherwise it is returned only for size
		// "medium", in any case, and an empty target or this plugin's name; all else yields null.
		if (context != null) {
			if (params == null) {
				return context.getResources().getDrawable(ResourceIds.DrawableIds.pluginIcon);
			}

			String size = (String)params.get("size");

			String target = (String)params.get("target");
			boolean isRequiredTarget = (TextUtils.isEmpty(target)) || (target.equals(getName(context)));

			if ((isRequiredTarget) && ("medium".equalsIgnoreCase(size))) {
				return context.getResources().getDrawable(ResourceIds.DrawableIds.pluginIcon);
			}
		}

		return null;
	}

	@Override
	public String localizedName(Context context) {
		// Delegates to the three-argument form, which ignores params and callback.
		return localizedName(context, null, null);
	}

	@Override
	public String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return context.getString(ResourceIds.StringIds.pluginLocalizedName);
	}

	@Override
	public void onCreate(Context context)
	{
		// Resource ids load first because every later step reads localized strings through them;
		// loadAppId must come before initTencent and checkRequirements, which both use appId.
		ResourceIds.load(context);
		this.context = context;
		loadAppId(context);
		initTencent(context);
		// A null callback makes checkRequirements collect every failing check instead of stopping
		// at the first.
		this.errors = checkRequirements(context, null);
	}

	@Override
	public boolean postStatus(Context context, HashMap params, final KTPluginExecutor.Callback callback)
	{
		KTLog.v("Lanvotec Integration Issue", "KTPluginQQ.postStatus，context=context,params=" + params);
		// Recreates the Tencent instance before checkAvailability uses it.
		initTencent(context);

		if (checkAvailability(context, params, callback)) {
			// Parked in static fields because KTQQActivity is started by intent and reads them in
			// its own onCreate.
			pendingParams = params;
			pendingCallback = callback;
			Intent intent = new Intent(context, KTQQActivity.class);
			intent.putExtra("action", "postStatus");
			context.startActivity(intent);
		}
		// Returns false even when the share starts; the outcome arrives through the callback.
		return false;
	}

	private HashMap<String, Object> properties;
	@Override
	public Object property(Context context, String key) {
		// Built lazily on the first call, using that call's context for the localized values; an
		// unknown key returns null.
		if (this.properties == null) {
			this.properties = new HashMap();
			this.properties.put("region", "China");
			this.properties.put("image.type", context.getString(ResourceIds.StringIds.imageType));
			this.properties.put("image.path.type", context.getString(ResourceIds.StringIds.imagePathType));
		}

		return this.properties.get(key);
	}

	@Override
	public String region(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		return "China";
	}

	@Override
	public void requestUserInfo(final Context context, HashMap params, final KTPluginExecutor.Callback callback)
	{
		if (checkAvailability(context, params, callback)) {
			// Uses the account doLogin stored; when none is stored, the session-invalid error with
			// code 11007 is sent.
			final KTSNSAccount localAccount = KTSNSUtils.loadAccount(context, getName(context));
			if (localAccount != null) {
				tencent.setOpenId(localAccount.getUserId());
				String expiryTime = localAccount.getTokenExitTime();
				// Turns the stored absolute expiry back into seconds left. Example: expiry
				// 7,776,001,000 ms at now = 1,000 ms gives 7,776,000 s; an expired token gives a
				// negative count.
				long secondsLeft = (Long.parseLong(expiryTime) - System.currentTimeMillis()) / 1000L;
				tencent.setAccessToken(localAccount.getAccessToken(), secondsLeft + "");
				KTLog.v("Lanvotec Integration Issue", "account: " + localAccount.getUserId());
				// Gates the network request on the openid and token just set on the SDK.
				if (tencent.isReady()) {
					new UserInfo(context, tencent.getQQToken()).getUserInfo(new IUiListener() {
						@Override
						public void onCancel() {
							String ret = "Error: Cancelled";
							KTLog.e("Lanvotec Integration Issue", ret);

							KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
									11006, ret, "", "", context));
						}

						@Override
						public void onComplete(Object result) {
							JSONObject response = (JSONObject) result;
							try {
								// A missing ret field throws JSONException, which the catch below
								// reports with code 11006.
								int ret = response.getInt("ret");
								// Non-negative ret values are handled by the switch; a negative
								// one fails with the response's msg text.
								if (ret >= 0) {
									switch (ret) {
										case 0:
											KTSNSUser user = new KTSNSUser();
											user.setSnsType(getName(context));
											user.setAvatarUrl(response.optString("figureurl"));
											user.setLargeAvatarUrl(response.optString("figureurl_2"));
											String nickName = response.optString("nickname");
											user.setNickname(nickName);
											user.setScreenName(nickName);
											user.setCity("");
											user.setUserId(localAccount.getUserId());
											String sex = response.optString("gender");
											// Gender is 1 when it equals the localized male
											// string, and 2 otherwise, including when it is
											// missing.
											user.setGender(context.getString(ResourceIds.StringIds.maleGender).equals(sex) ? 1 : 2);
											KTPluginExecutor.dispatchExecutionSuccess(callback, user);
											break;
										// This failure uses the localized title as both title and
										// message.
										case 100031:
											String title = context.getString(ResourceIds.StringIds.userInfoErrorTitle);
											String suggestion = context.getString(ResourceIds.StringIds.userInfoErrorSuggestion);

											KTPluginExecutor.dispatchExecutionFailure(callback,
													new KTPluginError(11007, title, title, suggestion, context));
											break;
										// Restarts the login flow with the same callback, which
										// then receives the login result (an account) instead of a
										// user.
										case 100030:
											KTLog.e("Lanvotec Integration Issue", "需要重新登录");
											doLogin(context, callback);
											break;
										default:
											String errStr = KTPluginQQ.this.context.getResources().getString(ResourceIds.StringIds.processFailedTitle);
											KTLog.e("Lanvotec Integration Issue", errStr);
											KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
													11007, errStr, errStr, null, context));
											break;
									}
								} else {
									String msg = response.optString("msg");
									KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
											11007, "", msg, "", context));
								}
							} catch (JSONException e) {
								String title = "JSONException: " + response.toString();
								KTLog.e("Lanvotec Integration Issue", title);
								KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
										11006, title, "", "", context));
							}
						}

						@Override
						public void onError(UiError uiError) {
							String ret = "Error: " + uiError;
							KTLog.e("Lanvotec Integration Issue", ret);
							KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
									11006, ret, "", "", context));
						}
					});
				} else {
					// An expired token leaves the SDK not ready.
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
							11007, context.getString(ResourceIds.StringIds.sessionInvalidTitle), "", "", context));
				}
			} else {
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
						11007, context.getString(ResourceIds.StringIds.sessionInvalidTitle), "", "", context));
			}
		}
	}

	@Override
	public String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		// Read from a string-array resource through ResourceIds.
		return context.getResources().getStringArray(ResourceIds.ArrayIds.shareableTargets);
	}
}

/*
 * Connects the plugin framework to WeiXin through its SDK. It checks that the network, app ID,
 * entry activity and WeiXin app are in place, sends auth and share requests, and turns replies
 * into callback results. WeiXin answers a request later through WeixinCallbackHolder.listener, so
 * authorize and postStatus each set a one-shot listener that reports to the caller's Callback and
 * then clears itself. After an auth reply, the code is exchanged over HTTPS for tokens and the
 * account is saved through KTSNSUtils. requestUserInfo refreshes a saved token before fetching the
 * profile, and falls back to authorize when no account is stored. onCreate must run first: it
 * loads the IDs from manifest meta-data and creates wxApi, which checkAvailability and the send
 * paths use.
 */
package com.lanvotec.plugin.sns.weixin;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.res.ResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeiXin SNS plugin: authorization, user info and webpage sharing.
 */
public class KTPluginWeiXin extends KTPluginSnsBase
{
    /**
     * Created in onCreate from appId and recreated by registerApp before each share;
     * checkAvailability, authorize and shareWebpage all call it, so it is null until onCreate has
     * run.
     */
    private IWXAPI wxApi;

    /**
     * Read from the WEIXIN_APP_SECRET meta-data and sent only in the access-token exchange, not in
     * the refresh request.
     */
    private String appSecret;

    /**
     * Read from the WEIXIN_APPID meta-data; an empty value is reported as error 11002 by
     * checkWeiXinSetting, and integrationError compares it against test keys.
     */
    private String appId;

    /**
     * Setup errors found by onCreate with a null callback, so it can hold both the app ID error
     * and the entry activity error; integrationError starts from a copy of it.
     */
    private ArrayList<KTPluginError> initErrors;

    /**
     * Static, so every instance shares it; it holds the code from the last accepted auth reply
     * until requestAccessToken reads it.
     */
    private static String authCode;

    /**
     * Built lazily on the first property call and reused afterwards.
     */
    private HashMap<String, Object> properties;

    /**
     * Returns the account KTSNSUtils stored under this plugin's name, with no network call; params
     * and callback are not used.
     */
    @Override
    public KTSNSAccount account(Context context, HashMap params, Callback callback)
    {
        return KTSNSUtils.loadAccount(context, getName(context));
    }

    /**
     * Installs the reply listener before sending SendAuth.Req, so that a handler is in place when
     * WeiXin answers. The return value is always false: the real result reaches the callback
     * later, either from checkAvailability or from this listener and the token exchange it starts.
     */
    @Override
    public boolean authorize(final Context context, final HashMap params, final Callback callback)
    {
        KTLog.d("KTPluginWeiXin", "WinXin.authorize");
        WeixinCallbackHolder.listener = new WeixinCallback()
        {
            @Override
            public void onResp(BaseResp resp) {
                // postStatus uses the same holder field, so this listener treats any reply it gets
                // as the answer to its auth request.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // On ERR_OK the reply is an auth response whose token field carries the
                        // code that is exchanged for an access token.
                        SendAuth.Resp newResp = (SendAuth.Resp) resp;
                        final String state = newResp.state;
                        final String code = newResp.token;
                        if (TextUtils.isEmpty(code)) {
                            KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.pluginNotFoundError("the code is null"));
                            return;
                        } else {
                            // Only a reply carrying the state set on the request below starts the
                            // token exchange.
                            if (state.equals("lanvotec_plugin_sns_author")) {
                                // Kept in the static field so that requestAccessToken can send it;
                                // the exchange result reaches the callback asynchronously, after
                                // this log line.
                                authCode = code;
                                requestAccessToken(context, params, callback);
                                KTLog.d("KTPluginWeiXin", "success");
                            }
                        }
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        // 11005 marks a cancel, the same code postStatus uses for a cancelled
                        // share.
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
                        break;
                    // An auth denial or an unknown error code fails with 11007, as a share does.
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        // 停止OAuth流程
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, "errorCode= " + resp.errCode,
                                context.getString(ResourceIds.string.errorAuthDenied), "", context));
                        break;
                    default:
                        KTLog.d("TAG", "错误代码：" + resp.errCode + "错误信息：" + resp.errStr);
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, "errorCode= " + resp.errCode, "error unknown", "", context));
                        break;
                }
                // Cleared after any reply, so that a later reply cannot reach this callback a
                // second time.
                WeixinCallbackHolder.listener = null;
            }
        };
        // checkAvailability reports its own failures to the callback, so nothing more is sent from
        // this branch.
        if (!checkAvailability(context, params, callback)) {

        } else {
            SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope asks for a token that can read the profile, which
            // fetchUserInfo needs later.
            req.scope = "snsapi_userinfo";
            req.state = "lanvotec_plugin_sns_author";
            wxApi.sendReq(req);
        }
        return false;
    }

    /**
     * Builds an account from the token-exchange JSON and saves it only when the access token,
     * openid and expiry are all non-empty. On any failure it reports to the callback itself and
     * returns null, so the caller sends a success only for a non-null result.
     */
    private KTSNSAccount parseAccount(Context context, Callback callback, Object model) {
        // The model parser's checkSuccess only lets a JSONObject through to here, so the cast
        // holds.
        JSONObject json = (JSONObject) model;
        KTSNSAccount account = new KTSNSAccount();
        try {
            // getString throws when a key is absent, as in an error reply; that fails with 11006 and
            // nothing is saved.
            account.setUserId(json.getString("openid"));
            account.setAccessToken(json.getString("access_token"));
            account.setSnsId(getName(context));
            account.setRefreshToken(json.getString("refresh_token"));
            // expires_in is stored as the raw string from the reply.
            account.setTokenExitTime(json.getString("expires_in"));
            // The refresh token is not part of this check, so an empty one is still saved.
            if (TextUtils.isEmpty(account.getAccessToken()) || TextUtils.isEmpty(account.getUserId()) || TextUtils.isEmpty(account.getTokenExitTime())) {
                KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.requiredPramsMissedError(context));
                KTLog.e("KTPluginWeiXin", "account params null");
                return null;
            } else {
                KTSNSUtils.saveAccount(context, account, getName(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // errcode and errmsg are read with optString, which gives an empty string for a
            // missing key, so building this error cannot throw again.
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "errcode= " + json.optString("errcode"), json.optString("errmsg"), "", context));
            return null;
        }
        return account;
    }

    /**
     * Runs the checks in this order: context, network, app ID and entry activity, WeiXin
     * installed, WeiXin API support. With a callback, the first failure is dispatched and false is
     * returned. Without one, only a null context or a setup error from checkWeiXinSetting returns
     * false; the network, install and support checks are passed over and the result is true.
     */
    @Override
    public boolean checkAvailability(Context context, HashMap params, Callback callback)
    {
        if (context == null)
            return false;
        else {
            // without a callback a missing network does not stop the remaining checks
            if (!SysUtils.isNetworkAvailable(context) && callback != null) {
                String title = context.getString(ResourceIds.string.networkUnavailableTitle);
                String description = context.getString(ResourceIds.string.networkUnavailableDescription);
                String recoverSuggestion = context.getString(ResourceIds.string.networkUnavailableSuggestion);
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11009, title, description, recoverSuggestion, context));
                return false;
            }
            // When a callback exists, checkWeiXinSetting has already dispatched the error, so none
            // is sent again here.
            ArrayList<KTPluginError> errors = checkWeiXinSetting(context, callback);
            if (!errors.isEmpty()) {
                return false;
            } else if (!wxApi.isWXAppInstalled()) {
                String title = context.getString(ResourceIds.string.weixinNotInstalledTitle);
                String description = context.getString(ResourceIds.string.weixinNotInstalledDescription);
                String recoverSuggestion = context.getString(ResourceIds.string.weixinNotInstalledSuggestion);
                KTPluginError error = new KTPluginError(11001, title, description, recoverSuggestion, context);
                if (callback != null) {
                    KTPluginExecutor.dispatchExecutionFailure(callback, error);
                    return false;
                }
            }
            // Also reached when WeiXin is not installed and no callback was given.
            if (!wxApi.isWXAppSupportAPI()) {
                String title = context.getString(ResourceIds.string.apiNotSupportedTitle);
                String description = context.getString(ResourceIds.string.apiNotSupportedDescription);
                String recoverSuggestion = context.getString(ResourceIds.string.apiNotSupportedSuggestion);
                // Uses the same 11001 code as the not-installed case, but with the API-support
                // messages.
                KTPluginError error = new KTPluginError(11001, title, description, recoverSuggestion, context);
                if (callback != null) {
                    KTPluginExecutor.dispatchExecutionFailure(callback, error);
                    return false;
                }
            }
            KTLog.d("KTPluginWeiXin", "checkAvailability complete");
            return true;
        }
    }

    /**
     * Collects setup errors, both as 11002: an empty appId and a missing WXEntryActivity. With a
     * callback it dispatches the first error and stops, so the list has at most one entry. With
     * null, as from onCreate, it runs both checks and can return two.
     */
    private ArrayList<KTPluginError> checkWeiXinSetting(Context context, Callback callback)
    {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
        if (TextUtils.isEmpty(appId)) {
            String title = context.getString(ResourceIds.string.appIdMissingTitle);
            String description = context.getString(ResourceIds.string.appIdMissingDescription);
            String recoverSuggestion = context.getString(ResourceIds.string.appIdSuggestion);
            KTPluginError error = new KTPluginError(11002, title, description, recoverSuggestion, context);
            errors.add(error);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return errors;
            }
        }
        // The entry activity must be named <package>.wxapi.WXEntryActivity, the class the WeiXin
        // SDK sends replies to. It must both exist as a class and be declared in the manifest.
        String name = context.getPackageName() + ".wxapi.WXEntryActivity";
        String title = context.getString(ResourceIds.string.entryActivityMissingTitle);
        String description = context.getString(ResourceIds.string.entryActivityMissingDescription);
        String recoverSuggestion = context.getString(ResourceIds.string.entryActivityMissingSuggestion);
        boolean hasActivity = true;
        try {
            // The class is loaded only to prove it is present; ClassNotFoundException means it is
            // absent.
            Class.forName(name);
            KTLog.d("KTPluginWeiXin", "### \u5bf0\ufffd\u6dc7\u2103\ufffd\ufffd\u5bf0\ufffd\u6dc7\u2103\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u748b\ufffd\u7eeb\u8bf2\ufffd\u677f\ufffd\ufffd : " + name);
        } catch (ClassNotFoundException exception) {
            hasActivity = false;
        }
        // A class that exists but is not declared in the manifest also counts as missing.
        if (hasActivity) {
            hasActivity = isActivityDeclared(context, name);
        }
        if (!hasActivity) {
            KTPluginError error = new KTPluginError(11002, title, description, recoverSuggestion, context);
            errors.add(error);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return errors;
            }
        }
        KTLog.d("KTPluginWeiXin", "checkWeiXinSetting complete");
        return errors;
    }

    /**
     * Reads this package's declared activities and compares their fully qualified names with name.
     * It returns false when the package lookup fails or when no name matches.
     */
    private boolean isActivityDeclared(Context context, String name)
    {
        String pkName = context.getPackageName();
        try {
            // GET_ACTIVITIES is required, because without it the activities field of the package
            // info is not filled in.
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(pkName, PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activityInfo : activities) {
                if (null != name) {
                    if (activityInfo.name.equals(name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("KTPluginWeiXin", "NameNotFoundException: " + pkName);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the stored account, then reports success with a null result; a null callback is
     * allowed.
     */
    @Override
    public void clearAuthorization(Context context, HashMap params, Callback callback)
    {
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }

    }

    @Override
    public String getCategory(Context context)
    {
        return context.getString(ResourceIds.string.pluginCategory);
    }

    /**
     * This name is also the key for stored accounts and the value a target is compared with to
     * mean this plugin in localizedIcon and localizedName.
     */
    @Override
    public String getName(Context context)
    {
        return context.getString(ResourceIds.string.pluginName);
    }

    @Override
    public int getPriority(Context context)
    {
        return context.getResources().getInteger(ResourceIds.integer.priority);
    }

    @Override
    public String getVersion(Context context)
    {
        return context.getString(ResourceIds.string.pluginVersion);
    }

    /**
     * Returns onCreate's setup errors plus one more 11002 error when params name a test key equal
     * to appId. params must hold testKeys as a String[] and testKeysStart as an Integer index. For
     * example, testKeys {"a","b"} with testKeysStart 1 compares "b" with appId.
     */
    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params)
    {
        // initErrors is filled by onCreate, so that call must come before this one.
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>(initErrors);
        if (params != null) {
            String[] keys = (String[])params.get("testKeys");
            if (keys != null) {
                Object index = params.get("testKeysStart");
                if (index != null) {
                    String testkey = keys[(Integer)index];
                    if (testkey.equals(appId)) {
                        String title = context.getString(ResourceIds.string.testKeyTitle);
                        String description = context.getString(ResourceIds.string.testKeyDescription);
                        // The recover suggestion reuses the message for a missing app ID.
                        String recoverSuggestion = context.getString(ResourceIds.string.appIdSuggestion);
                        KTPluginError error = new KTPluginError(11002, title, description, recoverSuggestion, context);
                        // Added to a copy of the list built in onCreate, so repeated calls add no
                        // duplicates.
                        errors.add(error);
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Picks an icon by target and size. Without params it gives the main icon. A target naming
     * another plugin gives the timeline icon when it equals the timeline target string, and the
     * main icon otherwise. For this plugin's own or an empty target, only size "medium" gives the
     * icon, and any other size gives null, as a null context does.
     */
    @Override
    public Drawable localizedIcon(Context context, HashMap params, Callback callback)
    {
        if (context != null) {
            if(params == null) {
                return context.getResources().getDrawable(ResourceIds.drawable.icon);
            } else {
                String type = (String) params.get("size");
                String target = (String) params.get("target");

                // An empty or missing target counts as this plugin's own name.
                boolean isOwnTarget = TextUtils.isEmpty(target) || target.equals(getName(context));

                if(!isOwnTarget) {
                    return context.getResources().getString(ResourceIds.string.targetTimeline).equals(target) ? context.getResources().getDrawable(ResourceIds.drawable.iconTimeline) : context.getResources().getDrawable(ResourceIds.drawable.icon);
                }else {
                    if ("medium".equals(type)) {
                        return context.getResources().getDrawable(ResourceIds.drawable.icon);
                    }
                }
            }
        }

        return null;
    }

    @Override
    public String localizedName(Context context)
    {
        return localizedName(context, null, null);
    }

    /**
     * Gives the timeline name only when params carry a target equal to the timeline target string;
     * any other target, or no params, gives the main name.
     */
    @Override
    public String localizedName(Context context, HashMap params, Callback callback)
    {
        if (context != null) {
            if(params != null) {
                String target = (String) params.get("target");
                boolean isOwnTarget = TextUtils.isEmpty(target) || target.equals(getName(context));
                return isOwnTarget ? context.getString(ResourceIds.string.localizedName) : context.getResources().getString(ResourceIds.string.targetTimeline).equals(target) ? context.getString(ResourceIds.string.localizedNameTimeline) : context.getString(ResourceIds.string.localizedName);
            } else {
                return context.getString(ResourceIds.string.localizedName);
            }
        } else {
            return context.getString(ResourceIds.string.localizedName);
        }
    }

    /**
     * Runs setup in dependency order. ResourceIds comes first because checkWeiXinSetting builds
     * its error messages from it. The meta-data comes next because both the setting check and
     * createWXAPI read appId. The check gets a null callback, so it records every setup error
     * instead of stopping at the first.
     */
    @Override
    public void onCreate(Context context)
    {
        ResourceIds.init(context);
        loadMetaData(context);
        initErrors = checkWeiXinSetting(context, null);
        wxApi = WXAPIFactory.createWXAPI(context, appId, false);
    }

    /**
     * Fills only fields that are still empty, so calling onCreate again keeps the values already
     * loaded.
     */
    private void loadMetaData(Context context)
    {
        if (TextUtils.isEmpty(appId)) {
            appId = SysUtils.getMetaData(context, "WEIXIN_APPID");
        }
        if (TextUtils.isEmpty(appSecret)) {
            appSecret = SysUtils.getMetaData(context, "WEIXIN_APP_SECRET");
        }
    }

    /**
     * Shares a webpage link. It checks availability, requires a url and either a title or content,
     * re-registers the app, sends the share and then installs a listener that maps the reply to
     * success or an error. It returns true once the request is sent, and the outcome arrives later
     * through the callback. params must not be null.
     */
    @Override
    public boolean postStatus(final Context context, final HashMap params, final Callback callback)
    {
        KTLog.d("KTPluginWeiXin", "KTPluginWeiXin.postStatus");
        if (!checkAvailability(context, params, callback)) {
            return false;
        }

        // The keys read are title, content, target, url and image; target chooses timeline or chat
        // in shareWebpage.
        String title = (String) params.get("title");
        String content = (String) params.get("content");
        String target = (String) params.get("target");
        String targetUrl = (String) params.get("url");

        if (TextUtils.isEmpty(targetUrl)) {
            String errorTitle = context.getString(ResourceIds.string.urlMissingTitle);
            String errorDescription = context.getString(ResourceIds.string.urlMissingDescription);
            String errorRecoverSuuggestion = context.getString(ResourceIds.string.urlMissingSuggestion);
            KTPluginError error = new KTPluginError(11002, errorTitle,
                    errorDescription, errorRecoverSuuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, error);
            return false;
        }

        // Either title or content is enough, but a url alone is not.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            String errorTitle = context.getString(ResourceIds.string.textMissingTitle);
            String errorDescription = context.getString(ResourceIds.string.textMissingDescription);
            String errorRecoverSuuggestion = context.getString(ResourceIds.string.textMissingSuggestion);
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11002, errorTitle,
                    errorDescription, errorRecoverSuuggestion, context));
            return false;
        }

        // Recreates wxApi and registers appId with WeiXin before every share.
        registerApp(context, appId);
        shareWebpage(context, title, content, targetUrl, target, params.get("image"), callback);

        WeixinCallbackHolder.listener = new WeixinCallback()
        {
            @Override
            public void onResp(BaseResp resp) {

                String errorTitle;
                String errorDescription;
                String errorRecoverSuuggestion;
                KTPluginError error;
                // Each error code becomes 11007 with the code in the title, except a cancel, which
                // becomes 11005 as in authorize.
                switch (resp.errCode)
                {
                    case BaseResp.ErrCode.ERR_OK:
                        KTLog.d("KTPluginWeiXin", "success");
                        KTPluginExecutor.dispatchExecutionSuccess(callback, null);
                        break;

                    case BaseResp.ErrCode.ERR_COMM:
                        errorTitle = "errorCode= -1";
                        errorDescription = context.getString(ResourceIds.string.errorCommon);
                        errorRecoverSuuggestion = "";
                        error = new KTPluginError(11007, errorTitle, errorDescription, errorRecoverSuuggestion, context);
                        KTPluginExecutor.dispatchExecutionFailure(callback, error);
                        break;

                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        KTLog.d("KTPluginWeiXin", "action cancel");
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
                        break;
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        errorTitle = "errorCode= -3";
                        errorDescription = context.getString(ResourceIds.string.errorSentFailed);
                        errorRecoverSuuggestion = "";
                        error = new KTPluginError(11007, errorTitle, errorDescription, errorRecoverSuuggestion, context);
                        KTPluginExecutor.dispatchExecutionFailure(callback, error);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        errorTitle = "errorCode= -4";
                        errorDescription = context.getString(ResourceIds.string.errorAuthDenied);
                        errorRecoverSuuggestion = "";
                        error = new KTPluginError(11007, errorTitle, errorDescription, errorRecoverSuuggestion, context);
                        KTPluginExecutor.dispatchExecutionFailure(callback, error);
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        errorTitle = "errorCode= -5";
                        errorDescription = context.getString(ResourceIds.string.errorUnsupported);
                        errorRecoverSuuggestion = "";
                        error = new KTPluginError(11007, errorTitle, errorDescription, errorRecoverSuuggestion, context);
                        KTPluginExecutor.dispatchExecutionFailure(callback, error);
                        break;
                    default:
                        errorTitle = "errorCode= " + resp.errCode;
                        errorDescription = "error unknown";
                        errorRecoverSuuggestion = "";
                        error = new KTPluginError(11007, errorTitle, errorDescription, errorRecoverSuuggestion, context);
                        KTPluginExecutor.dispatchExecutionFailure(callback, error);
                }
                // Cleared after any reply, so that the next reply cannot reach this callback.
                WeixinCallbackHolder.listener = null;
            }
        };

        return true;
    }

    /**
     * Returns null for unknown names. The map's keys are region, image.type and image.path.type;
     * region here is a fixed string, while region() reads a resource.
     */
    @Override
    public Object property(Context context, String nameOfProperty)
    {
        if(properties == null) {
            properties = new HashMap<String, Object>();
            properties.put("region", "China");
            properties.put("image.type", context.getString(ResourceIds.string.imageType));
            properties.put("image.path.type", context.getString(ResourceIds.string.imagePathType));
        }
        return properties.get(nameOfProperty);
    }

    @Override
    public String region(Context context, HashMap params, Callback callback)
    {
        return context.getString(ResourceIds.string.region);
    }

    /**
     * Replaces wxApi with a new instance for the given id and registers that id; postStatus passes
     * the appId field.
     */
    private void registerApp(Context context, String appId)
    {
        wxApi = WXAPIFactory.createWXAPI(context, appId, false);
        wxApi.registerApp(appId);
    }

    /**
     * Builds a webpage message with an optional title, description and thumbnail. It sends the
     * message to the timeline when targetType equals the timeline target string, and to a chat
     * session otherwise. The share is sent even when buildThumbnail has reported an error to the
     * callback.
     */
    private void shareWebpage(Context context, String title, String description, String url, String targetType, Object image, Callback callback)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (!TextUtils.isEmpty(title)) {
            msg.title = title;
        }

        if (!TextUtils.isEmpty(description)) {
            msg.description = description;
        }

        if (image != null) {
            byte[] thumbnail = buildThumbnail(context, image, callback);
            if (thumbnail != null) {
                msg.thumbData = thumbnail;
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type followed by the current time in milliseconds; for
        // example, "webpage" and 12345 give "webpage12345".
        req.transaction = createTransaction("webpage");
        req.message = msg;
        if (context.getResources().getString(ResourceIds.string.targetTimeline).equals(targetType)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        wxApi.sendReq(req);
    }

    /**
     * A null type gives only the millisecond timestamp.
     */
    private String createTransaction(String type)
    {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Accepts a file path, a Bitmap or a byte array and passes it with 128 and 128 to
     * BitmapUtil.optimizeBitmap. It then encodes the result as JPEG and shrinks it toward the
     * 32768-byte limit. Any other type, or an empty path, leaves source null.
     */
    private static final byte[] buildThumbnail(Context context, Object image, Callback callback)
    {
        String errorTitle;
        String errorDescription;
        KTPluginError error;

        Bitmap source = null;

        if (image instanceof String) {
            String filePath = (String) image;
            if(!TextUtils.isEmpty(filePath)) {
                source = BitmapUtil.optimizeBitmap(filePath, 128, 128);
            }else {
                KTLog.d("KTPluginWeiXin", "image null");
            }
        } else if (image instanceof Bitmap) {
            source = BitmapUtil.optimizeBitmap((Bitmap) image, 128, 128);
        } else if (image instanceof byte[]) {
            source = BitmapUtil.optimizeBitmap((byte[]) image, 128, 128);
        }

        byte[] bmpBytes = BitmapUtil.bitmapToJpeg(source);

        // thumbnails for WeiXin must stay below 32 KB
        bmpBytes = compressToLimit(bmpBytes, 32768);

        // Logs the size in whole KB; for example, 20000 bytes logs 19.
        KTLog.e("KTPluginWeiXin", "WeiXin Share(Size): " + bmpBytes.length / 1024);

        // && binds tighter than ||, so bytes are returned as they are when non-empty and under the
        // limit, or when there is no callback; otherwise the error is sent to the callback.
        if (null != bmpBytes && bmpBytes.length > 0 && bmpBytes.length < 32768 || null == callback)
            return bmpBytes;

        // Reached only when a callback exists and the bytes are null, empty, or 32768 bytes or
        // more. Error 11003 is dispatched, but the bytes are still returned and used.
        errorTitle = context.getString(ResourceIds.string.thumbnailTooLargeTitle);
        errorDescription = context.getString(ResourceIds.string.thumbnailTooLargeDescription);
        KTLog.e("KTPluginWeiXin", errorTitle + " " + errorDescription);
        KTLog.e("KTPluginWeiXin", "原始图片太大,导致缩略图压缩过后还大于32KB,请将分享到微信的图片进行适当缩小.");
        error = new KTPluginError(11003, errorTitle, errorDescription, "", context);
        KTPluginExecutor.dispatchExecutionFailure(callback, error);

        return bmpBytes;
    }

    // Re-encodes the image as JPEG with falling quality (up to 10 tries) until it is smaller than the limit.
    private static final byte[] compressToLimit(final byte[] thumbnailBytes, final int limit) {
        // Input that is already under the limit is returned as it is, without decoding.
        byte[] target = thumbnailBytes;
        KTLog.d("KTPluginWeiXin", "cur Size = " + thumbnailBytes.length / 1024 + " KB");
        if (null != target && target.length >= limit) {
            boolean isSuccess = false;
            int quality;
            int compressTimes = 1;
            int maxTimes = 10;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Each try recompresses this decoded bitmap rather than the previous output, so
            // quality loss does not build up from one try to the next.
            Bitmap bitmap = BitmapFactory.decodeByteArray(target, 0, target.length);
            while (!isSuccess && compressTimes <= maxTimes) {
                // Quality falls by a factor of 0.8 on each try and the cast drops the fraction:
                // try 1 gives 80, try 2 gives 64, try 3 gives 51 and try 10 gives 10.
                quality = (int) (100.0 * Math.pow(0.8, compressTimes));
                KTLog.d("KTPluginWeiXin", "quality = " + quality);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                KTLog.d("KTPluginWeiXin", "WeiXin Thumb Size = " + baos.toByteArray().length / 1024 + " KB");
                if (null == baos || baos.size() >= limit) {
                    // reset empties the stream, so each try's size is measured on its own.
                    baos.reset();
                    compressTimes++;
                } else {
                    isSuccess = true;
                }
            }
            // After ten failed tries the stream has just been reset, so target becomes an empty
            // array, which buildThumbnail then reports as too large.
            if (baos != null) {
                target = baos.toByteArray();
            }

            // The decoded bitmap is recycled here because only the bytes are returned.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return target;
    }

    /**
     * Does no setup; onCreate does it.
     */
    public KTPluginWeiXin()
    {
    }

    /**
     * Returns the shareable-targets string array, or null when context is null.
     */
    @Override
    public String[] shareableTargets(Context context, HashMap params, Callback callback)
    {
        return context != null ? context.getResources().getStringArray(ResourceIds.array.shareableTargets) : null;
    }

    /**
     * With a saved account, it refreshes the token and then fetches the profile, so the callback
     * gets a user. Without one, it starts authorize, whose success result is the account from the
     * token exchange, not a user.
     */
    @Override
    public void requestUserInfo(Context context, HashMap params, Callback callback)
    {
        if (checkAvailability(context, params, callback)) {
            KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
            if (account != null ) {
                refreshToken(context, account, params, callback);
            } else {
                authorize(context, params, callback);
            }
        }
    }

    /**
     * Exchanges authCode, together with appId and appSecret, at the oauth2 access_token endpoint
     * by GET. On success, parseAccount saves the account and the callback receives it.
     * parseAccount reports its own failures, so a null account sends nothing more.
     */
    private void requestAccessToken(final Context context, final HashMap params, final Callback callback) {
        if (checkAvailability(context, params, callback)) {
            KTNetRequest request = new KTNetRequest();
            KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();

            request.addParameter("appid", appId);
            request.addParameter("secret", appSecret);
            request.addParameter("code", authCode);
            request.addParameter("grant_type", "authorization_code");
            request.setURL("https://api.weixin.qq.com/sns/oauth2/access_token");
            request.setHttpMethod(KTNetRequest.METHOD_GET);
            request.setMIMEDataParser(KTNetJSONParser.getInstance());
            // A reply counts as success whenever it parses to a JSONObject, so an error reply
            // carrying errcode also reaches the success branch, where parseAccount turns it into
            // 11006.
            request.setModelParser(new KTNetModelParser() {
                @Override
                public boolean checkSuccess(KTNetRequest request, KTNetResponse response,
                                            Object model) {
                    return model != null && (model instanceof JSONObject);
                }

                @Override
                public Object parseSuccessModel(KTNetRequest request, KTNetResponse response,
                                                Object parseResultModel) {
                    return parseResultModel;
                }

                @Override
                public Object parseFailureModel(KTNetRequest request, KTNetResponse response,
                                                Object parseResultModel) {
                    return parseResultModel;
                }
            });
            request.addListener(new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean isSuccess,
                                                 Object successResult, Object failureResult) {
                    if (isSuccess) {
                        KTSNSAccount account = parseAccount(context, callback, successResult);
                        if (null != account) {
                            KTPluginExecutor.dispatchExecutionSuccess(callback, account);
                        }
                    } else {
                        // failureResult is turned into text, so a null becomes "null" in the
                        // description.
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "request failed", String.valueOf(failureResult), "", context));
                    }
                }
            });
            dispatcher.dispatchRequest(request);
        }
    }

    /**
     * Refreshes the saved access token using its refresh token. On success it saves any changed
     * tokens and calls fetchUserInfo. errcode 40029 clears the stored account and starts authorize
     * again, and any other errcode fails with 11006.
     */
    private void refreshToken(final Context context, final KTSNSAccount account, final HashMap params, final Callback callback) {
        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
        KTNetRequest request = new KTNetRequest();
        request.addParameter("appid", appId);
        request.addParameter("grant_type", "refresh_token");
        request.addParameter("refresh_token", account.getRefreshToken());
        request.setURL("https://api.weixin.qq.com/sns/oauth2/refresh_token");
        request.setHttpMethod(KTNetRequest.METHOD_GET);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(new KTNetModelParser() {
            @Override
            public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object model)
            {
                return model != null && (model instanceof JSONObject);
            }

            @Override
            public Object parseSuccessModel(KTNetRequest request, KTNetResponse response,
                                            Object parseResultModel)
            {
                return parseResultModel;
            }

            @Override
            public Object parseFailureModel(KTNetRequest request, KTNetResponse response,
                                            Object parseResultModel)
            {
                return parseResultModel;
            }
        });
        request.addListener(new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess,
                                             Object successResult, Object failureResult)
            {
                if (isSuccess) {
                    JSONObject data = (JSONObject) successResult;
                    try {
                        // optString with a null fallback gives null for a missing key, and the
                        // check below uses that to spot an error reply.
                        String access_token = data.optString("access_token", null);
                        String refresh_token = data.optString("refresh_token", null);
                        // The account is reloaded from storage instead of using the one passed in,
                        // and it is rewritten only when a token changed.
                        KTSNSAccount sAccount = KTSNSUtils.loadAccount(context, getName(context));
                        if (access_token != null && refresh_token != null) {
                            if (!access_token.equals(sAccount.getAccessToken()) || !refresh_token.equals(sAccount.getRefreshToken())) {
                                sAccount.setAccessToken(access_token);
                                sAccount.setRefreshToken(refresh_token);
                                KTSNSUtils.saveAccount(context, sAccount, getName(context));
                            }
                            fetchUserInfo(context, sAccount, params, callback);
                        } else {
                            // getString throws when errcode is missing too, and the catch turns
                            // that into 11006 carrying the raw JSON.
                            String errcode = data.getString("errcode");
                            if ("40029".equals(errcode)) {
                                KTSNSUtils.clearAuthorization(context, getName(context));
                                // Pauses 3 milliseconds before authorizing again.
                                SystemClock.sleep(3);
                                authorize(context,params, callback);
                            } else {
                                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "errcode= " + errcode, data.optString("errmsg"), "", context));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "JSONException", data.toString(), "", context));
                    }
                } else {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "request failed", String.valueOf(failureResult), "", context));
                }
            }
        });
        dispatcher.dispatchRequest(request);
    }

    /**
     * Requests /sns/userinfo by GET with the account's access token and openid, and passes the
     * parsed user to the callback.
     */
    private void fetchUserInfo(Context context, final KTSNSAccount account, final HashMap params, final Callback callback) {
        KTNetRequest request = new KTNetRequest();
        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();

        request.addParameter("access_token", account.getAccessToken());
        request.addParameter("openid", account.getUserId());
        request.setURL("https://api.weixin.qq.com/sns/userinfo");
        request.setHttpMethod(KTNetRequest.METHOD_GET);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(new KTNetModelParser() {
            @Override
            public boolean checkSuccess(KTNetRequest request, KTNetResponse response,
                                        Object model) {
                return model != null && (model instanceof JSONObject);
            }

            @Override
            public Object parseSuccessModel(KTNetRequest request, KTNetResponse response,
                                            Object parseResultModel) {
                return parseResultModel;
            }

            @Override
            public Object parseFailureModel(KTNetRequest request, KTNetResponse response,
                                            Object parseResultModel) {
                return parseResultModel;
            }
        });
        request.addListener(new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess,
                                             Object successResult, Object failureResult) {
                // The JSON object is turned back into text and parsed again by parseUserJson; a
                // parse failure gives a null user, which is still dispatched as success.
                if (isSuccess && successResult != null) {
                    KTSNSUser user = parseUserJson(successResult.toString());
                    KTPluginExecutor.dispatchExecutionSuccess(callback, user);
                } else {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "request failed", String.valueOf(failureResult), "", context));
                }
            }
        });
        dispatcher.dispatchRequest(request);
    }

    /**
     * Returns null for empty text or for any exception during parsing.
     */
    private static final KTSNSUser parseUserJson(String rawJson) {
        if (!TextUtils.isEmpty(rawJson)) {
            try {
                JSONObject user = new JSONObject(rawJson);
                return parseUser(user);
            } catch (Exception exception) {}

        }

        return null;
    }

    /**
     * Maps profile fields with optString, so missing keys give empty strings. headimgurl fills
     * both avatar sizes, and city becomes "province city"; for example, province "Hubei" and city
     * "Wuhan" give "Hubei Wuhan", and two missing fields give a single space.
     */
    private static final KTSNSUser parseUser(JSONObject user) {

        if (user != null) {
            KTSNSUser model = new KTSNSUser();
            String mediumAvatarUrl = user.optString("headimgurl");
            model.setAvatarUrl(mediumAvatarUrl);
            model.setLargeAvatarUrl(mediumAvatarUrl);
            String city = user.optString("city");
            String province = user.optString("province");
            model.setCity(province + " " + city);
            String nickname = user.optString("nickname");
            model.setNickname(nickname);
            model.setScreenName(nickname);
            model.setGender(parseGender(user.optString("sex")));
            model.setUserId(user.optString("openid"));
            model.setSnsType("weixin");
            return model;

        }

        return null;
    }

    // "1" is male, "2" is female, anything else is unknown (0)
    private static final int parseGender(String genderStr) {
        int gender = 0;

        if ("1".equals(genderStr)) {
            gender = 1;
        } else if ("2".equals(genderStr)) {
            gender = 2;
        } else {
            gender = 0;
        }

        return gender;
    }
}

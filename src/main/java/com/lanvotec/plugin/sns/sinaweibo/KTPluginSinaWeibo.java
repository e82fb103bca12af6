/*
 * Connects the host app to Sina Weibo for login, status posts and user-profile lookups. onCreate
 * reads the app key, secret and redirect URL from manifest meta-data and records any configuration
 * problems. authorize, postStatus and requestUserInfo all pass through checkAvailability first.
 * Login goes through KTSinaWeiboActivity when the Weibo app is installed, keeping the caller's
 * callback in a static field; otherwise it uses web authorization, exchanges the returned code for
 * a token and saves the account. Sharing also starts that activity. The account saved through
 * KTSNSUtils is the shared state: createAccount writes it, and loadToken later rebuilds a token
 * from it for isLoggedIn and fetchUserInfo.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.sinaweibo.res.ResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.UsersAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class KTPluginSinaWeibo extends KTPluginSnsBase {

    /**
     * Recreated on every login call from the current key, redirect URL and scope; only the
     * web-authorization branch uses it.
     */
    private WeiboAuth weiboAuth;
    /**
     * Set only after a successful code exchange; isLoggedIn and fetchUserInfo rebuild their token
     * from the saved account instead of reading this field.
     */
    private Oauth2AccessToken accessToken;
    private int loginMode = 1;
    /**
     * appKey, appSecret and redirectUrl are filled by loadMetaData, and only while still empty;
     * validateConfig reports each one that stays empty.
     */
    private String appKey = null;
    private String appSecret = null;
    private String redirectUrl = null;
    /**
     * Lazily built comma-joined scope string, cached by getScope.
     */
    private String scope;
    /**
     * Built on the first property call, using that call's context for the string lookups.
     */
    private HashMap<String, Object> propertyCache;
    /**
     * Problems found by onCreate without a callback, so all of them are collected;
     * integrationError copies this list, so onCreate must run first, since copying a null list
     * throws NullPointerException.
     */
    private ArrayList<KTPluginError> initErrors;

    /**
     * Each is set just before KTSinaWeiboActivity is started for SSO login or sharing; being
     * static, a second request made before the first finishes replaces the earlier callback.
     */
    public static KTPluginExecutor.Callback sSSOCallback = null;
    public static KTPluginExecutor.Callback sShareCallback = null;

    /**
     * Sent as the "type" extra: login sends KEY_SINASSO and shareToWeibo sends KEY_SINASHARE.
     */
    public static int KEY_SINASSO = 1;
    public static int KEY_SINASHARE = 2;

    @Override
    public KTSNSAccount account(Context context, HashMap parameters, Callback callback) {
        // Returns the account saved under this plugin's name, or whatever KTSNSUtils returns when
        // none is saved; parameters and callback are ignored.
        return KTSNSUtils.loadAccount(context, getName(context));
    }

    @Override
    public boolean authorize(Context context, HashMap parameters, Callback callback) {
        KTLog.d("KTPluginSinaWeibo", "SinaWeibo.authorize");
        if (!checkAvailability(context, parameters, callback)) {
            return false;
        }
        login(context, callback);
        return true;
    }

    @Override
    public boolean checkAvailability(Context context, HashMap parameters, Callback callback) {
        // With a callback, validateConfig dispatches only the first problem it finds, so the
        // caller hears about one error at a time.
        if (!validateConfig(context, callback).isEmpty()) {
            return false;
        } else if (!SysUtils.isNetworkAvailable(context) && callback != null) {
            String title = context.getString(ResourceIds.StringResources.networkUnavailable);
            String reason = context.getString(ResourceIds.StringResources.networkUnavailableReason);
            String suggestion = context.getString(ResourceIds.StringResources.networkUnavailableSuggestion);
            KTPluginExecutor.dispatchExecutionFailure(callback,
                    new KTPluginError(11009, title, reason, suggestion, context));
            return false;
        } else if (!isWeiboInstalled(context) && callback != null) {
            String title = context.getString(ResourceIds.StringResources.weiboNotInstalled);
            String reason = context.getString(ResourceIds.StringResources.weiboNotInstalledReason);
            String suggestion = context.getString(ResourceIds.StringResources.weiboNotInstalledSuggestion);
            KTPluginExecutor.dispatchExecutionFailure(callback,
                    new KTPluginError(11001, title, reason, suggestion, context));
            return false;
        }
        return true;
    }

    @Override
    public void clearAuthorization(Context context, HashMap parameters, Callback callback) {
        // Removes the saved account, so isLoggedIn is false afterwards and the next
        // requestUserInfo starts a login; success carries a null result.
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(ResourceIds.StringResources.category);
    }

    @Override
    public String getName(Context context) {
        // This name is also the key under which KTSNSUtils saves and loads the account.
        return getSnsName(context);
    }

    /**
     * Static so that code holding only a Context can compute the same storage key.
     */
    static String getSnsName(Context context) {
        return context.getString(ResourceIds.StringResources.snsName);
    }

    @Override
    public int getPriority(Context context) {
        return context.getResources().getInteger(ResourceIds.IntegerResources.priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(ResourceIds.StringResources.version);
    }

    /**
     * testKeys holds the test key, secret and redirect URL at testKeysStart, +1 and +2. For
     * example, start 3 reads testKeys[3], [4] and [5]. Each match is added to a copy of the list
     * from onCreate, so repeated calls add no duplicates.
     */
    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> config) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>(initErrors);
        if (config != null) {

            // Expects a String[] holding at least testKeysStart plus three entries; another type
            // or a shorter array makes the cast or the indexing below throw.
            String[] testKeys = (String[]) config.get("testKeys");
            if (testKeys != null) {

                Object testKeysIdx = config.get("testKeysStart");
                if (testKeysIdx != null) {

                    // Report configured values that are still the given test keys
                    int idx = (Integer) testKeysIdx;
                    // The post-increments walk three consecutive slots: start 0 reads index 0,
                    // then 1, then idx is left at 2 for the URL.
                    String excludeId = testKeys[idx++];
                    String excludeSecret = testKeys[idx++];
                    String excludeUrl = testKeys[idx];

                    // Calling equals on the test value lets an unset (null) appKey simply not
                    // match; the test entries themselves must not be null.
                    if (excludeId.equals(appKey)) {
                        String title = context.getString(ResourceIds.StringResources.appKeyIsTest);
                        String reason = context.getString(ResourceIds.StringResources.appKeyIsTestReason);
                        String suggestion = context.getString(ResourceIds.StringResources.appKeySuggestion);
                        KTPluginError error = new KTPluginError(11002, title, reason, suggestion, context);
                        errors.add(error);
                    }

                    // Each of the three checks is independent, so up to three errors can be
                    // appended on top of the onCreate errors.
                    if (excludeSecret.equals(appSecret)) {
                        String title = context.getString(ResourceIds.StringResources.appSecretIsTest);
                        String reason = context.getString(ResourceIds.StringResources.appSecretIsTestReason);
                        String suggestion = context.getString(ResourceIds.StringResources.appSecretSuggestion);
                        KTPluginError error = new KTPluginError(11002, title, reason, suggestion, context);
                        errors.add(error);
                    }

                    if (excludeUrl.equals(redirectUrl)) {
                        String title = context.getString(ResourceIds.StringResources.redirectUrlIsTest);
                        String reason = context.getString(ResourceIds.StringResources.redirectUrlIsTestReason);
                        String suggestion = context.getString(ResourceIds.StringResources.redirectUrlSuggestion);
                        KTPluginError error = new KTPluginError(11002, title, reason, suggestion, context);
                        errors.add(error);
                    }
                }
            }
        }

        return errors;
    }

    @Override
    public Drawable localizedIcon(Context context, HashMap parameters, Callback callback) {
        // With no parameters the default icon is returned; with parameters an icon is only
        // returned for size "medium" whose target is empty or equals this plugin's name. For
        // example size "small", or target set to another network's name, gives null.
        if (context != null) {
            if (parameters == null) {
                return context.getResources().getDrawable(ResourceIds.DrawableResources.icon);
            } else {
                String size = (String) parameters.get("size");
                String target = (String) parameters.get("target");
                boolean match = TextUtils.isEmpty(target) || target.equals(getName(context));

                if (match && ("medium".equals(size))) {
                    return context.getResources().getDrawable(ResourceIds.DrawableResources.icon);
                }
            }
        }
        return null;
    }

    @Override
    public String localizedName(Context context) {
        // Delegates to the three-argument form, which ignores parameters and callback.
        return localizedName(context, null, null);
    }

    @Override
    public String localizedName(Context context, HashMap parameters, Callback callback) {
        return context.getString(ResourceIds.StringResources.localizedName);
    }

    @Override
    public void onCreate(Context context) {
        // ResourceIds must be initialized before any resource lookup, and the meta-data must be
        // loaded before validateConfig reads the three fields.
        ResourceIds.init(context);
        loadMetaData(context);
        initErrors = validateConfig(context, null);
    }

    @Override
    public boolean postStatus(Context context, HashMap parameters, Callback callback) {
        // On failure checkAvailability has already reported the error when a callback was given,
        // so this only returns false.
        if (!checkAvailability(context, parameters, callback)) {
            return false;
        }

        return shareToWeibo(context, parameters, callback);
    }

    @Override
    public Object property(Context context, String key) {
        // Only the keys "region", "image.type" and "image.path.type" exist; any other key gives
        // null.
        if (propertyCache == null) {
            propertyCache = new HashMap<String, Object>();

            propertyCache.put("region", "China");
            propertyCache.put("image.type", context.getString(ResourceIds.StringResources.imageType));
            propertyCache.put("image.path.type", context.getString(ResourceIds.StringResources.imagePathType));
        }
        return propertyCache.get(key);
    }

    @Override
    public String region(Context context, HashMap parameters, Callback callback) {
        return context.getString(ResourceIds.StringResources.region);
    }

    @Override
    public void requestUserInfo(Context context, HashMap parameters, Callback callback) {
        if (!checkAvailability(context, parameters, callback)) {
            return;
        }
        // A saved, unexpired token goes straight to the profile request; otherwise login runs, and
        // the callback then receives the login outcome instead of a user, with no profile fetch
        // following from this class.
        if (isLoggedIn(context)) {
            fetchUserInfo(context, callback);
        } else {
            KTLog.d("KTPluginSinaWeibo", "access token is empty");
            login(context, callback);
        }
    }

    @Override
    public String[] shareableTargets(Context context, HashMap parameters, Callback callback) {
        if (context != null) {
            // Null context gives null rather than an empty array.
            return context.getResources().getStringArray(ResourceIds.ArrayResources.shareableTargets);
        }
        return null;
    }

    /**
     * Returns null for empty input or any parse error, and the exception is dropped. fetchUserInfo
     * then reports a failure.
     */
    private static final KTSNSUser parseUserJson(String userJson) {
        KTSNSUser user = null;

        if (!TextUtils.isEmpty(userJson)) {
            try {
                JSONObject object = new JSONObject(userJson);

                user = parseUser(object);
            } catch (Exception e) {
            }
        }
        return user;
    }

    private static final KTSNSUser parseUser(JSONObject json) {
        KTSNSUser user = null;

        if (json != null) {
            // optString yields an empty string for absent keys, so missing fields become "" rather
            // than null on the user.
            user = new KTSNSUser();

            String avatarUrl = json.optString("profile_image_url");
            user.setAvatarUrl(avatarUrl);

            //No large sized avatar, use default one.
            String largeAvatarUrl = json.optString("avatar_large");
            // Example: "avatar_large" missing or empty while "profile_image_url" is "x" sets both
            // avatar URLs to "x".
            if (TextUtils.isEmpty(largeAvatarUrl)) {
                largeAvatarUrl = avatarUrl;
            }
            user.setLargeAvatarUrl(largeAvatarUrl);

            String location = json.optString("location");
            user.setCity(location);

            String description = json.optString("description");
            user.setIntroduction(description);

            String nickName = json.optString("name");
            user.setNickname(nickName);

            String screenName = json.optString("screen_name");
            user.setScreenName(screenName);

            String genStr = json.optString("gender");
            int gender = parseGender(genStr);

            user.setGender(gender);

            // optString also turns a numeric id into its decimal string.
            String userId = json.optString("id");
            user.setUserId(userId);

            user.setSnsType("sina_weibo");
        }

        return user;
    }

    private static final int parseGender(String genderStr) {
        // Maps "m" to 1 and "f" to 2; anything else, including an empty string from a missing key,
        // stays 0.
        int gender = 0;
        if ("m".equals(genderStr)) {
            gender = 1;
        } else if ("f".equals(genderStr)) {
            gender = 2;
        }
        return gender;
    }

    private String getScope(Context context) {
        if (scope == null) {
            // Joins the scope array once, for example {"a", "b"} becomes "a,b"; later resource
            // changes are not picked up by this cached value.
            scope = TextUtils.join(",", context.getResources().getStringArray(ResourceIds.ArrayResources.scope));
        }
        return scope;
    }

    /**
     * Without a callback all four checks run and every problem is returned; with a callback the
     * first problem is dispatched and the list returned at once with just that entry. Example:
     * appKey and redirectUrl empty gives two errors with a null callback, but only the appKey
     * error with a callback.
     */
    private ArrayList<KTPluginError> validateConfig(Context context, Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();

        if (TextUtils.isEmpty(appKey)) {
            String title = context.getString(ResourceIds.StringResources.appKeyMissing);
            String reason = context.getString(ResourceIds.StringResources.appKeyMissingReason);
            String suggestion = context.getString(ResourceIds.StringResources.appKeySuggestion);
            KTPluginError err = new KTPluginError(11002, title, reason, suggestion, context);
            errors.add(err);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, err);
                return errors;
            }
        }
        if (TextUtils.isEmpty(appSecret)) {
            String title = context.getString(ResourceIds.StringResources.appSecretMissing);
            String reason = context.getString(ResourceIds.StringResources.appSecretMissingReason);
            String suggestion = context.getString(ResourceIds.StringResources.appSecretSuggestion);
            KTPluginError err = new KTPluginError(11002, title, reason, suggestion, context);
            errors.add(err);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, err);
                return errors;
            }
        }
        if (TextUtils.isEmpty(redirectUrl)) {
            String title = context.getString(ResourceIds.StringResources.redirectUrlMissing);
            String reason = context.getString(ResourceIds.StringResources.redirectUrlMissingReason);
            String suggestion = context.getString(ResourceIds.StringResources.redirectUrlSuggestion);
            KTPluginError err = new KTPluginError(11002, title, reason, suggestion, context);
            errors.add(err);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, err);
                return errors;
            }
        }
        // Looks the activity up by its fully qualified class name among those declared for this
        // app's own package.
        if (!hasActivity(context, "com.lanvotec.plugin.sns.sinaweibo.KTSinaWeiboActivity")) {
            String title = context.getString(ResourceIds.StringResources.activityMissing);
            String reason = context.getString(ResourceIds.StringResources.activityMissingReason);
            String suggestion = context.getString(ResourceIds.StringResources.activitySuggestion);
            KTPluginError err = new KTPluginError(11002, title, reason, suggestion, context);
            errors.add(err);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, err);
                return errors;
            }
        }
        return errors;
    }


    private void loadMetaData(Context context) {

        // Only empty fields are filled, so values already present survive a repeated onCreate.
        if (TextUtils.isEmpty(appKey)) {
            appKey = SysUtils.getMetaData(context, "SINAWEIBO_APPKEY");
        }

        if (TextUtils.isEmpty(appSecret)) {
            appSecret = SysUtils.getMetaData(context, "SINAWEIBO_APPSECRET");
        }

        if (TextUtils.isEmpty(redirectUrl)) {
            redirectUrl = SysUtils.getMetaData(context, "SINAWEIBO_REDIRECTURL");
        }
    }

    private boolean hasActivity(Context context, String activityName) {
        String pkgName = context.getPackageName();

        try {
            // GET_ACTIVITIES is needed for the returned PackageInfo to include the activity list.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            for (ActivityInfo info : activities) {
                if (activityName != null && info.name.equals(activityName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("KTPluginSinaWeibo", "checkActivity NameNotFoundException: " + pkgName);
            e.printStackTrace();
        }
        return false;
    }

    private void login(final Context context, final Callback callback) {
        // Built from the current configuration on every call, so later changes to the key, URL or
        // scope take effect on the next login.
        weiboAuth = new WeiboAuth(context, appKey, redirectUrl, getScope(context));

        // The same install check is made in checkAvailability when a callback is given, so through
        // authorize or requestUserInfo the web branch below is reached mainly when the callback is
        // null.
        if (isWeiboInstalled(context)) {
            //通过 sso 登陆
            Intent it = new Intent();
            it.putExtra("appKey", appKey);
            it.putExtra("url", redirectUrl);
            it.putExtra("scope", getScope(context));
            it.putExtra("type", KEY_SINASSO);
            it.setClass(context, KTSinaWeiboActivity.class);
            // The callback must be stored before the activity starts, because the result is
            // delivered from outside this method.
            sSSOCallback = callback;
            context.startActivity(it);
        } else {
            //通过 web 授权登陆
            weiboAuth.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle bundle) {
                    // A null bundle and a bundle without "code" both fail with 11006 but with
                    // different reasons; only a non-empty code moves on to the token exchange.
                    if (bundle == null) {
                        String reason = context.getString(ResourceIds.StringResources.authorizeFailed);
                        KTLog.e("KTPluginSinaWeibo", reason);
                        KTPluginExecutor.dispatchExecutionFailure(callback,
                                new KTPluginError(11006, "", reason, "", context));
                    } else {
                        String code = bundle.getString("code");
                        if (TextUtils.isEmpty(code)) {
                            KTPluginError err = new KTPluginError(11006, "", "the code is null", "", context);
                            KTPluginExecutor.dispatchExecutionFailure(callback, err);
                        } else {
                            requestAccessToken(context, callback, code);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    // Cancellation gets its own code with empty texts, so callers can tell it
                    // apart from errors.
                    KTPluginError err = new KTPluginError(11005, "", "", "", context);
                    KTPluginExecutor.dispatchExecutionFailure(callback, err);
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    KTPluginError err = new KTPluginError(11006, "", e.getMessage(), "", context);
                    KTPluginExecutor.dispatchExecutionFailure(callback, err);
                }
            }, 0);
        }
    }

    private KTSNSAccount createAccount(Context context, Oauth2AccessToken accessToken) {
        // Copies the token's uid, token, refresh token and expiry into an account and saves it
        // under this plugin's name before returning, which makes isLoggedIn true afterwards.
        KTSNSAccount account = new KTSNSAccount();
        account.setUserId(accessToken.getUid());
        account.setAccessToken(accessToken.getToken());
        account.setSnsId(getName(context));
        account.setRefreshToken(accessToken.getRefreshToken());
        // Stored as a decimal string; loadToken reads it back with Long.parseLong, so this format
        // must stay numeric.
        account.setTokenExitTime(String.valueOf(accessToken.getExpiresTime()));
        KTSNSUtils.saveAccount(context, account, getName(context));
        return account;
    }

    private void requestAccessToken(final Context context, final Callback callback, String code) {

        // Standard authorization-code grant: the key, secret, code and the same redirect URL used
        // during authorization are posted to the token endpoint.
        WeiboParameters params = new WeiboParameters();
        params.add("client_id", appKey);
        params.add("client_secret", appSecret);
        params.add("grant_type", "authorization_code");
        params.add("code", code);
        params.add("redirect_uri", redirectUrl);
        AsyncWeiboRunner.request("https://open.weibo.cn/oauth2/access_token", params, "POST", new RequestListener() {
            @Override
            public void onComplete(String response) {
                KTLog.d("KTPluginSinaWeibo", "Response received");
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(response);

                // Only a parsed token whose session is valid counts; an unparseable response or an
                // expired token both end in failure 11006.
                if (token != null && token.isSessionValid()) {
                    KTLog.d("KTPluginSinaWeibo", "Success!");
                    // The field is set and the account saved before success is dispatched, so the
                    // callback can already rely on the saved account.
                    KTPluginSinaWeibo.this.accessToken = token;
                    KTSNSAccount account = createAccount(context, token);
                    KTPluginExecutor.dispatchExecutionSuccess(callback, account);
                } else {
                    KTLog.e("KTPluginSinaWeibo", "Failed to receive access token");
                    KTPluginError err = new KTPluginError(11006, "Failed to receive access token", "", "", context);
                    KTPluginExecutor.dispatchExecutionFailure(callback, err);
                }
            }

            @Override
            public void onComplete4binary(ByteArrayOutputStream byteArrayOutputStream) {
                // Only logs; no callback is dispatched from this path.
                KTLog.e("KTPluginSinaWeibo", "onComplete4binary...");
            }

            @Override
            public void onError(WeiboException e) {
                KTLog.e("KTPluginSinaWeibo", "WeiboException： " + e.getMessage());
                KTPluginError err = new KTPluginError(11006, "WeiboException： " + e.getMessage(), "", "", context);
                KTPluginExecutor.dispatchExecutionFailure(callback, err);
            }

            @Override
            public void onIOException(IOException e) {
                KTLog.e("KTPluginSinaWeibo", "onIOException： " + e.getMessage());
                KTPluginError err = new KTPluginError(11006, "onIOException： " + e.getMessage(), "", "", context);
                KTPluginExecutor.dispatchExecutionFailure(callback, err);
            }
        });
    }

    private boolean shareToWeibo(Context context, HashMap parameters, Callback callback) {
        // Needs non-null parameters and a non-empty "content"; "title" and "url" may be null and
        // are passed along as they are.
        if (parameters != null) {
            final String title = (String) parameters.get("title");
            final String body = (String) parameters.get("content");
            final Object image = parameters.get("image");
            final String targetUrl = (String) parameters.get("url");

            KTLog.v("KTPluginSinaWeibo", "title:" + title + " content: " + body + " imageObj: " + image);

            String path = null;

            // Only a String image is forwarded as a path; any other image type is dropped and the
            // share goes on as text only.
            if (image != null && image instanceof String) {
                path = (String) image;
            }

            if (!TextUtils.isEmpty(body)) {
                Intent it = new Intent();
                it.putExtra("title", title);
                it.putExtra("appKey", appKey);
                it.putExtra("content", body);
                if (path != null) {
                    it.putExtra("image", path);
                }
                it.putExtra("type", KEY_SINASHARE);
                // The activity receives the link under the key "targe_url", so any reader of this
                // extra must use that exact spelling.
                it.putExtra("targe_url", targetUrl);
                it.setClass(context, KTSinaWeiboActivity.class);
                sShareCallback = callback;
                context.startActivity(it);
                // True means the share activity was started; the final outcome is reported through
                // sShareCallback.
                return true;
            } else {
                String reason = context.getString(ResourceIds.StringResources.shareFailed);
                KTLog.e("KTPluginSinaWeibo", reason + " miss content");
                KTPluginError error = new KTPluginError(11004, reason, "", "", context);
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return false;
            }
        } else {
            // Missing parameters fail with the same code and reason as missing content, but the
            // log line has no content suffix.
            String reason = context.getString(ResourceIds.StringResources.shareFailed);
            KTLog.e("KTPluginSinaWeibo", reason);
            KTPluginError error = new KTPluginError(11004, reason, "", "", context);
            KTPluginExecutor.dispatchExecutionFailure(callback, error);
        }
        return false;
    }

    private void fetchUserInfo(final Context context, final Callback callback) {
        // Expects a saved account; requestUserInfo only calls this after isLoggedIn, and a uid
        // that is not a number makes Long.parseLong throw.
        Oauth2AccessToken token = loadToken(context);
        UsersAPI api = new UsersAPI(token);
        api.show(Long.parseLong(token.getUid()), new RequestListener() {
            @Override
            public void onComplete(String response) {
                KTSNSUser user = parseUserJson(response);
                // An empty or unparsable response fails with the raw response as the reason, which
                // helps when the server returns an error body.
                if (user == null) {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "Invalid user info", response, "", context));
                } else {
                    KTPluginExecutor.dispatchExecutionSuccess(callback, user);
                }
            }

            @Override
            public void onComplete4binary(ByteArrayOutputStream byteArrayOutputStream) {
            }

            @Override
            public void onError(WeiboException e) {
                String title = "WeiboException: " + e.getMessage();
                Log.e("KTPluginSinaWeibo", title);
                KTPluginError error = new KTPluginError(11006, title,
                        e.getMessage(), "", context);
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
            }

            @Override
            public void onIOException(IOException e) {
                String title = "IOException: " + e.getMessage();
                Log.e("KTPluginSinaWeibo", title);
                KTPluginError error = new KTPluginError(11006, title, "", "", context);
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
            }
        });
    }

    private boolean isWeiboInstalled(Context context) {
        // A fresh share API is created on every check; a null API counts as not installed.
        IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(context, appKey);
        return api != null ? api.isWeiboAppInstalled() : false;
    }

    private boolean isLoggedIn(Context context) {
        Oauth2AccessToken token = loadToken(context);
        // Valid here means a token was rebuilt from the saved account and the SDK considers its
        // session not yet expired.
        return token != null && token.isSessionValid();
    }

    private Oauth2AccessToken loadToken(Context context) {
        // Null when no account is saved; otherwise only uid, token and expiry are restored, not
        // the refresh token.
        Oauth2AccessToken token = null;
        KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
        if (account != null) {
            token = new Oauth2AccessToken();
            token.setUid(account.getUserId());
            token.setToken(account.getAccessToken());
            // Parses the string written by createAccount; an account whose expiry is missing or
            // not numeric makes this throw NumberFormatException.
            token.setExpiresTime(Long.parseLong(account.getTokenExitTime()));
        }
        return token;
    }
}

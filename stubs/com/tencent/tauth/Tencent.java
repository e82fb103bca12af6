// Stand-in for the Tencent QQ SDK's entry point (not the real SDK). QQ on this device is played
// by the package com.tencent.mobileqq being installed; its signed-in user, and the QQ server that
// issues tokens, live in this class. A share goes to QQ by an Intent for a result, and QQ's answer
// (the fields that it shared, as extras) comes back through onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent
{
    /** The QQ account signed in on this device. */
    private static final String DEVICE_QQ_NUMBER = "10001";
    /** Seconds that a token issued by login lasts. */
    public static final long TOKEN_LIFETIME = 7776000L;
    /** The tokens that the QQ server issued, with the openid each was issued for. */
    private static final Map<String, String> issuedTokens = new ConcurrentHashMap<String, String>();
    private static final int REQUEST_QQ_SHARE = 10103;
    /** The fields of a share, sent to QQ and repeated in its answer. */
    private static final String[] SHARE_FIELDS = { "title", "summary", "targetUrl", "imageUrl" };
    private static String lastShare;

    private final QQToken token;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.token = new QQToken(appId);
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** True when the token was issued by the QQ server for that openid and has not expired. */
    public static boolean isIssued(QQToken token) {
        return token.isSessionValid() && token.openId != null && token.openId.equals(issuedTokens.get(token.accessToken));
    }

    public boolean isSupportSSOLogin(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public boolean isReady() {
        return isSessionValid() && token.openId != null;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    /** expiresIn is the token's remaining lifetime in seconds. */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
        token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public void logout(Context context) {
        token.accessToken = null;
        token.openId = null;
        token.expiresAt = 0;
    }

    /** Signs the device's QQ user in for this app: the openid is the user's id within this app. */
    public void login(Activity activity, String scope, IUiListener listener) {
        if (!isSupportSSOLogin(activity)) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return;
        }
        String openId = openIdFor(token.appId, DEVICE_QQ_NUMBER);
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        issuedTokens.put(accessToken, openId);
        setOpenId(openId);
        setAccessToken(accessToken, String.valueOf(TOKEN_LIFETIME));
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", openId).put("access_token", accessToken)
                    .put("expires_in", String.valueOf(TOKEN_LIFETIME)));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }

    /**
     * Hands the page that params describe (title, summary, targetUrl, imageUrl) to QQ, which
     * answers the activity through onActivityResult.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq").putExtra("appId", token.appId);
        for (String key : SHARE_FIELDS) {
            intent.putExtra(key, params.getString(key));
        }
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
    }

    /**
     * Gives QQ's answer to a share to the listener: what QQ shared (its answer's extras), or a
     * cancel. The same share sent twice in a row is refused as a duplicate request. False for
     * another request code.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject shared = new JSONObject().put("ret", 0);
            for (String key : SHARE_FIELDS) {
                shared.put(key, data.getStringExtra(key));
            }
            if (shared.toString().equals(lastShare)) {
                listener.onError(new UiError(-1, "duplicate request", "The same share was already sent."));
                return true;
            }
            lastShare = shared.toString();
            listener.onComplete(shared);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
        return true;
    }

    private static String openIdFor(String appId, String qqNumber) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((appId + ":" + qqNumber).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Weibo token; expires_in (seconds) becomes the absolute expiry time in epoch milliseconds.
 */
public class Oauth2AccessToken
{
    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null) {
            return null;
        }
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.setUid(values.getString("uid", ""));
        accessToken.setToken(values.getString("access_token", ""));
        accessToken.setRefreshToken(values.getString("refresh_token", ""));
        accessToken.setExpiresIn(values.getString("expires_in"));
        return accessToken;
    }

    /** Null for text that is not a JSON object. */
    public static Oauth2AccessToken parseAccessToken(String json) {
        try {
            JSONObject values = new JSONObject(json);
            Oauth2AccessToken accessToken = new Oauth2AccessToken();
            accessToken.setUid(values.optString("uid"));
            accessToken.setToken(values.optString("access_token"));
            accessToken.setRefreshToken(values.optString("refresh_token"));
            accessToken.setExpiresIn(values.optString("expires_in"));
            return accessToken;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    private void setExpiresIn(String seconds) {
        if (!TextUtils.isEmpty(seconds)) {
            expiresTime = System.currentTimeMillis() + Long.parseLong(seconds) * 1000L;
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}

// Stand-in for the Tencent QQ SDK (not the real SDK): the session that a Tencent instance keeps.
package com.tencent.connect.auth;

public class QQToken
{
    public final String appId;
    public String openId;
    public String accessToken;
    /** Epoch milliseconds. */
    public long expiresAt;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }
}

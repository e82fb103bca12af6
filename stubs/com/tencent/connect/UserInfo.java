// Stand-in for the Tencent QQ SDK's user-info call (not the real SDK): answers for the device's
// QQ user when the session was issued by the stand-in QQ server.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo
{
    /** The device's QQ user's profile; gender in the words that QQ answers with. */
    private static final String NICKNAME = "QQ user";
    private static final String GENDER = "男";

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        try {
            if (!Tencent.isIssued(token)) {
                listener.onComplete(new JSONObject().put("ret", 100030).put("msg", "the session is not valid"));
                return;
            }
            String avatar = "http://localhost/qq/" + token.openId + "/avatar/";
            listener.onComplete(new JSONObject().put("ret", 0).put("msg", "").put("nickname", NICKNAME)
                    .put("figureurl", avatar + "50").put("figureurl_2", avatar + "100").put("gender", GENDER));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }
}

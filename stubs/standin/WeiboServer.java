// Stand-in for the Sina Weibo servers (not the real service), in this process: it issues sign-in
// codes and tokens for the Weibo user signed in on this device and answers the two API calls that
// the project makes, oauth2/access_token and users/show.
package standin;

import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboServer
{
    /** Seconds that an issued token lasts. */
    public static final long TOKEN_LIFETIME = 2592000L;
    /** The device's Weibo user as users/show answers it; a test may change the profile. */
    public static JSONObject deviceUser;
    private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    static {
        try {
            deviceUser = new JSONObject().put("id", 2000001L).put("name", "weibo_user").put("screen_name", "Weibo user")
                    .put("profile_image_url", "http://localhost/weibo/2000001/avatar/50")
                    .put("avatar_large", "http://localhost/weibo/2000001/avatar/180")
                    .put("location", "Beijing").put("description", "").put("gender", "m");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-time code for the device's user, to be exchanged with the same redirect URL. */
    public static String issueCode(String appKey, String redirectUrl) {
        String code = UUID.randomUUID().toString();
        codes.put(code, String.valueOf(redirectUrl));
        return code;
    }

    /** A token for the device's user: uid, access_token, expires_in (seconds), refresh_token. */
    public static JSONObject issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        try {
            String uid = deviceUser.getString("id");
            tokens.put(token, uid);
            return new JSONObject().put("uid", uid).put("access_token", token)
                    .put("expires_in", String.valueOf(TOKEN_LIFETIME)).put("refresh_token", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON answer to a call; a failure throws, with {"error": ..., "error_code": ...} as its message. */
    public static String answer(String url, Map<String, String> params) {
        if (url.endsWith("/oauth2/access_token")) {
            String redirectUrl = params.get("code") == null ? null : codes.remove(params.get("code"));
            if (redirectUrl == null || !redirectUrl.equals(params.get("redirect_uri"))) {
                throw error(21325, "invalid_grant");
            }
            return issueToken().toString();
        }
        if (url.endsWith("/users/show.json")) {
            String uid = tokens.get(String.valueOf(params.get("access_token")));
            if (uid == null) {
                throw error(21332, "invalid_access_token");
            }
            if (!uid.equals(params.get("uid"))) {
                throw error(20003, "user does not exists");
            }
            return deviceUser.toString();
        }
        throw error(10014, "unknown api: " + url);
    }

    private static WeiboException error(int code, String message) {
        return new WeiboException("{\"error\":\"" + message + "\",\"error_code\":" + code + "}");
    }
}

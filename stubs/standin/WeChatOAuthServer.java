// Stand-in for WeChat's OAuth web API (not the real service): an HTTPS server on 127.0.0.1:443,
// which the JVM reaches as api.weixin.qq.com through the hosts file and trust store that the test
// run names. It keeps the codes and tokens that it issued in memory.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatOAuthServer extends HttpStandIn
{
    public static final int TOKEN_LIFETIME = 7200;
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<String, JSONObject>();

    /** Serves HTTPS on 127.0.0.1:443 with the key in the PKCS12 store at keyStorePath. */
    public static WeChatOAuthServer start(String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return (WeChatOAuthServer) new WeChatOAuthServer().serve(server);
    }

    /**
     * The one-time code that WeChat on the device gets for its signed-in user, whose userinfo is
     * given: openid, nickname, sex, province, city, headimgurl.
     */
    public String issueCode(JSONObject user) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, user);
        return code;
    }

    @Override
    protected JSONObject answer(String path, Map<String, Object> params) throws JSONException {
        if (path.equals("/sns/oauth2/access_token")) {
            JSONObject user = params.get("code") == null ? null : codes.remove(params.get("code"));
            return user == null ? error(40029, "invalid code") : tokens(user, UUID.randomUUID().toString());
        }
        if (path.equals("/sns/oauth2/refresh_token")) {
            Object refreshToken = params.get("refresh_token");
            JSONObject user = refreshToken == null ? null : refreshTokens.get(refreshToken);
            return user == null ? error(40030, "invalid refresh_token") : tokens(user, (String) refreshToken);
        }
        if (path.equals("/sns/userinfo")) {
            JSONObject user = params.get("access_token") == null ? null : accessTokens.get(params.get("access_token"));
            boolean valid = user != null && user.getString("openid").equals(params.get("openid"));
            return valid ? user : error(40001, "invalid credential, access_token is invalid or not latest");
        }
        return error(40066, "invalid url");
    }

    private JSONObject tokens(JSONObject user, String refreshToken) throws JSONException {
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(accessToken, user);
        refreshTokens.put(refreshToken, user);
        return new JSONObject().put("access_token", accessToken).put("expires_in", TOKEN_LIFETIME)
                .put("refresh_token", refreshToken).put("openid", user.getString("openid")).put("scope", "snsapi_userinfo");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }
}

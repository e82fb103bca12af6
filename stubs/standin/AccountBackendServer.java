// Stand-in for the game's account back end (not the real server): an HTTP server on 127.0.0.1
// that keeps its users in memory and answers every path that AccountApi names. Replies are JSON
// objects with code 0 for success or another code and msg for a failure; login and register
// replies carry the user's session, which later requests send as the parameter "session".
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBackendServer extends HttpStandIn
{
    public static final String PRIVACY_POLICY = "We keep your account name, phone number, e-mail address and profile to run your game account, and share them with no one.";

    /** The SMS codes that the server sent, by "region number". */
    public final Map<String, String> sentSmsCodes = new ConcurrentHashMap<String, String>();
    /** The ids of the users who like a user, by that user's id. */
    private final Map<String, List<String>> likers = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    private final SecureRandom random = new SecureRandom();

    private static class User
    {
        String userId;
        String nickname;
        String password;
        String email = "";
        String city = "";
        int gender;
        String phone;
        String sns;
        int avatarSize;
    }

    /** Serves on 127.0.0.1 at that port; 0 takes a free one. */
    public static AccountBackendServer start(int port) throws IOException {
        return (AccountBackendServer) new AccountBackendServer().serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** The base URL for ApiUrls. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Records that the user liker likes the user liked. */
    public void like(String liker, String liked) {
        likers.computeIfAbsent(liked, id -> new CopyOnWriteArrayList<String>()).add(liker);
    }

    @Override
    protected JSONObject answer(String path, Map<String, Object> params) throws JSONException {
        String phone = params.get("phone_regioncode") + " " + params.get("phone_number");
        Object password = params.get("password");
        User me = params.get("session") == null ? null : sessions.get(params.get("session"));
        User user;
        switch (path.substring(1)) {
            case "service/sms/verifycode":
                sentSmsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return reply(0, "verify code sent");
            case "user/account/register_by_phone":
                if (!smsCodeMatches(phone, params)) {
                    return reply(1002, "wrong verify code");
                }
                if (find("phone", phone) != null) {
                    return reply(1001, "phone number already registered");
                }
                user = register(params.get("phone_number"), password);
                user.phone = phone;
                return signIn(user);
            case "user/account/login_by_phone":
                user = find("phone", phone);
                return user != null && user.password.equals(password) ? signIn(user) : reply(1003, "wrong phone number or password");
            case "user/account/resetpwd_by_sms_verifycode":
                user = find("phone", phone);
                if (user == null || !smsCodeMatches(phone, params)) {
                    return reply(1002, "wrong verify code");
                }
                user.password = (String) params.get("newpassword");
                return reply(0, "password reset");
            case "user/account/register_by_nickname":
                if (find("nickname", params.get("username")) != null) {
                    return reply(1001, "nickname already taken");
                }
                return signIn(register(params.get("username"), password));
            case "user/account/login_by_nickname":
                user = find("nickname", params.get("username"));
                return user != null && user.password.equals(password) ? signIn(user) : reply(1003, "wrong nickname or password");
            case "user/account/login_by_game":
                user = users.get(String.valueOf(params.get("login_user_id")));
                return user == null ? reply(1004, "unknown user") : signIn(user);
            case "user/account/login_by_sns":
                user = find("sns", params.get("snstype") + " " + params.get("sns_user_id"));
                return user == null ? reply(1004, "unknown SNS account") : signIn(user);
            case "user/account/login_register_by_sns":
            case "user/account/register_by_sns":
                String sns = params.get("snstype") + " " + params.get("sns_user_id");
                user = find("sns", sns);
                if (path.endsWith("/register_by_sns")) {
                    if (user != null || find("nickname", params.get("nickname")) != null) {
                        return reply(1001, "SNS account or nickname already registered");
                    }
                    user = register(params.get("nickname"), null);
                } else if (user == null) {
                    user = register(params.get("snstype") + "_" + params.get("sns_user_id"), null);
                }
                user.sns = sns;
                return signIn(user);
            case "user/account/forgetpwd":
                return "".equals(params.get("email")) || find("email", params.get("email")) == null ? reply(1004, "unknown email")
                        : reply(0, "password reset mail sent").put("email", params.get("email"));
            case "user/account/profile":
                user = users.get(String.valueOf(params.get("user_id")));
                return user == null ? reply(1004, "unknown user") : profile(user, reply(0, "ok"));
            case "user/account/privacypolicy":
                return reply(0, "ok").put("content", PRIVACY_POLICY);
            case "user/liker/list":
                return likerPage(params);
            default:
                return me == null ? reply(401, "not signed in") : answerSignedIn(path.substring(1), me, phone, params);
        }
    }

    private JSONObject answerSignedIn(String path, User me, String phone, Map<String, Object> params) throws JSONException {
        switch (path) {
            case "user/account/resetpwd":
                if (!me.password.equals(params.get("password"))) {
                    return reply(1003, "wrong password");
                }
                me.password = (String) params.get("newpassword");
                return reply(0, "password changed");
            case "user/account/modifyprofile":
                me.city = (String) params.get("city");
                me.email = (String) params.get("email");
                me.gender = Integer.parseInt((String) params.get("gender"));
                me.nickname = (String) params.get("platform_nickname");
                if (params.get("password") != null) {
                    me.password = (String) params.get("password");
                }
                if (params.get("headdata") instanceof byte[]) {
                    me.avatarSize = ((byte[]) params.get("headdata")).length;
                }
                return profile(me, reply(0, "profile changed"));
            case "game/user/modify_profile":
                me.nickname = (String) params.get("nickname");
                return profile(me, reply(0, "nickname changed"));
            case "user/account/bind_phone":
                if (!smsCodeMatches(phone, params)) {
                    return reply(1002, "wrong verify code");
                }
                me.phone = phone;
                me.password = (String) params.get("password");
                return profile(me, reply(0, "phone bound"));
            default:
                return reply(404, "unknown path: " + path);
        }
    }

    private JSONObject likerPage(Map<String, Object> params) throws JSONException {
        List<String> ids = likers.getOrDefault(String.valueOf(params.get("user_id")), List.of());
        int size = Integer.parseInt((String) params.get("pagesize"));
        int from = Integer.parseInt((String) params.get("pageindex")) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(ids.size(), from + size); i++) {
            page.put(profile(users.get(ids.get(i)), new JSONObject()));
        }
        return reply(0, "ok").put("users", page);
    }

    private boolean smsCodeMatches(String phone, Map<String, Object> params) {
        String sent = sentSmsCodes.get(phone);
        return sent != null && sent.equals(params.get("verifycode"));
    }

    private User find(String field, Object value) {
        for (User user : users.values()) {
            Object held = field.equals("phone") ? user.phone : field.equals("nickname") ? user.nickname : field.equals("email") ? user.email : user.sns;
            if (held != null && held.equals(value)) {
                return user;
            }
        }
        return null;
    }

    private User register(Object nickname, Object password) {
        User user = new User();
        user.userId = String.valueOf(nextUserId.getAndIncrement());
        user.nickname = String.valueOf(nickname);
        user.password = password == null ? "" : (String) password;
        users.put(user.userId, user);
        return user;
    }

    private JSONObject signIn(User user) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return profile(user, reply(0, "signed in")).put("session", session);
    }

    private static JSONObject profile(User user, JSONObject into) throws JSONException {
        return into.put("userId", user.userId).put("nickname", user.nickname).put("email", user.email).put("city", user.city)
                .put("gender", user.gender).put("phoneNumber", user.phone == null ? "" : user.phone).put("avatarSize", user.avatarSize);
    }

    private static JSONObject reply(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }
}

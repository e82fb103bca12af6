/*
 * Exercises KTPluginSinaWeibo under Robolectric with WeiboServer's tokens and user: sign-in
 * through the app and on the web, user info, sharing and sign-out. Every exchange with the app
 * goes through KTSinaWeiboActivity, started with an int extra "type": 1 for sign-in, 2 for
 * sharing. The test plays the app's part by answering that activity. A sign-in answer comes back
 * as an activity result, a share answer as a new intent.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import static com.melsalix.zombiewar.Outcome.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.melsalix.zombiewar.Outcome;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.WeiboServer;

@RunWith(RobolectricTestRunner.class)
public class KTPluginSinaWeiboTest
{
    private Activity activity;
    private KTPluginSinaWeibo plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new KTPluginSinaWeibo();
        plugin.onCreate(app());
    }

    /** Starts the KTSinaWeiboActivity that the plugin asked for, of the given type. */
    private ActivityController<KTSinaWeiboActivity> startedActivity(int type) {
        // Takes the intent the plugin started from the test activity and runs only create on it.
        // The tests expect the request to Weibo to be started during create.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KTSinaWeiboActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra("type", 0));
        return Robolectric.buildActivity(KTSinaWeiboActivity.class, started).create();
    }

    /** Signs in with the Weibo app, which answers with resultCode and the extras of answer. */
    private Outcome signInWithApp(int resultCode, JSONObject answer) throws Exception {
        // Installed before authorize, so the plugin goes to the app rather than the web flow that
        // signsInOnTheWebWithoutTheApp covers.
        Outcome.install("com.sina.weibo");
        Outcome outcome = new Outcome();
        plugin.authorize(activity, null, outcome);
        ShadowActivity weiboActivity = shadowOf(startedActivity(1).get());
        ShadowActivity.IntentForResult toWeibo = weiboActivity.getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", toWeibo.intent.getPackage());
        Intent data = new Intent();
        // optString turns missing keys into empty strings, so the empty object sent with a cancel
        // still yields four empty extras.
        for (String key : new String[] { "uid", "access_token", "expires_in", "refresh_token" }) {
            data.putExtra(key, answer.optString(key));
        }
        weiboActivity.receiveResult(toWeibo.intent, resultCode, data);
        return outcome;
    }

    @Test
    public void signsInWithTheWeiboApp() throws Exception {
        JSONObject token = WeiboServer.issueToken();
        KTSNSAccount account = (KTSNSAccount) signInWithApp(Activity.RESULT_OK, token).result();
        assertEquals("2000001", account.getUserId());
        assertEquals(token.getString("access_token"), plugin.account(app(), null, null).getAccessToken());
        // Multiplying TOKEN_LIFETIME by 999 rather than 1000 leaves slack for the time between
        // issuing the token and saving the account.
        assertFalse(Long.parseLong(account.getTokenExitTime()) < System.currentTimeMillis() + WeiboServer.TOKEN_LIFETIME * 999L);

        // An OK result with an empty uid must give 11006, and a cancelled result 11005.
        token.put("uid", "");
        assertEquals(11006, signInWithApp(Activity.RESULT_OK, token).errorCode());
        assertEquals(11005, signInWithApp(Activity.RESULT_CANCELED, new JSONObject()).errorCode());
    }

    @Test
    public void signsInOnTheWebWithoutTheApp() {
        // With the Weibo package not marked installed, authorize finishes without starting an
        // activity and saves the account, even with a null listener.
        plugin.authorize(activity, null, null);
        KTSNSAccount account = plugin.account(app(), null, null);
        assertEquals("2000001", account.getUserId());
        assertFalse(account.getAccessToken().isEmpty());
    }

    @Test
    public void userInfoWithASavedTokenElseSignIn() throws Exception {
        Outcome.install("com.sina.weibo");
        Outcome signingIn = new Outcome();
        // With no saved token, requestUserInfo first starts a sign-in activity; the test only
        // checks that activity and then signs in separately.
        plugin.requestUserInfo(activity, null, signingIn);
        startedActivity(1);

        signInWithApp(Activity.RESULT_OK, WeiboServer.issueToken()).result();
        // An empty avatar_large makes the large avatar fall back to the small avatar's URL, and
        // gender "f" is reported as 2.
        WeiboServer.deviceUser.put("avatar_large", "").put("gender", "f");
        Outcome outcome = new Outcome();
        plugin.requestUserInfo(activity, null, outcome);
        KTSNSUser user = (KTSNSUser) outcome.result();
        assertEquals("sina_weibo", user.getSnsType());
        assertEquals("2000001", user.getUserId());
        assertEquals("weibo_user", user.getNickname());
        assertEquals("Weibo user", user.getScreenName());
        assertEquals("Beijing", user.getCity());
        assertEquals(2, user.getGender());
        assertEquals("http://localhost/weibo/2000001/avatar/50", user.getLargeAvatarUrl());
    }

    /** Shares and has the Weibo app answer with errCode; returns what the app was sent. */
    private Intent share(HashMap<String, Object> params, int errCode, Outcome outcome) {
        plugin.postStatus(activity, params, outcome);
        ActivityController<KTSinaWeiboActivity> controller = startedActivity(2);
        Intent toWeibo = shadowOf(controller.get()).getNextStartedActivity();
        // The app's answer arrives as a new intent on the already-created activity, with errCode
        // and errMsg extras.
        controller.newIntent(new Intent().putExtra("errCode", errCode).putExtra("errMsg", "refused"));
        return toWeibo;
    }

    @Test
    public void sharesThroughTheWeiboApp() {
        Outcome.install("com.sina.weibo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        Outcome noContent = new Outcome();
        // Without content, postStatus returns false and reports 11004 before any activity starts.
        assertFalse(plugin.postStatus(activity, params, noContent));
        assertEquals(11004, noContent.errorCode());

        // Content longer than 140 characters, so the text sent must be cut. It is the URL, a space
        // and the content, truncated to 140 characters.
        StringBuilder content = new StringBuilder();
        while (content.length() < 200) {
            content.append("zombies ");
        }
        params.put("content", content.toString());
        params.put("url", "https://example.com/zw");
        params.put("image", "/sdcard/shot.png");
        Outcome outcome = new Outcome();
        Intent toWeibo = share(params, 0, outcome);
        assertNull(outcome.result());
        assertEquals(("https://example.com/zw " + content).substring(0, 140), toWeibo.getStringExtra("text"));
        assertEquals("/sdcard/shot.png", toWeibo.getStringExtra("imagePath"));

        Outcome cancelled = new Outcome();
        // errCode 1 must give 11005, and errCode 2 must give 11006 with errMsg as the error's
        // title.
        share(params, 1, cancelled);
        assertEquals(11005, cancelled.errorCode());
        Outcome failed = new Outcome();
        share(params, 2, failed);
        assertEquals(11006, failed.errorCode());
        assertEquals("refused", failed.errors.get(0).getTitle());

        Outcome appRemoved = new Outcome();
        plugin.postStatus(activity, params, appRemoved);
        // The package is removed after postStatus but before KTSinaWeiboActivity is created. The
        // activity must then find the app gone, finish and report 11001.
        shadowOf(app().getPackageManager()).removePackage("com.sina.weibo");
        assertTrue(startedActivity(2).get().isFinishing());
        assertEquals(11001, appRemoved.errorCode());
    }

    @Test
    public void signOutForgetsTheAccount() {
        // Signs in through the web flow, since no app is marked installed, and then checks that
        // signing out removes the saved account.
        plugin.authorize(activity, null, null);
        Outcome outcome = new Outcome();
        plugin.clearAuthorization(activity, null, outcome);
        assertNull(outcome.result());
        assertNull(plugin.account(app(), null, null));
    }
}

package com.lanvotec.plugin.sns.qq;

import static com.melsalix.zombiewar.Outcome.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.melsalix.zombiewar.Outcome;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KTPluginQQTest
{
    private Activity activity;
    private KTPluginQQ plugin;

    @Before
    public void setUp() {
        Outcome.install("com.tencent.mobileqq");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new KTPluginQQ();
        plugin.onCreate(app());
    }

    private KTSNSAccount signIn() {
        Outcome outcome = new Outcome();
        assertEquals(false, plugin.authorize(activity, null, outcome));
        return (KTSNSAccount) outcome.result();
    }

    @Test
    public void signInSavesTheAccountForLaterInstances() {
        KTSNSAccount account = signIn();
        assertEquals(32, account.getUserId().length());
        assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis() + 3600 * 1000L);
        KTPluginQQ later = new KTPluginQQ();
        later.onCreate(app());
        KTSNSAccount saved = later.account(app(), null, null);
        assertEquals(account.getUserId(), saved.getUserId());
        assertEquals(account.getAccessToken(), saved.getAccessToken());
    }

    @Test
    public void userInfoOfTheSignedInUser() {
        String openId = signIn().getUserId();
        Outcome outcome = new Outcome();
        plugin.requestUserInfo(activity, null, outcome);
        KTSNSUser user = (KTSNSUser) outcome.result();
        assertEquals("qq", user.getSnsType());
        assertEquals(openId, user.getUserId());
        assertEquals("QQ user", user.getNickname());
        assertEquals("http://localhost/qq/" + openId + "/avatar/50", user.getAvatarUrl());
        assertEquals("http://localhost/qq/" + openId + "/avatar/100", user.getLargeAvatarUrl());
        assertEquals(1, user.getGender());
    }

    @Test
    public void userInfoWithATokenThatQQDidNotIssueSignsInAgain() {
        KTSNSAccount account = signIn();
        account.setAccessToken("forged");
        KTSNSUtils.saveAccount(app(), account, "qq");
        Outcome outcome = new Outcome();
        plugin.requestUserInfo(activity, null, outcome);
        assertTrue(outcome.result() instanceof KTSNSAccount);
    }

    private Outcome share(HashMap<String, Object> params) {
        Outcome outcome = new Outcome();
        plugin.postStatus(activity, params, outcome);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KTQQActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(KTQQActivity.class, started).create();
        return outcome;
    }

    @Test
    public void sharesThroughKTQQActivity() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("content", "Zombies are coming to town tonight");
        JSONObject shared = (JSONObject) share(params).result();
        assertEquals("Zombies are coming t...", shared.getString("title"));
        assertEquals("Zombies are coming to town tonight", shared.getString("summary"));
        assertEquals("http://www.baidu.com", shared.getString("targetUrl"));

        params.put("title", "Zombie War");
        params.put("url", "https://example.com/zw");
        shared = (JSONObject) share(params).result();
        assertEquals("Zombie War", shared.getString("title"));
        assertEquals("https://example.com/zw", shared.getString("targetUrl"));
        assertEquals(11008, share(params).errorCode());
    }

    @Test
    public void signOutForgetsTheAccount() {
        signIn();
        Outcome outcome = new Outcome();
        plugin.clearAuthorization(activity, null, outcome);
        assertNull(outcome.result());
        assertNull(plugin.account(app(), null, null));
    }
}

/*
 * Exercises KTPluginQQ under Robolectric: sign-in and saved accounts, user info, sharing through
 * KTQQActivity, setup errors and sign-out. Each test gets a new activity and a plugin created on
 * the application context, with the QQ package marked installed first. signIn expects authorize to
 * return false and reads the account from the Outcome. Tests that need no earlier session use
 * freshPlugin, which also clears the plugin's static tencent field.
 */
package com.lanvotec.plugin.sns.qq;

import static com.melsalix.zombiewar.Outcome.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.melsalix.zombiewar.Outcome;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KTPluginQQTest
{
    private Activity activity;
    private KTPluginQQ plugin;

    @Before
    public void setUp() {
        // Marked installed before the plugin is created, so the share intents checked below can
        // target this package.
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
        // The open id is 32 characters long. The expiry is a millisecond timestamp kept as a
        // string and must lie more than an hour ahead.
        assertEquals(32, account.getUserId().length());
        assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis() + 3600 * 1000L);
        // A new instance on the same app context must load the saved account, which shows it is
        // stored rather than held by the instance.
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
        // A token the service did not issue makes requestUserInfo start a new sign-in, so the
        // result is a KTSNSAccount instead of a KTSNSUser.
        account.setAccessToken("forged");
        KTSNSUtils.saveAccount(app(), account, "qq");
        Outcome outcome = new Outcome();
        plugin.requestUserInfo(activity, null, outcome);
        assertTrue(outcome.result() instanceof KTSNSAccount);
    }

    /**
     * Walks the share hand-off. postStatus starts KTQQActivity, which starts the QQ app for a
     * result. The test answers RESULT_OK, echoing the request's extras, and KTQQActivity must then
     * finish.
     */
    private Outcome share(HashMap<String, Object> params) {
        Outcome outcome = new Outcome();
        plugin.postStatus(activity, params, outcome);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KTQQActivity.class.getName(), started.getComponent().getClassName());
        KTQQActivity qqActivity = Robolectric.buildActivity(KTQQActivity.class, started).create().get();
        ShadowActivity.IntentForResult toQQ = shadowOf(qqActivity).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", toQQ.intent.getPackage());
        shadowOf(qqActivity).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtras(toQQ.intent));
        assertTrue(qqActivity.isFinishing());
        return outcome;
    }

    @Test
    public void sharesThroughKTQQActivity() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("content", "Zombies are coming to town tonight");
        JSONObject shared = (JSONObject) share(params).result();
        // With only content given, the title is its first 20 characters plus "...", and a default
        // target URL is filled in.
        assertEquals("Zombies are coming t...", shared.getString("title"));
        assertEquals("Zombies are coming to town tonight", shared.getString("summary"));
        assertEquals("http://www.baidu.com", shared.getString("targetUrl"));

        params.put("title", "Zombie War");
        params.put("url", "https://example.com/zw");
        shared = (JSONObject) share(params).result();
        assertEquals("Zombie War", shared.getString("title"));
        assertEquals("https://example.com/zw", shared.getString("targetUrl"));
        // A third share of the same params must end with error code 11008 instead of a result.
        assertEquals(11008, share(params).errorCode());
    }

    /** A plugin created as on a fresh start of the app, before any sign-in or share. */
    private static KTPluginQQ freshPlugin() {
        // The static field would otherwise keep the session from an earlier test, and the new
        // plugin would not start signed out.
        KTPluginQQ.tencent = null;
        KTPluginQQ fresh = new KTPluginQQ();
        fresh.onCreate(app());
        return fresh;
    }

    @Test
    public void userInfoWithoutAUsableSessionFails() {
        Outcome signedOut = new Outcome();
        freshPlugin().requestUserInfo(activity, null, signedOut);
        // Both with no session and with a saved token whose expiry has passed, requestUserInfo
        // ends with error code 11007.
        assertEquals(11007, signedOut.errorCode());

        KTSNSAccount account = signIn();
        account.setTokenExitTime(String.valueOf(System.currentTimeMillis() - 1000L));
        KTSNSUtils.saveAccount(app(), account, "qq");
        Outcome expired = new Outcome();
        plugin.requestUserInfo(activity, null, expired);
        assertEquals(11007, expired.errorCode());
    }

    @Test
    public void setupErrorsKeepToTheirOwnTopic() {
        // Drops every requested permission from the package info, so the permission check finds
        // INTERNET missing.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).requestedPermissions = null;
        final Resources resources = app().getResources();
        // Wraps the app context so that a lookup of the app_name resource returns 0, as if it were
        // missing; other lookups pass through.
        Context withoutAppName = new ContextWrapper(app()) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String packageName) {
                        return "app_name".equals(name) ? 0 : super.getIdentifier(name, type, packageName);
                    }
                };
            }
        };
        KTPluginQQ plugin = new KTPluginQQ();
        plugin.onCreate(withoutAppName);
        List<KTPluginError> errors = plugin.integrationError(withoutAppName, null);
        // Exactly two errors, in order: the first names the missing permission, and the second
        // must not mention any android.permission.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getDescription().contains("android.permission.INTERNET"));
        assertFalse(errors.get(1).getDescription().contains("android.permission"));
    }

    @Test
    public void signOutForgetsTheAccount() {
        Outcome beforeSignIn = new Outcome();
        // Signing out before any sign-in still ends with a null result. After a real sign-in,
        // signing out also leaves no saved account.
        freshPlugin().clearAuthorization(activity, null, beforeSignIn);
        assertNull(beforeSignIn.result());
        signIn();
        Outcome outcome = new Outcome();
        plugin.clearAuthorization(activity, null, outcome);
        assertNull(outcome.result());
        assertNull(plugin.account(app(), null, null));
    }
}

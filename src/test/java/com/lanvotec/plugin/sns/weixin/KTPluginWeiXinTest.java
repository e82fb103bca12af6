/*
 * Robolectric tests drive the WeChat plugin through sign-in, user info, sharing and sign-out
 * without the WeChat app. Each request the plugin sends to WeChat is read from the application's
 * queue of started activities. WeChat's reply is played by creating WXEntryActivity with an
 * errCode and a code, and the plugin's answer lands in an Outcome. Token and user requests go to a
 * WeChatOAuthServer on this machine, so tests that reach it wait with Outcome.await, while
 * refusals by WeChat are read at once.
 */
package com.lanvotec.plugin.sns.weixin;

import static com.melsalix.zombiewar.Outcome.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.melsalix.zombiewar.Outcome;
import com.melsalix.zombiewar.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WeChatOAuthServer;

@RunWith(RobolectricTestRunner.class)
public class KTPluginWeiXinTest
{
    /**
     * Static, so one server serves every test method even though JUnit makes a new instance per
     * test; the sign-in test stops it and sets it to null, and the next setUp then starts another.
     */
    private static WeChatOAuthServer oauth;
    private Activity activity;
    private KTPluginWeiXin plugin;

    @Before
    public void setUp() throws Exception {
        if (oauth == null) {
            // The key store path comes from a system property, so the tests need it set when run.
            oauth = WeChatOAuthServer.start(System.getProperty("standin.keystore"), "standin".toCharArray());
        }
        // Robolectric resets the package manager between tests, so the WeChat package is
        // registered again before each test.
        Outcome.install("com.tencent.mm");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new KTPluginWeiXin();
        plugin.onCreate(app());
    }

    /** What the plugin sent to WeChat. */
    private Intent sentToWeChat() {
        // Each call removes the next started intent, so every request must be read once and in
        // order; with nothing queued, sent is null and getPackage throws.
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        return sent;
    }

    /** WeChat answers the request that it was sent by starting WXEntryActivity. */
    private void answer(Intent request, int errCode, String code) {
        // The reply keeps the request's type (0 if absent) and state, and adds the chosen errCode
        // and code; shares pass a null code.
        Intent answer = new Intent(app(), WXEntryActivity.class).putExtra("type", request.getIntExtra("type", 0))
                .putExtra("errCode", errCode).putExtra("code", code).putExtra("state", request.getStringExtra("state"));
        // Only onCreate runs: the activity is created but never started or resumed.
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
    }

    /**
     * Fails the test unless the plugin asks WeChat for the snsapi_userinfo scope.
     */
    private Outcome signIn(int errCode) throws Exception {
        Outcome outcome = new Outcome();
        plugin.authorize(activity, null, outcome);
        Intent request = sentToWeChat();
        assertEquals("snsapi_userinfo", request.getStringExtra("scope"));
        // A code is issued for this profile even when errCode is non-zero, but then the plugin is
        // expected to report the refusal without using it.
        answer(request, errCode, oauth.issueCode(new JSONObject().put("openid", "wx-open-1").put("nickname", "Wei")
                .put("sex", 2).put("province", "Guangdong").put("city", "Shenzhen").put("headimgurl", "http://localhost/wx/head.png")));
        // Only success goes over the network and must be awaited; with a refusal, errorCode reads
        // the already recorded failure.
        return errCode == 0 ? outcome.await() : outcome;
    }

    @Test
    public void signsInThroughWeChatAndTheOAuthApi() throws Exception {
        KTSNSAccount account = (KTSNSAccount) signIn(0).result();
        assertEquals("wx-open-1", account.getUserId());
        // The account's expiry is expected to be the server's token lifetime written as text, not
        // an absolute time.
        assertEquals(String.valueOf(WeChatOAuthServer.TOKEN_LIFETIME), account.getTokenExitTime());
        // account reads back the saved account, so equal refresh tokens show that sign-in stored
        // what it received.
        assertEquals(account.getRefreshToken(), plugin.account(app(), null, null).getRefreshToken());
        // WeChat's errCode -2 is expected to become 11005, while -4 and -9 both become 11007.
        assertEquals(11005, signIn(-2).errorCode());
        assertEquals(11007, signIn(-4).errorCode());
        assertEquals(11007, signIn(-9).errorCode());

        // A code the server never issued passes WeChat but fails at the token request, so it is
        // awaited and ends in 11006.
        Outcome unknownCode = new Outcome();
        plugin.authorize(activity, null, unknownCode);
        answer(sentToWeChat(), 0, "not-issued");
        assertEquals(11006, unknownCode.await().errorCode());

        // Clearing the field makes the next setUp start a new server; with none running, the token
        // request fails and is also reported as 11006.
        oauth.stop();
        oauth = null;
        Outcome serverDown = new Outcome();
        plugin.authorize(activity, null, serverDown);
        answer(sentToWeChat(), 0, "any");
        assertEquals(11006, serverDown.await().errorCode());
    }

    @Test
    public void userInfoRefreshesTheTokenThenFetchesTheUser() throws Exception {
        Outcome withoutAccount = new Outcome();
        plugin.requestUserInfo(activity, null, withoutAccount);
        // With no saved account, requestUserInfo sends a type 1 request to WeChat instead of
        // fetching the user, and withoutAccount is left unanswered.
        assertEquals(1, sentToWeChat().getIntExtra("type", 0));

        // The type 1 intent was consumed above, so signIn reads its own request.
        String firstToken = ((KTSNSAccount) signIn(0).result()).getAccessToken();
        Outcome outcome = new Outcome();
        plugin.requestUserInfo(activity, null, outcome);
        KTSNSUser user = (KTSNSUser) outcome.await().result();
        assertEquals("weixin", user.getSnsType());
        assertEquals("wx-open-1", user.getUserId());
        assertEquals("Wei", user.getNickname());
        // Province and city of the profile are expected joined by one space.
        assertEquals("Guangdong Shenzhen", user.getCity());
        assertEquals(2, user.getGender());
        assertEquals("http://localhost/wx/head.png", user.getAvatarUrl());
        // Fetching the user refreshes the token first, so the saved access token no longer equals
        // the one sign-in returned.
        assertTrue(!firstToken.equals(plugin.account(app(), null, null).getAccessToken()));

        // Saving a refresh token the server never issued makes the refresh step fail, which is
        // reported as 11006.
        KTSNSAccount account = plugin.account(app(), null, null);
        account.setRefreshToken("not-issued");
        KTSNSUtils.saveAccount(app(), account, "weixin");
        Outcome refused = new Outcome();
        plugin.requestUserInfo(activity, null, refused);
        assertEquals(11006, refused.await().errorCode());
    }

    private static Bitmap photo() {
        // The fixed seed 7 gives the same noise every run, and noise compresses badly, so the
        // full-quality JPEG stays above 32768 bytes (checked below).
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        int[] pixels = new int[1600 * 1200];
        for (int i = 0; i < pixels.length; i++) {
            // nextInt gives 0 to 0xfffffe; OR with 0xff000000 makes each pixel fully opaque.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        photo.setPixels(pixels, 0, 1600, 0, 0, 1600, 1200);
        return photo;
    }

    private Intent share(Object target, Object image, int errCode, Outcome outcome) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", "Zombie War");
        params.put("content", "Survive the night");
        params.put("url", "https://example.com/zw");
        params.put("target", target);
        params.put("image", image);
        // postStatus must accept the parameters at once; WeChat's reply is then fed back with a
        // null code.
        assertTrue(plugin.postStatus(activity, params, outcome));
        Intent sent = sentToWeChat();
        answer(sent, errCode, null);
        return sent;
    }

    @Test
    public void sharesAWebPageWithAThumbnailUnder32KB() throws Exception {
        Bitmap photo = photo();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        File jpeg = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertTrue(jpeg.length() > 32768);
        // The same photo is offered as a JPEG file path, as PNG bytes and as a Bitmap, and every
        // form must give the same kind of thumbnail.
        Object[] images = { jpeg.getPath(), png.toByteArray(), photo };
        for (Object image : images) {
            Outcome outcome = new Outcome();
            Intent sent = share("weixin_timeline", image, 0, outcome);
            // A successful share reports a null result.
            assertNull(outcome.result());
            // The timeline target is expected as scene 1; the chat target "weixin" is expected as
            // scene 0.
            assertEquals(1, sent.getIntExtra("scene", -1));
            assertEquals("https://example.com/zw", sent.getStringExtra("webpageUrl"));
            byte[] thumb = sent.getByteArrayExtra("thumbData");
            // Whatever the source, the thumbnail must be JPEG data (it starts with 0xFF 0xD8) of 1
            // to 32767 bytes.
            assertTrue(thumb.length > 0 && thumb.length < 32768 && thumb[0] == (byte) 0xff && thumb[1] == (byte) 0xd8);
        }
    }

    @Test
    public void weChatAnswersAndMissingUrl() {
        // Pairs of WeChat's errCode and the plugin code expected for it: -2 gives 11005, each
        // other value 11007.
        int[][] answers = { { -2, 11005 }, { -1, 11007 }, { -3, 11007 }, { -4, 11007 }, { -5, 11007 }, { -9, 11007 } };
        for (int[] answer : answers) {
            Outcome outcome = new Outcome();
            assertEquals(0, share("weixin", null, answer[0], outcome).getIntExtra("scene", -1));
            assertEquals(answer[1], outcome.errorCode());
        }
        HashMap<String, Object> noUrl = new HashMap<String, Object>();
        noUrl.put("title", "Zombie War");
        Outcome outcome = new Outcome();
        // The return value is not checked here; only the reported 11002 matters.
        plugin.postStatus(activity, noUrl, outcome);
        assertEquals(11002, outcome.errorCode());

        noUrl.remove("title");
        noUrl.put("url", "https://example.com/zw");
        Outcome noText = new Outcome();
        plugin.postStatus(activity, noUrl, noText);
        assertEquals(11002, noText.errorCode());
        // Neither rejected post may reach WeChat; the loop above consumed its own intents, so the
        // queue must be empty.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        // result() fails the test unless sign-in succeeded.
        signIn(0).result();
        Outcome outcome = new Outcome();
        plugin.clearAuthorization(activity, null, outcome);
        assertNull(outcome.result());
        assertNull(plugin.account(app(), null, null));
    }
}

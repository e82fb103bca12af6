/*
 * Drives AccountApi calls over HTTP against a local AccountBackendServer and checks both the
 * payloads of successful calls and the failure messages. The server is started once and kept in a
 * static field, so accounts from one test stay for the next. For that reason each test uses its
 * own nicknames and phone numbers. Before each test the base URL is pointed at the server and
 * RequestFactory's static session is cleared, so every test starts signed out. Calls go through
 * helpers that pass an Outcome as the listener and block on await until the answer arrives.
 */
package com.elmetia.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.ApiUrls;
import com.elmetia.model.ForgetPasswordResult;
import com.elmetia.model.ListResult;
import com.elmetia.model.PrivacyPolicyResult;
import com.elmetia.model.SimpleResult;
import com.elmetia.model.UserProfile;
import com.elmetia.network.api.RequestFactory;
import com.lanvotec.net.KTNetRequestListener;
import com.melsalix.zombiewar.Outcome;

import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.AccountBackendServer;

/**
 * Every AccountApi call, sent over HTTP to the stand-in account back end.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest
{
    /**
     * Never stopped by these tests; anUnreachableBackEndIsAFailure starts and stops a separate
     * server instead.
     */
    private static AccountBackendServer backend;

    @Before
    public void signedOut() throws Exception {
        if (backend == null) {
            backend = AccountBackendServer.start(0);
        }
        ApiUrls.setBaseUrl(backend.url());
        // Clears the private static session by reflection. Without this, a sign-in from an earlier
        // test would carry over, and changesWithoutASessionFailAtOnce would not see
        // CODE_NOT_SIGNED_IN.
        ReflectionHelpers.setStaticField(RequestFactory.class, "session", null);
    }

    /**
     * Runs one API call with a fresh Outcome as its listener and waits for the answer; the Integer
     * the call returns is ignored.
     */
    private static Outcome call(Function<KTNetRequestListener, Integer> call) throws InterruptedException {
        Outcome outcome = new Outcome();
        call.apply(outcome);
        return outcome.await();
    }

    /**
     * Puts the payload in the assertion message, so a failing call shows what came back, and
     * returns the payload for the caller to cast.
     */
    private static Object ok(Function<KTNetRequestListener, Integer> call) throws InterruptedException {
        Outcome outcome = call(call);
        assertTrue(String.valueOf(outcome.netResult), outcome.netSuccess);
        return outcome.netResult;
    }

    /**
     * The failure payload must be a SimpleResult; any other type makes the cast throw.
     */
    private static String failure(Function<KTNetRequestListener, Integer> call) throws InterruptedException {
        Outcome outcome = call(call);
        assertFalse(outcome.netSuccess);
        return ((SimpleResult) outcome.netResult).msg;
    }

    /**
     * Reads the code from the codes the server recorded, keyed by prefix, a space and the number,
     * so no SMS has to be received.
     */
    private static String smsCode(String phone, int action) throws InterruptedException {
        ok(l -> AccountApi.requestSmsVerifyCode("86", phone, action, l));
        return backend.sentSmsCodes.get("86 " + phone);
    }

    @Test
    public void registersByNicknamePhoneAndSnsAccount() throws Exception {
        UserProfile byName = (UserProfile) ok(l -> AccountApi.registerByNickname("reg-alice", "pw1", l));
        assertEquals("reg-alice", byName.nickname);
        // Registering a nickname that is already taken fails, even with a different password.
        assertEquals("nickname already taken", failure(l -> AccountApi.registerByNickname("reg-alice", "pw2", l)));

        String code = smsCode("13800000001", 1);
        assertEquals(6, code.length());
        // A code with an extra leading character is rejected before the right code succeeds. The
        // phone then comes back as prefix, space and number.
        assertEquals("wrong verify code", failure(l -> AccountApi.registerByPhone("86", "13800000001", "pw", "x" + code, l)));
        UserProfile byPhone = (UserProfile) ok(l -> AccountApi.registerByPhone("86", "13800000001", "pw", code, l));
        assertEquals("86 13800000001", byPhone.phoneNumber);

        UserProfile bySns = (UserProfile) ok(l -> AccountApi.registerBySns("reg-sns", "qq-1", "qq", l));
        assertEquals("reg-sns", bySns.nickname);
        // The same SNS id cannot register twice, even under a new nickname; only a non-empty
        // message is checked.
        assertFalse(failure(l -> AccountApi.registerBySns("reg-sns2", "qq-1", "qq", l)).isEmpty());
    }

    @Test
    public void logsInByEveryKindOfAccount() throws Exception {
        String id = ((UserProfile) ok(l -> AccountApi.registerByNickname("login-bob", "secret", l))).userId;
        assertEquals(id, ((UserProfile) ok(l -> AccountApi.loginByNickname("login-bob", "secret", l))).userId);
        assertEquals("wrong nickname or password", failure(l -> AccountApi.loginByNickname("login-bob", "wrong", l)));
        // loginByGame takes only the user id and must return the same account.
        assertEquals(id, ((UserProfile) ok(l -> AccountApi.loginByGame(id, l))).userId);

        String code = smsCode("13800000002", 1);
        ok(l -> AccountApi.registerByPhone("86", "13800000002", "phonepw", code, l));
        ok(l -> AccountApi.loginByPhone("86", "13800000002", "phonepw", l));
        failure(l -> AccountApi.loginByPhone("86", "13800000002", "other", l));

        // Before this SNS id is linked, plain SNS login fails while loginRegisterBySns creates the
        // account. A second loginRegisterBySns and a plain login then return that same user id.
        failure(l -> AccountApi.loginBySns("weixin", "wx-9", l));
        String snsId = ((UserProfile) ok(l -> AccountApi.loginRegisterBySns("weixin", "wx-9", l))).userId;
        assertEquals(snsId, ((UserProfile) ok(l -> AccountApi.loginRegisterBySns("weixin", "wx-9", l))).userId);
        assertEquals(snsId, ((UserProfile) ok(l -> AccountApi.loginBySns("weixin", "wx-9", l))).userId);
    }

    @Test
    public void passwordsChangeAndOnlyTheNewOneWorks() throws Exception {
        String code = smsCode("13800000003", 1);
        ok(l -> AccountApi.registerByPhone("86", "13800000003", "first", code, l));
        // resetPassword runs on the session that registerByPhone left, since setUp cleared any
        // earlier one. It checks the old password before changing it.
        assertEquals("wrong password", failure(l -> AccountApi.resetPassword("wrong", "second", l)));
        ok(l -> AccountApi.resetPassword("first", "second", l));
        failure(l -> AccountApi.loginByPhone("86", "13800000003", "first", l));
        ok(l -> AccountApi.loginByPhone("86", "13800000003", "second", l));

        // A new code, requested with a different action value, lets the password be reset without
        // the old one. After that only the third password logs in.
        String resetCode = smsCode("13800000003", 2);
        ok(l -> AccountApi.resetPasswordBySmsCode("86", "13800000003", "third", resetCode, l));
        failure(l -> AccountApi.loginByPhone("86", "13800000003", "second", l));
        ok(l -> AccountApi.loginByPhone("86", "13800000003", "third", l));
    }

    @Test
    public void profileChangesAreSeenByGetProfile() throws Exception {
        UserProfile me = (UserProfile) ok(l -> AccountApi.registerByNickname("prof-carol", "pw", l));
        me.city = "Shanghai";
        me.email = "carol@example.com";
        me.gender = 2;
        me.nickname = "Carol";
        // One modifyProfile call also changes the password and uploads a 1234-byte avatar, whose
        // size getProfile reports back.
        ok(l -> AccountApi.modifyProfile(me, "newpw", new byte[1234], l));
        UserProfile seen = (UserProfile) ok(l -> AccountApi.getProfile(me.userId, l));
        assertEquals("Shanghai", seen.city);
        assertEquals("carol@example.com", seen.email);
        assertEquals(2, seen.gender);
        assertEquals("Carol", seen.nickname);
        assertEquals(1234, seen.avatarSize);
        // Logging in under the new nickname and new password shows that both changes were stored.
        ok(l -> AccountApi.loginByNickname("Carol", "newpw", l));

        ForgetPasswordResult mail = (ForgetPasswordResult) ok(l -> AccountApi.requestPasswordReset("carol@example.com", l));
        assertEquals("carol@example.com", mail.email);
        // An address no account has fails with its own message.
        assertEquals("unknown email", failure(l -> AccountApi.requestPasswordReset("nobody@example.com", l)));

        me.nickname = "Caro";
        ok(l -> AccountApi.modifyNickname(me, l));
        assertEquals("Caro", ((UserProfile) ok(l -> AccountApi.getProfile(me.userId, l))).nickname);
    }

    @Test
    public void changesWithoutASessionFailAtOnce() throws Exception {
        // All three calls share one Outcome, whose results list must collect exactly three
        // answers, each carrying CODE_NOT_SIGNED_IN.
        UserProfile nobody = new UserProfile();
        Outcome outcome = new Outcome();
        AccountApi.modifyNickname(nobody, outcome);
        AccountApi.modifyProfile(nobody, null, null, outcome);
        AccountApi.resetPassword("a", "b", outcome);
        outcome.await();
        assertEquals(3, outcome.results.size());
        for (Object result : outcome.results) {
            assertEquals(RequestFactory.CODE_NOT_SIGNED_IN, ((SimpleResult) result).code);
        }
    }

    @Test
    public void bindsAPhoneToTheSignedInAccount() throws Exception {
        ok(l -> AccountApi.registerByNickname("bind-dave", "pw", l));
        String code = smsCode("13800000004", 3);
        // A wrong code is refused before the right one binds the phone to the account signed in by
        // registerByNickname.
        assertEquals("wrong verify code", failure(l -> AccountApi.bindPhone("86", "13800000004", "phonepw", "000000x", l)));
        assertEquals("86 13800000004", ((UserProfile) ok(l -> AccountApi.bindPhone("86", "13800000004", "phonepw", code, l))).phoneNumber);
        ok(l -> AccountApi.loginByPhone("86", "13800000004", "phonepw", l));
    }

    @Test
    public void listsLikersPageByPage() throws Exception {
        String liked = ((UserProfile) ok(l -> AccountApi.registerByNickname("liked-erin", "pw", l))).userId;
        for (int i = 0; i < 3; i++) {
            String name = "liker-" + i;
            // Likes are recorded directly on the server, so only listLikers goes through the API.
            backend.like(((UserProfile) ok(l -> AccountApi.registerByNickname(name, "pw", l))).userId, liked);
        }
        // Pages are numbered from 0. With a page size of 2, page 0 holds the first two likers in
        // the order they liked, and page 1 holds the third.
        ListResult first = (ListResult) ok(l -> AccountApi.listLikers(liked, "0", 0, 2, l));
        assertEquals(2, first.items.size());
        assertEquals("liker-1", ((UserProfile) first.items.get(1)).nickname);
        ListResult second = (ListResult) ok(l -> AccountApi.listLikers(liked, "0", 1, 2, l));
        assertEquals(1, second.items.size());
        assertEquals("liker-2", ((UserProfile) second.items.get(0)).nickname);
    }

    @Test
    public void servesThePrivacyPolicy() throws Exception {
        PrivacyPolicyResult policy = (PrivacyPolicyResult) ok(AccountApi::getPrivacyPolicy);
        // The policy text must match the server's constant exactly.
        assertEquals(AccountBackendServer.PRIVACY_POLICY, policy.content);
    }

    @Test
    public void anUnreachableBackEndIsAFailure() throws Exception {
        // A server started and stopped at once leaves a URL nothing answers on, so the failure
        // payload is the IOException and not a SimpleResult.
        AccountBackendServer gone = AccountBackendServer.start(0);
        gone.stop();
        ApiUrls.setBaseUrl(gone.url());
        Outcome outcome = call(AccountApi::getPrivacyPolicy);
        assertFalse(outcome.netSuccess);
        assertTrue(outcome.netResult instanceof java.io.IOException);
    }
}

/*
 * Builds and sends the account, login, registration, profile and SMS-code requests for the server
 * API as independent static calls that share no state. Each method creates a KTNetRequest through
 * RequestFactory.createRequest from a path resolved by ApiUrls.buildUrl, a boolean flag and the
 * caller's listener. It then adds form parameters, sets POST where needed, names the class (or
 * ListResult) that a successful response maps to, and returns the int that
 * RequestFactory.sendRequest gives back. Every password argument goes through PasswordHasher.hash
 * before it is added, so no parameter ever carries the raw text.
 */
package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.PasswordHasher;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.ForgetPasswordResult;
import com.elmetia.model.ListResult;
import com.elmetia.model.PrivacyPolicyResult;
import com.elmetia.model.SimpleResult;
import com.elmetia.model.UserProfile;
import com.elmetia.network.api.RequestFactory;

public class AccountApi {

    /**
     * Sends the current and the new password, each hashed the same way. It is one of three methods
     * here that pass true as createRequest's flag, with modifyProfile and modifyNickname; all
     * others pass false.
     */
    public static int resetPassword(String inputPwd, String newPwd, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/resetpwd"), true, listener);
        request.addParameter("password", PasswordHasher.hash(inputPwd));
        request.addParameter("newpassword", PasswordHasher.hash(newPwd));
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(SimpleResult.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * There is no setHttpMethod call, so the request keeps KTNetRequest's default method.
     * pageIndex and pageSize go through as ints and time as the given string. A success maps
     * through a ListResult keyed on "users" with UserProfile elements.
     */
    public static int listLikers(String id, String time, int pageIndex, int pageSize, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/liker/list"), false, listener);
        request.addParameter("user_id", id);
        request.addParameter("time", time);
        request.addParameter("pageindex", pageIndex);
        request.addParameter("pagesize", pageSize);
        request.setSuccessObject(new ListResult("users", UserProfile.class));
        return RequestFactory.sendRequest(request);
    }

    /**
     * Like listLikers, this leaves the HTTP method at its default and maps a success straight to a
     * UserProfile.
     */
    public static int getProfile(String userId, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/profile"), false, listener);
        request.addParameter("user_id", userId);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * Carries no parameters at all, only the resolved path and the listener.
     */
    public static int getPrivacyPolicy(KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/privacypolicy"), false, listener);
        request.setSuccessClass(PrivacyPolicyResult.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * userProfile is read field by field with no null check, so it must not be null. The city,
     * email, gender and nickname fields are always sent, even when they are empty.
     */
    public static int modifyProfile(UserProfile userProfile, String newPassword, byte[] headData, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/modifyprofile"), true, listener);
        request.addParameter("city", userProfile.city);
        request.addParameter("email", userProfile.email);
        request.addParameter("gender", userProfile.gender);
        request.addParameter("platform_nickname", userProfile.nickname);
        // The password parameter is sent only when a new one is given. For example, null or ""
        // makes TextUtils.isEmpty return true, so "password" is left out of the request entirely.
        if (!TextUtils.isEmpty(newPassword)) {
            request.addParameter("password", PasswordHasher.hash(newPassword));
        }

        // The avatar bytes are attached as a file part named "headdata", unlike every other value
        // here, which is sent as a plain parameter.
        request.addFile("headdata", headData);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * Uses the "game/user" path rather than "user/account" and sends only the nickname, taken from
     * the profile.
     */
    public static int modifyNickname(UserProfile userProfile, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("game/user/modify_profile"), true, listener);
        request.addParameter("nickname", userProfile.nickname);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * Sends the same four parameters as registerByPhone, with the password hashed. Only the
     * endpoint differs.
     */
    public static int bindPhone(String regionCode, String phoneNumber, String password, String verifycode, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/bind_phone"), false, listener);
        request.addParameter("phone_regioncode", regionCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("password", PasswordHasher.hash(password));
        request.addParameter("verifycode", verifycode);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * The verify code is passed through unchanged. requestSmsVerifyCode is the method here that
     * asks for an SMS code for a region code and phone number.
     */
    public static int registerByPhone(String regionCode, String phoneNumber, String password, String verifycode, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/register_by_phone"), false, listener);
        request.addParameter("phone_regioncode", regionCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("password", PasswordHasher.hash(password));
        request.addParameter("verifycode", verifycode);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    public static int loginByPhone(String regionCode, String phoneNumber, String password, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/login_by_phone"), false, listener);
        request.addParameter("phone_regioncode", regionCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("password", PasswordHasher.hash(password));
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * Unlike resetPassword, this needs no current password: the hashed new password and the SMS
     * code stand in for it. A success maps to SimpleResult.
     */
    public static int resetPasswordBySmsCode(String regionCode, String phoneNumber, String newPassword, String verifycode, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/resetpwd_by_sms_verifycode"), false, listener);
        request.addParameter("phone_regioncode", regionCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("newpassword", PasswordHasher.hash(newPassword));
        request.addParameter("verifycode", verifycode);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(SimpleResult.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * Sends the hashed password and the user name under "username", exactly as loginByNickname
     * does, and differs only in the endpoint.
     */
    public static int registerByNickname(String userName, String password, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/register_by_nickname"), false, listener);
        request.addParameter("password", PasswordHasher.hash(password));
        request.addParameter("username", userName);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    public static int loginByNickname(String userName, String password, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/login_by_nickname"), false, listener);
        request.addParameter("password", PasswordHasher.hash(password));
        request.addParameter("username", userName);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * Sends only the email address, and a success maps to ForgetPasswordResult instead of
     * SimpleResult.
     */
    public static int requestPasswordReset(String email, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/forgetpwd"), false, listener);
        request.addParameter("email", email);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(ForgetPasswordResult.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * action is sent as an int without any check, so the value the caller picks decides what the
     * code is requested for.
     */
    public static int requestSmsVerifyCode(String regionCode, String phoneNumber, int action, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("service/sms/verifycode"), false, listener);
        request.addParameter("phone_regioncode", regionCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("action", action);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(SimpleResult.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * The id goes under "login_user_id", not the "user_id" used by getProfile and listLikers.
     */
    public static int loginByGame(String userId, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/login_by_game"), false, listener);
        request.addParameter("login_user_id", userId);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * loginBySns, loginRegisterBySns and registerBySns all send the same "snstype"/"sns_user_id"
     * pair and differ only by endpoint.
     */
    public static int loginBySns(String snsType, String snsUserId, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/login_by_sns"), false, listener);
        request.addParameter("snstype", snsType);
        request.addParameter("sns_user_id", snsUserId);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    public static int loginRegisterBySns(String snsType, String snsUserId, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/login_register_by_sns"), false, listener);
        request.addParameter("snstype", snsType);
        request.addParameter("sns_user_id", snsUserId);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }

    /**
     * The argument order here is nickname, snsUserId, snsType, which is the reverse of the two SNS
     * login methods. Callers must not swap the type and the id.
     */
    public static int registerBySns(String nickname, String snsUserId, String snsType, KTNetRequestListener listener) {
        KTNetRequest request = RequestFactory.createRequest(ApiUrls.buildUrl("user/account/register_by_sns"), false, listener);
        request.addParameter("nickname", nickname);
        request.addParameter("sns_user_id", snsUserId);
        request.addParameter("snstype", snsType);
        request.setHttpMethod(KTNetRequest.METHOD_POST);
        request.setSuccessClass(UserProfile.class);
        return RequestFactory.sendRequest(request);
    }
}

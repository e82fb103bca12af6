package com.elmetia.network.api;

import com.elmetia.model.ListResult;
import com.elmetia.model.SimpleResult;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes and sends the account back end's requests. Its replies are JSON objects whose code 0
 * means success: a success fills the request's success object, or a new instance of its success
 * class, from the reply's fields; a failure becomes a SimpleResult. The session that the latest
 * login or register reply carried goes with every later request.
 */
public class RequestFactory
{
    /**
     * The code of the failure that a request needing a signed-in user gets while nobody is.
     */
    public static final int CODE_NOT_SIGNED_IN = 401;

    private static volatile String session;
    private static final AtomicInteger nextRequestId = new AtomicInteger(1);
    private static final Set<KTNetRequest> notSignedIn = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<KTNetRequest, Boolean>()));

    private static final KTNetModelParser modelParser = new KTNetModelParser() {
        @Override
        public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object model) {
            return model instanceof JSONObject && ((JSONObject) model).optInt("code", -1) == 0;
        }

        @Override
        public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object parseResultModel) {
            JSONObject reply = (JSONObject) parseResultModel;
            if (reply.has("session")) {
                session = reply.optString("session");
            }
            try {
                Object result = request.getSuccessObject() != null ? request.getSuccessObject() : request.getSuccessClass().newInstance();
                fill(result, reply);
                return result;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object parseResultModel) {
            SimpleResult result = new SimpleResult();
            if (parseResultModel instanceof JSONObject) {
                result.code = ((JSONObject) parseResultModel).optInt("code");
                result.msg = ((JSONObject) parseResultModel).optString("msg");
            } else {
                result.code = response.getStatusCode();
                result.msg = "HTTP " + response.getStatusCode();
            }
            return result;
        }
    };

    public static KTNetRequest createRequest(String url, boolean needLogin, KTNetRequestListener listener) {
        KTNetRequest request = new KTNetRequest();
        request.setURL(url);
        request.addListener(listener);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(modelParser);
        request.addParameter("session", session);
        if (needLogin && session == null) {
            notSignedIn.add(request);
        }
        return request;
    }

    /**
     * Sends the request, or fails it at once when it needs a signed-in user and nobody is; the
     * result is the request's id.
     */
    public static int sendRequest(KTNetRequest request) {
        if (notSignedIn.remove(request)) {
            SimpleResult failure = new SimpleResult();
            failure.code = CODE_NOT_SIGNED_IN;
            failure.msg = "not signed in";
            KTNetDefaultDispatcher.complete(request, false, null, failure);
        } else {
            new KTNetDefaultDispatcher().dispatchRequest(request);
        }
        return nextRequestId.getAndIncrement();
    }

    /**
     * Sets the target's public fields from the JSON members of the same names; a ListResult also
     * gets the list under its key.
     */
    private static void fill(Object target, JSONObject json) throws ReflectiveOperationException {
        if (target instanceof ListResult) {
            ListResult list = (ListResult) target;
            JSONArray items = json.optJSONArray(list.key);
            for (int i = 0; items != null && i < items.length(); i++) {
                Object item = list.itemClass.newInstance();
                fill(item, items.optJSONObject(i));
                list.items.add(item);
            }
        }
        for (Field field : target.getClass().getFields()) {
            String name = field.getName();
            if (Modifier.isFinal(field.getModifiers()) || Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
                continue;
            }
            if (field.getType() == int.class) {
                field.setInt(target, json.optInt(name));
            } else {
                field.set(target, json.optString(name));
            }
        }
    }
}

/*
 * Runs a QQ share for KTPluginQQ. KTPluginQQ.postStatus starts it with action "postStatus", and
 * onCreate then passes the static pendingParams and pendingCallback to postStatus, which sends the
 * share through the shared KTPluginQQ.tencent instance. The SDK answers through onActivityResult,
 * which hands the data to the stored listener and then finishes the activity. The listener turns
 * cancel, completion and error into failure or success calls on the pending callback.
 */
package com.lanvotec.plugin.sns.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.qq.resource.ResourceIds;
import com.lanvotec.util.KTLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * plugin: QQ Activity
 */
public class KTQQActivity extends Activity {
    /**
     * Keys and size names for plugin params; postStatus reads the title, content, url and image
     * keys by their literal strings.
     */
    public static final String KEY_SIZE = "size";
    public static final String KEY_STATUSCONTENT = "content";
    public static final String KEY_STATUSIMAGE = "image";
    public static final String KEY_STATUSTITILE = "title";
    public static final String KEY_STATUSURL = "url";
    public static final String KEY_TARGET = "target";
    public static final String SIZE_LARGE = "large";
    public static final String SIZE_LOGIN = "size_login";
    public static final String SIZE_MEDIUM = "medium";
    public static final String SIZE_SMALL = "small";
    Context context;
    // The share's listener, handed QQ's answer in onActivityResult.
    IUiListener shareListener;

    /**
     * params must be non-null; onCreate passes KTPluginQQ.pendingParams here.
     */
    public boolean postStatus(final Context context, HashMap params, final KTPluginExecutor.Callback callback)
    {
        String title = (String)params.get("title");
        String content = (String)params.get("content");
        String targetUrl = (String)params.get("url");

        ArrayList imageUrls = new ArrayList();
        String image = (String)params.get("image");
        if (image != null) {
            imageUrls.add(image);
        }

        // Missing content becomes empty, and a missing title becomes the first 20 characters plus
        // "...". Example: a 30-character content gives its first 20 characters and "..."; empty
        // content gives just "...".
        if (content == null) content = "";
        if ((title == null) && (content != null)) {
            title = content.substring(0, Math.min(content.length(), 20)) + "...";
        }

        // A missing url falls back to a fixed default address.
        if (targetUrl == null) {
            targetUrl = "http://www.baidu.com";
        }

        Bundle shareParams = new Bundle();
        shareParams.putInt("req_type", 1);
        shareParams.putString("title", title);
        shareParams.putString("summary", content);
        shareParams.putString("targetUrl", targetUrl);
        shareParams.putString("imageUrl", image);

        // The cast requires an Activity; onCreate passes the activity itself.
        KTPluginQQ.tencent.shareToQQ((Activity)context, shareParams, shareListener = new IUiListener()
        {
            @Override
            public void onCancel() {
                KTPluginExecutor.dispatchExecutionFailure(callback,new KTPluginError(
                        11005, "", "", "", context));
            }

            @Override
            public void onComplete(Object o) {
                // Success forwards the SDK's result object unchanged.
                KTPluginExecutor.dispatchExecutionSuccess(callback, o);
                KTLog.v("KTQQActivity", "onExecutionSuccess : " + o.toString());
            }

            @Override
            public void onError(UiError uiError) {
                // A null error dispatches nothing.
                if (uiError != null) {
                    String errorDesc = "";
                    if (uiError.errorDetail != null) {
                        errorDesc = uiError.errorDetail;
                    } else if (uiError.errorMessage != null) {
                        errorDesc = uiError.errorMessage;
                    }

                    // The title starts with the SDK error code. Example: errorCode 100 gives "100
                    // " followed by the localized failure title.
                    String title = uiError.errorCode + " " + context.getResources().getString(ResourceIds.StringIds.processFailedTitle);
                    KTLog.e("KTQQActivity", title + " " + errorDesc);

                    String duplicateErrorStr = context.getString(ResourceIds.StringIds.duplicateRequestMessage);
                    // A duplicate request gets code 11008 and a suggestion; other errors get 11006
                    // here, where KTPluginQQ's handleUiError uses 11007.
                    if ((uiError.errorMessage != null) && (uiError.errorMessage.indexOf(duplicateErrorStr) != -1)) {
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
                                11008, title, errorDesc, context.getString(ResourceIds.StringIds.duplicateRequestSuggestion), context));
                    } else {
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
                                11006, title, errorDesc, null, context));
                    }
                }
            }
        });

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        Intent intent = getIntent();
        String action = intent.getStringExtra("action");

        // Only the postStatus action starts a share.
        if ("postStatus".equalsIgnoreCase(action)) {
            postStatus(this, KTPluginQQ.pendingParams, KTPluginQQ.pendingCallback);
            // Only pendingParams is cleared after the hand-off; pendingCallback stays set.
            KTPluginQQ.pendingParams = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ answers the share here; the activity closes once the listener has it.
        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        finish();
    }
}

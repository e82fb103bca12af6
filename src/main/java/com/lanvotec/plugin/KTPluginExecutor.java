package com.lanvotec.plugin;

/**
 * Hands a plugin's outcome to its caller's callback; a null callback gets nothing.
 */
public class KTPluginExecutor
{
    public interface Callback
    {
        void onExecutionSuccess(Object result);

        void onExecutionFailure(KTPluginError error);
    }

    public static void dispatchExecutionSuccess(Callback callback, Object result) {
        if (callback != null) {
            callback.onExecutionSuccess(result);
        }
    }

    public static void dispatchExecutionFailure(Callback callback, KTPluginError error) {
        if (callback != null) {
            callback.onExecutionFailure(error);
        }
    }
}

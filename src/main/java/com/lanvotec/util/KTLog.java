package com.lanvotec.util;

import android.util.Log;

/**
 * The plugins' log: every message goes to android.util.Log under the given tag.
 */
public class KTLog
{
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}

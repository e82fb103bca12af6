package com.lanvotec.plugin;

import android.content.Context;

/**
 * A plugin's failure as its caller reads it: a code (11000 not found, 11001 the app is missing,
 * 11002 integration, 11003 thumbnail, 11004 missing content, 11005 cancelled, 11006 failed,
 * 11007 process failed, 11008 duplicate request, 11009 no network) and three texts.
 */
public class KTPluginError
{
    private final int code;
    private final String title;
    private final String description;
    private final String suggestion;
    /**
     * What the error came from: a Context, an exception, a String or null.
     */
    private final Object extra;

    public KTPluginError(int code, String title, String description, String suggestion, Object extra) {
        this.code = code;
        this.title = title;
        this.description = description;
        this.suggestion = suggestion;
        this.extra = extra;
    }

    /**
     * A required parameter of the result is missing (code 11004).
     */
    public static KTPluginError requiredPramsMissedError(Context context) {
        return new KTPluginError(11004, "Required parameters missing", "The result lacks a required parameter.", "", context);
    }

    /**
     * Something that the plugin needs was not found (code 11000).
     */
    public static KTPluginError pluginNotFoundError(String description) {
        return new KTPluginError(11000, "Not found", description, "", null);
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSuggestion() {
        return suggestion;
    }

    @Override
    public String toString() {
        return code + " " + title + ": " + description;
    }
}

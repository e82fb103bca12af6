/*
 * Holds the weixin plugin's Android resource ids as static int fields, grouped in nested classes
 * named after resource types. Every field stays 0 until init runs, so init must come before any
 * field is read. KTSNSUtils.loadResourceIds fills the fields, given this class and the "weixin_"
 * prefix.
 */
package com.lanvotec.plugin.sns.weixin.res;

import android.content.Context;

import com.lanvotec.plugin.sns.KTSNSUtils;

/**
 * The weixin plugin's resource ids, resolved at run time from the app's resources named
 * "weixin_" + the field's name in snake case.
 */
public class ResourceIds
{
    /**
     * String resource ids. A field's name is the key its resource is looked up under, so renaming
     * a field changes which resource it gets.
     */
    public static final class string
    {
        public static int apiNotSupportedDescription;
        public static int apiNotSupportedSuggestion;
        public static int apiNotSupportedTitle;
        public static int appIdMissingDescription;
        public static int appIdMissingTitle;
        public static int appIdSuggestion;
        public static int entryActivityMissingDescription;
        public static int entryActivityMissingSuggestion;
        public static int entryActivityMissingTitle;
        public static int errorAuthDenied;
        public static int errorCommon;
        public static int errorSentFailed;
        public static int errorUnsupported;
        public static int imagePathType;
        public static int imageType;
        public static int localizedName;
        public static int localizedNameTimeline;
        public static int networkUnavailableDescription;
        public static int networkUnavailableSuggestion;
        public static int networkUnavailableTitle;
        public static int pluginCategory;
        public static int pluginName;
        public static int pluginVersion;
        public static int region;
        public static int targetTimeline;
        public static int testKeyDescription;
        public static int testKeyTitle;
        public static int textMissingDescription;
        public static int textMissingSuggestion;
        public static int textMissingTitle;
        public static int thumbnailTooLargeDescription;
        public static int thumbnailTooLargeTitle;
        public static int urlMissingDescription;
        public static int urlMissingSuggestion;
        public static int urlMissingTitle;
        public static int weixinNotInstalledDescription;
        public static int weixinNotInstalledSuggestion;
        public static int weixinNotInstalledTitle;
    }

    public static final class integer
    {
        /**
         * The one integer resource the plugin reads.
         */
        public static int priority;
    }

    public static final class drawable
    {
        /**
         * Icons for the plain target and for the timeline target, which also has its own name and
         * target string above.
         */
        public static int icon;
        public static int iconTimeline;
    }

    public static final class array
    {
        /**
         * Id of an array resource, not of its items.
         */
        public static int shareableTargets;
    }

    /**
     * Needs a Context because the ids come from the running app's resources and not from a
     * compiled R class.
     */
    public static void init(Context context) {
        KTSNSUtils.loadResourceIds(context, ResourceIds.class, "weixin_");
    }
}

package com.lanvotec.plugin.sns.qq.resource;

import android.content.Context;

import com.lanvotec.plugin.sns.KTSNSUtils;

/**
 * The qq plugin's resource ids, resolved at run time from the app's resources named
 * "qq_" + the field's name in snake case.
 */
public class ResourceIds
{
    public static final class StringIds
    {
        public static int appIdMissingContent;
        public static int appIdMissingTitle;
        public static int appIdSuggestion;
        public static int appNameMissingContent;
        public static int appNameMissingSuggestion;
        public static int appNameMissingTitle;
        public static int assistActivityMissingContent;
        public static int assistActivityMissingSuggestion;
        public static int assistActivityMissingTitle;
        public static int authActivityMissingContent;
        public static int authActivityMissingSuggestion;
        public static int authActivityMissingTitle;
        public static int duplicateRequestMessage;
        public static int duplicateRequestSuggestion;
        public static int imagePathType;
        public static int imageType;
        public static int maleGender;
        public static int networkUnavailableContent;
        public static int networkUnavailableSuggestion;
        public static int networkUnavailableTitle;
        public static int permissionMissingContent;
        public static int permissionMissingSuggestion;
        public static int permissionMissingTitle;
        public static int pluginCategory;
        public static int pluginLocalizedName;
        public static int pluginName;
        public static int pluginVersion;
        public static int processFailedTitle;
        public static int sessionInvalidTitle;
        public static int ssoNotSupportedContent;
        public static int ssoNotSupportedSuggestion;
        public static int ssoNotSupportedTitle;
        public static int testKeyContent;
        public static int testKeyTitle;
        public static int userInfoErrorSuggestion;
        public static int userInfoErrorTitle;
    }

    public static final class IntegerIds
    {
        public static int pluginPriority;
    }

    public static final class DrawableIds
    {
        public static int pluginIcon;
    }

    public static final class ArrayIds
    {
        public static int shareableTargets;
    }

    public static void load(Context context) {
        KTSNSUtils.loadResourceIds(context, ResourceIds.class, "qq_");
    }
}

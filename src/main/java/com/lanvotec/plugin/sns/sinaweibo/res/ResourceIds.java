package com.lanvotec.plugin.sns.sinaweibo.res;

import android.content.Context;

import com.lanvotec.plugin.sns.KTSNSUtils;

/**
 * The sinaweibo plugin's resource ids, resolved at run time from the app's resources named
 * "sinaweibo_" + the field's name in snake case.
 */
public class ResourceIds
{
    public static final class StringResources
    {
        public static int activityMissing;
        public static int activityMissingReason;
        public static int activitySuggestion;
        public static int appKeyIsTest;
        public static int appKeyIsTestReason;
        public static int appKeyMissing;
        public static int appKeyMissingReason;
        public static int appKeySuggestion;
        public static int appSecretIsTest;
        public static int appSecretIsTestReason;
        public static int appSecretMissing;
        public static int appSecretMissingReason;
        public static int appSecretSuggestion;
        public static int authorizeFailed;
        public static int category;
        public static int errorEmptyUid;
        public static int errorInvalidToken;
        public static int imagePathType;
        public static int imageType;
        public static int localizedName;
        public static int networkUnavailable;
        public static int networkUnavailableReason;
        public static int networkUnavailableSuggestion;
        public static int redirectUrlIsTest;
        public static int redirectUrlIsTestReason;
        public static int redirectUrlMissing;
        public static int redirectUrlMissingReason;
        public static int redirectUrlSuggestion;
        public static int region;
        public static int shareFailed;
        public static int snsName;
        public static int version;
        public static int weiboNotInstalled;
        public static int weiboNotInstalledReason;
        public static int weiboNotInstalledSuggestion;
    }

    public static final class IntegerResources
    {
        public static int priority;
    }

    public static final class DrawableResources
    {
        public static int icon;
    }

    public static final class ArrayResources
    {
        public static int scope;
        public static int shareableTargets;
    }

    public static void init(Context context) {
        KTSNSUtils.loadResourceIds(context, ResourceIds.class, "sinaweibo_");
    }
}

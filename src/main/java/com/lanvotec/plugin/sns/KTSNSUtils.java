package com.lanvotec.plugin.sns;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

/**
 * Keeps each plugin's signed-in account on the device, under the plugin's name, and resolves
 * the plugins' resource ids by name.
 */
public class KTSNSUtils
{
    private static SharedPreferences preferences(Context context, String name) {
        return context.getSharedPreferences("lanvotec_sns_account_" + name, Context.MODE_PRIVATE);
    }

    public static void saveAccount(Context context, KTSNSAccount account, String name) {
        preferences(context, name).edit()
                .putString("accessToken", account.getAccessToken())
                .putString("accessTokenSecret", account.getAccessTokenSecret())
                .putString("refreshToken", account.getRefreshToken())
                .putString("snsId", account.getSnsId())
                .putString("userId", account.getUserId())
                .putString("tokenExitTime", account.getTokenExitTime())
                .commit();
    }

    /**
     * The account saved under that name, or null when none is saved.
     */
    public static KTSNSAccount loadAccount(Context context, String name) {
        SharedPreferences preferences = preferences(context, name);
        if (!preferences.contains("userId")) {
            return null;
        }
        KTSNSAccount account = new KTSNSAccount();
        account.setAccessToken(preferences.getString("accessToken", null));
        account.setAccessTokenSecret(preferences.getString("accessTokenSecret", null));
        account.setRefreshToken(preferences.getString("refreshToken", null));
        account.setSnsId(preferences.getString("snsId", null));
        account.setUserId(preferences.getString("userId", null));
        account.setTokenExitTime(preferences.getString("tokenExitTime", null));
        return account;
    }

    public static void clearAuthorization(Context context, String name) {
        preferences(context, name).edit().clear().commit();
    }

    /**
     * Sets every static int field of the id classes nested in resourceIds to the app's resource
     * named prefix + the field's name in snake case; a nested class named StringIds,
     * StringResources or string holds string ids, and likewise integer, drawable and array.
     */
    public static void loadResourceIds(Context context, Class<?> resourceIds, String prefix) {
        for (Class<?> group : resourceIds.getDeclaredClasses()) {
            String type = group.getSimpleName().replaceAll("(Ids|Resources)$", "").toLowerCase();
            for (Field field : group.getFields()) {
                String name = prefix + field.getName().replaceAll("([A-Z])", "_$1").toLowerCase();
                try {
                    field.setInt(null, context.getResources().getIdentifier(name, type, context.getPackageName()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

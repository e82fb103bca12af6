package com.elmetia.core;

/**
 * Where the account back end is: its base URL, from the system property elmetia.api.baseurl or
 * set by the app with setBaseUrl.
 */
public class ApiUrls
{
    private static String baseUrl = System.getProperty("elmetia.api.baseurl");

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String buildUrl(String path) {
        return baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
    }
}

// Stand-in for the Sina Weibo SDK (not the real SDK): only what the project calls.
package com.sina.weibo.sdk.auth;

import java.util.LinkedHashMap;

public class WeiboParameters extends LinkedHashMap<String, String>
{
    public void add(String key, String value) {
        put(key, value);
    }
}

/*
 * Checks the QQ, Sina Weibo and WeChat plugins against the manifest and resources as shipped,
 * using one table row per plugin. plugin(index) builds and creates a new plugin on every call, so
 * each check reads the current package, network and meta-data state. check turns checkAvailability
 * into 0 or the single error code reported. The tests cover availability, integration errors from
 * missing meta-data or matching test keys, and the names, icons and properties each plugin
 * describes.
 */
package com.melsalix.zombiewar;

import static com.melsalix.zombiewar.Outcome.app;
import static com.melsalix.zombiewar.Outcome.install;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.qq.KTPluginQQ;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginSinaWeibo;
import com.lanvotec.plugin.sns.weixin.KTPluginWeiXin;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Set-up checks and descriptions of the three plugins, with the manifest and resources as shipped.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginSetupTest
{
    /**
     * Each row gives the plugin name, its app's package and its meta-data key; row order must
     * match the index order in plugin(index).
     */
    private static final String[][] PLUGINS = {
            { "qq", "com.tencent.mobileqq", "QQ_APPID" },
            { "sina_weibo", "com.sina.weibo", "SINAWEIBO_APPKEY" },
            { "weixin", "com.tencent.mm", "WEIXIN_APPID" } };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static KTPluginSnsBase plugin(int index) {
        // 0 gives QQ, 1 gives Sina Weibo, and any other index gives WeChat.
        KTPluginSnsBase plugin = index == 0 ? new KTPluginQQ() : index == 1 ? new KTPluginSinaWeibo() : new KTPluginWeiXin();
        plugin.onCreate(app());
        return plugin;
    }

    private int check(int index) {
        Outcome outcome = new Outcome();
        // false must come with exactly one error, which errorCode asserts; true must come with
        // none.
        boolean available = plugin(index).checkAvailability(activity, null, outcome);
        if (available) {
            assertTrue(outcome.errors.isEmpty());
            return 0;
        }
        return outcome.errorCode();
    }

    @Test
    public void availableOnlyWithTheAppInstalledAndTheNetworkUp() {
        for (int i = 0; i < PLUGINS.length; i++) {
            // Without the app each plugin is expected to give 11001, and 0 once it is installed.
            assertEquals(PLUGINS[i][0], 11001, check(i));
            install(PLUGINS[i][1]);
            assertEquals(PLUGINS[i][0], 0, check(i));
        }
        // The packages stay installed, so 11009 comes from the missing network alone.
        Outcome.networkDown();
        for (int i = 0; i < PLUGINS.length; i++) {
            assertEquals(PLUGINS[i][0], 11009, check(i));
        }
    }

    @Test
    public void missingMetaDataIsAnIntegrationError() throws Exception {
        // The app's own package info is changed in place, so removing a key is seen by every
        // plugin built afterwards.
        Bundle metaData = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        HashMap<String, Object> testKeys = new HashMap<String, Object>();
        testKeys.put("testKeys", new String[] { "test-key", "test-secret", "https://example.com/test" });
        testKeys.put("testKeysStart", 0);
        for (int i = 0; i < PLUGINS.length; i++) {
            install(PLUGINS[i][1]);
            // With the meta-data intact and no test keys, no integration error is reported.
            assertTrue(plugin(i).integrationError(app(), null).isEmpty());
            metaData.remove(PLUGINS[i][2]);
            assertEquals(PLUGINS[i][0], 11002, check(i));
            // After the key is removed, exactly one error is expected even with test keys
            // supplied.
            assertEquals(1, plugin(i).integrationError(app(), testKeys).size());
        }
    }

    @Test
    public void testKeysThatMatchTheConfiguredKeysAreReported() {
        String[] keys = { "other", "100000001", "placeholder-weibo-app-key", "placeholder-weibo-app-secret",
                "https://example.com/weibo/callback", "placeholder-weixin-app-id" };
        // Where each plugin's keys start in the array: QQ at 1, Sina Weibo at 2, WeChat at 5.
        int[] starts = { 1, 2, 5 };
        // Expected error counts: one for QQ's key, three for the Weibo key, secret and callback at
        // 2 to 4, and one for WeChat's id at 5.
        int[] errors = { 1, 3, 1 };
        for (int i = 0; i < PLUGINS.length; i++) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("testKeys", keys);
            params.put("testKeysStart", 0);
            // Starting at 0, no plugin is expected to report anything.
            assertTrue(plugin(i).integrationError(app(), params).isEmpty());
            params.put("testKeysStart", starts[i]);
            assertEquals(PLUGINS[i][0], errors[i], plugin(i).integrationError(app(), params).size());
            // Only the first error's code is checked.
            assertEquals(11002, plugin(i).integrationError(app(), params).get(0).getCode());
        }
    }

    @Test
    public void descriptionsComeFromTheShippedResources() {
        String[] localized = { "QQ", "Sina Weibo", "WeChat" };
        String[][] targets = { { "qq" }, { "sina_weibo" }, { "weixin", "weixin_timeline" } };
        for (int i = 0; i < PLUGINS.length; i++) {
            KTPluginSnsBase plugin = plugin(i);
            assertEquals(PLUGINS[i][0], plugin.getName(app()));
            assertEquals("sns", plugin.getCategory(app()));
            assertEquals("1.0", plugin.getVersion(app()));
            assertTrue(plugin.getPriority(app()) > 0);
            assertEquals(localized[i], plugin.localizedName(app()));
            assertEquals("China", plugin.region(app(), null, null));
            assertEquals("China", plugin.property(app(), "region"));
            assertNotNull(plugin.property(app(), "image.type"));
            assertNotNull(plugin.property(app(), "image.path.type"));
            // Only WeChat offers two targets, chat and timeline.
            assertArrayEquals(targets[i], plugin.shareableTargets(app(), null, null));

            HashMap<String, Object> params = new HashMap<String, Object>();
            assertNotNull(plugin.localizedIcon(app(), null, null));
            params.put("size", "medium");
            assertNotNull(plugin.localizedIcon(app(), params, null));
            params.put("size", "small");
            // The default and "medium" sizes give an icon, while "small" gives null.
            assertNull(plugin.localizedIcon(app(), params, null));
        }
    }

    @Test
    public void weixinTimelineTargetHasItsOwnNameAndIcon() {
        KTPluginSnsBase weixin = plugin(2);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", "weixin_timeline");
        assertEquals("WeChat Moments", weixin.localizedName(app(), params, null));
        // The resource a drawable was created from identifies the icon. The timeline icon is taken
        // at the default size and compared with the chat icon at "medium".
        int timeline = shadowOf(weixin.localizedIcon(app(), params, null)).getCreatedFromResId();
        params.put("target", "weixin");
        params.put("size", "medium");
        assertEquals("WeChat", weixin.localizedName(app(), params, null));
        assertFalse(timeline == shadowOf(weixin.localizedIcon(app(), params, null)).getCreatedFromResId());
    }
}

/*
 * Plays the game's side in plugin tests: plugin and network callbacks append to public lists, and
 * the tests then assert exactly one success or one failure. await runs the main looper until
 * something is recorded. The static helpers reach the Robolectric application to register
 * installed packages or drop the network.
 */
package com.melsalix.zombiewar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The game's side in the tests: a plugin callback and a net listener that record what they are
 * told, and the device's state (apps installed, network).
 */
public class Outcome implements KTPluginExecutor.Callback, KTNetRequestListener
{
    public final List<Object> results = new ArrayList<Object>();
    public final List<KTPluginError> errors = new ArrayList<KTPluginError>();
    public boolean netSuccess;
    public Object netResult;

    @Override
    public void onExecutionSuccess(Object result) {
        results.add(result);
    }

    @Override
    public void onExecutionFailure(KTPluginError error) {
        errors.add(error);
    }

    @Override
    public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object successResult, Object failureResult) {
        netSuccess = isSuccess;
        // A network failure is recorded in results as well, so await stops on it; netSuccess tells
        // the two apart.
        netResult = isSuccess ? successResult : failureResult;
        results.add(netResult);
    }

    /** Runs the main looper until something is told, for work that goes over the network. */
    public Outcome await() throws InterruptedException {
        // Up to 200 rounds of idling plus 25 ms sleep, about five seconds, so callbacks posted to
        // the main looper from other threads can arrive.
        for (int i = 0; i < 200 && results.isEmpty() && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no outcome", !results.isEmpty() || !errors.isEmpty());
        return this;
    }

    public Object result() {
        // Exactly one result and no error; a second callback of either kind fails this.
        assertTrue("expected success, got " + errors, errors.isEmpty() && results.size() == 1);
        return results.get(0);
    }

    public int errorCode() {
        assertTrue("expected one failure, got " + results + errors, results.isEmpty() && errors.size() == 1);
        return errors.get(0).getCode();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The PackageInfo carries an ApplicationInfo for the same package.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static void networkDown() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}

package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bririrex.sdk.GameSDKProxy;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game's activity and makes the game's first Lua calls: initSDK with the JSON given as
 * -Dparams, then getPlayerInfo. Prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityExample {
    @Test
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Without -Dparams the JSON is an object with no keys, so initSDK lacks every key it needs
        // and answers failure.
        GameSDKProxy.initSDK(System.getProperty("params", "{}"), 0);
        GameSDKProxy.getPlayerInfo(1);
        // Running the main looper delivers anything posted to it, so those answers are logged
        // before printing.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            System.out.println(item.msg);
        }
    }
}

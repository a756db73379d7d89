/*
 * Base for the SDK tests: each test runs under Robolectric with AppsFlyerLib shadowed so tracked
 * events land in a static map. A fresh AppActivity is built before any subclass @Before runs,
 * since JUnit runs superclass @Before methods first. Engine messages are read back from ShadowLog
 * as "function <- value" lines, and await drains the main looper while waiting.
 */
package com.bririrex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the game's activity; reads what the engine stand-in received and what AppsFlyer tracked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTestCase.ShadowAppsFlyerLib.class, instrumentedPackages = "com.appsflyer")
public abstract class SdkTestCase {
    protected AppActivity activity;

    @Implements(AppsFlyerLib.class)
    public static class ShadowAppsFlyerLib {
        /**
         * Static, so it outlives each test until startGame clears it; a LinkedHashMap keeps
         * first-track order, and a repeated event keeps its place but takes its newest values.
         */
        static final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
        static String customerUserId;

        @Implementation
        protected void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
            events.put(eventName, eventValues);
        }

        @Implementation
        protected void setCustomerUserId(String id) {
            customerUserId = id;
        }
    }

    @Before
    public void startGame() {
        ShadowAppsFlyerLib.events.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Everything the engine stand-in received, in order. */
    protected static List<String> engine() {
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) received.add(item.msg);
        return received;
    }

    /** What the Lua function (an id or a global name) received, in order. */
    protected static List<String> lua(Object function) {
        // For lua(5) the prefix is "5 <- ", so "5 <- {code=0}" yields "{code=0}", while "15 <- x"
        // does not match.
        String prefix = function + " <- ";
        List<String> values = new ArrayList<>();
        for (String received : engine()) {
            if (received.startsWith(prefix)) values.add(received.substring(prefix.length()));
        }
        return values;
    }

    protected static List<String> tracked() {
        // A copy, so later events do not change it.
        return new ArrayList<>(ShadowAppsFlyerLib.events.keySet());
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, about ten seconds, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked right after idling, so a condition that is already met costs no sleep.
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}

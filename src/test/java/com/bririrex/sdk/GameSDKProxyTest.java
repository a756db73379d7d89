/*
 * Drives GameSDKProxy's static entry points against a Robolectric activity and checks the Lua
 * answers, engine flags and tracked events each produces. The answers are looked up by global
 * function name or by handler id.
 */
package com.bririrex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class GameSDKProxyTest extends SdkTestCase {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void onCreateSetsEngineFlagsAndTracksOpenGame() {
        // No SDK call is made here, so the two flags, in this order, and the open_game event come
        // from creating the activity.
        assertEquals(Arrays.asList("support_back = true", "support_account_center = false"), engine());
        assertTrue(ShadowAppsFlyerLib.events.containsKey("open_game"));
    }

    @Test
    public void initSdkAnswersByWhetherEveryKeyIsGiven() {
        // All four keys given (appId, clientId, signKey and verifyUrl) gives code 0; the second
        // call omits only verifyUrl and gets code 1, read as the second recorded answer.
        GameSDKProxy.initSDK("{\"appId\":3,\"clientId\":\"c\",\"signKey\":\"k\",\"verifyUrl\":\"http://127.0.0.1:1/\"}", 0);
        assertEquals(Arrays.asList("{code=0,msg=\"初始化成功\"}"), lua("onInitResult"));
        // Clearing the events first shows that the failed init still tracks loading_start and
        // nothing else.
        ShadowAppsFlyerLib.events.clear();
        GameSDKProxy.initSDK("{\"appId\":3,\"clientId\":\"c\",\"signKey\":\"k\"}", 0);
        assertEquals("{code=1,msg=\"初始化失败\"}", lua("onInitResult").get(1));
        assertEquals(Arrays.asList("loading_start"), tracked());
    }

    @Test
    public void logoutAnswersSuccess() {
        GameSDKProxy.logout("", 0);
        assertEquals(Arrays.asList("{code=0,msg=\"游戏完全退出\"}"), lua("onLogoutResult"));
    }

    @Test
    public void exitDialogButtonsAnswerTheirHandler() {
        // Each back press shows a new dialog tied to its own handler id: the positive button
        // answers 11 with code 0, the negative answers 12 with code 1, read after the main looper
        // has run what the clicks queued.
        GameSDKProxy.onBackPressed("", 11);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameSDKProxy.onBackPressed("", 12);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{code=0,msg=\"확인\"}"), lua(11));
        assertEquals(Arrays.asList("{code=1,msg=\"취소\"}"), lua(12));
    }

    @Test
    public void checkedPermissionIsAnsweredWhenGrantedOrDenied() {
        // A permission already granted is answered at once with code 0 and no settings hint.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        GameSDKProxy.checkPermission(CAMERA, 21);
        assertEquals(Arrays.asList("{code=0,setting=false}"), lua(21));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        GameSDKProxy.checkPermission(CAMERA, 22);
        // A denied permission starts a request for it, and nothing is answered until the request
        // result comes back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(request.requestedPermissions));
        assertTrue(lua(22).isEmpty());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial through the result answers code 1 with setting=true.
        assertEquals(Arrays.asList("{code=1,setting=true}"), lua(22));
    }

    @Test
    public void directPermissionRequestIsAnsweredOnce() {
        GameSDKProxy.requestPermissionDirect(CAMERA, 23);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // The same result delivered twice still gives one answer, so the handler is dropped after
        // its first use.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(Arrays.asList("{code=0,setting=false}"), lua(23));
        GameSDKProxy.requestPermissionDirect(CAMERA, 24);
        // Empty arrays count as not granted, and here the reply carries setting=false where the
        // denial after checkPermission carried true.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Arrays.asList("{code=1,setting=false}"), lua(24));
    }

    @Test
    public void settingsResultAnswersItsHandlerOnce() {
        GameSDKProxy.gotoSetting(31);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen opens the app's detail page, addressed by a package: URI built from
        // the activity's package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The intent carries no FLAG_ACTIVITY_NEW_TASK and is started for a result from the
        // activity itself.
        assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The result arrives twice, once through the activity and once directly through the proxy,
        // yet the handler is answered only once.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        GameSDKProxy.onActivityResult(activity, settings.requestCode, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("{code=0,msg=\"请求成功\"}"), lua(31));
    }

    @Test
    public void playerInfoCarriesTheLineNumberOnceReadable() {
        // Without READ_PHONE_STATE, getPhoneNumber leaves tel at unknow; once granted, a fresh
        // getPhoneNumber stores the line number with its +82 prefix turned into a leading 0.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+821012345678");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        GameSDKProxy.getPhoneNumber();
        GameSDKProxy.getPlayerInfo(41);
        assertEquals(Arrays.asList("{code=0,msg=\"获取成功\",email=\"Facebook\",tel=\"unknow\"}"), lua(41));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GameSDKProxy.getPhoneNumber();
        GameSDKProxy.getPlayerInfo(42);
        assertEquals(Arrays.asList("{code=0,msg=\"获取成功\",email=\"Facebook\",tel=\"01012345678\"}"), lua(42));
    }

    @Test
    public void submitDataTracksTheStateTagsEvents() {
        String role = "\"serverId\":\"s1\",\"serverName\":\"S\",\"roleId\":\"r9\",\"roleName\":\"n\",\"vipLevel\":\"2\","
                + "\"roleLevel\":8,\"userId\":\"u\",\"unionName\":\"x\",\"createTime\":1";
        // stateTag 0 sets the tracking user id to roleId and tracks account registration and
        // character creation; open_game is still listed because the events were not cleared yet.
        GameSDKProxy.submitData("{" + role + ",\"money\":\"0\",\"stateTag\":0}");
        assertEquals("r9", ShadowAppsFlyerLib.customerUserId);
        assertEquals(Arrays.asList("open_game", "account_registration", "create_character"), tracked());
        ShadowAppsFlyerLib.events.clear();
        // stateTag 3 tracks a level event named from roleLevel, here level_8.
        GameSDKProxy.submitData("{" + role + ",\"money\":\"0\",\"stateTag\":3}");
        assertEquals(Arrays.asList("level_8"), tracked());
        ShadowAppsFlyerLib.events.clear();
        // Without a money key nothing is tracked, even with stateTag 0.
        GameSDKProxy.submitData("{" + role + ",\"stateTag\":0}");
        assertTrue(tracked().isEmpty());
    }

    @Test
    public void luaTableEscapesQuotesAndNewlines() {
        LuaTable table = new LuaTable();
        table.add("code", 0);
        // The value holds quotes, a backslash, CR and LF; backslashes are doubled first, then
        // quotes, CR and LF get backslash escapes, and the whole is wrapped in quotes.
        table.add("extInfo", "{\"uid\":\"a\\b\"}\r\n");
        table.add("setting", true);
        assertEquals("{code=0,extInfo=\"{\\\"uid\\\":\\\"a\\\\b\\\"}\\r\\n\",setting=true}", table.toString());
    }
}

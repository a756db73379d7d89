/*
 * Connects a Cocos2d-x game's script layer to Android services: Google and Facebook sign-in,
 * Google Play in-app billing through IabHelper, runtime permissions, and AppsFlyer event tracking.
 * All state is static and shared. onCreate must run first to set sAppActivity, and initSDK must
 * parse appId, clientId, signKey and verifyUrl before login or pay can use them. Results go back
 * as LuaTable strings, either to a handler id kept in a field or to a named global such as
 * onLoginResult. A successful login starts an inventory query. pay stores its product, and the
 * query then verifies an already owned copy or launches the purchase flow; each verified purchase
 * is consumed and reported. Sign-in and purchase results arrive through onActivityResult, and
 * permission dialog answers through onRequestPermissionsResult.
 */
package com.bririrex.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.bririrex.util.HttpUtils;
import com.bririrex.util.IabHelper;
import com.bririrex.util.IabResult;
import com.bririrex.util.Inventory;
import com.bririrex.util.PayUtil;
import com.bririrex.util.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSDKProxy {
    public final static String TAG = "GameSDKProxy";
    public final static String FACEBOOK = "facebook";
    public final static String GOOGLE = "google";
    // (arbitrary) request code for the purchase flow
    private static final int RC_INAPP_PAY = 10001;
    /**
     * Request code for the Google sign-in intent; onActivityResult matches on it to read the
     * signed-in account.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code used by gotoSetting for the app details screen; onActivityResult handles it
     * only by firing the settings callback.
     */
    private static final int REQUEST_PRE_SET = 2014;
    /**
     * Value of the verify server's "err" field that means success; verifyResult compares the
     * parsed value to this boxed Integer with equals.
     */
    private static final int CREATE_SUCCESS_RESPONSE_CODE = 0;
    /**
     * Set by onCreate and used as the context for every dialog, intent, permission check and
     * tracking call, so every entry point depends on onCreate having run.
     */
    private static Activity sAppActivity = null;
    /**
     * Created again on each Facebook login attempt; onActivityResult forwards results to it only
     * while loginType is the Facebook constant.
     */
    private static CallbackManager fbLoginCb = null;
    /**
     * Lua handler of the pending pay call, 0 when none. sgPaySuccess and sgPayFail report once and
     * reset it, so later outcomes, such as the purchases verified after a login, reach no Lua
     * callback.
     */
    private static int payCallBackHandler = 0;
    /**
     * Handler from gotoSetting; fired and reset to 0 by onActivityResult.
     */
    private static int settingCallBackHandler = 0;
    private static int exitCallBackHandler = 0;
    /**
     * Handler from checkPermission or requestPermissionDirect; permissionResult uses it once, then
     * resets it to 0.
     */
    private static int permissionCallBackHandler = 0;
    private static GoogleSignInClient mGoogleSignInClient = null;
    /**
     * From initSDK; passed to Google Sign-In as the server client id for the ID token request.
     */
    private static String clientId = "";
    /**
     * From initSDK; verifyPurchase posts every purchase to this address.
     */
    private static String verifyUrl = "";
    /**
     * From initSDK; passed to each new IabHelper built by queryPurchase.
     */
    private static String signKey = "";
    private static int appId = 1;
    /**
     * Id from the last successful login, sent to Lua and in every verify request.
     */
    private static String userId = "";
    /**
     * Set to the GOOGLE or FACEBOOK constant when a login starts; stays empty before any login.
     */
    private static String loginType = "";
    /**
     * Starts as "Facebook". A Facebook login first sets it to the access token, then to the Graph
     * email if the response has one. A Google login sets the account email. getPlayerInfo returns
     * whatever it holds.
     */
    private static String email = "Facebook";
    /**
     * Product id of the pending pay, and its full parameters below. pay sets both, and the
     * purchase listener clears both before checking the result.
     */
    private static String curPayId = "";
    private static JSONObject curPayParams = null;
    /**
     * Current billing helper. null means disposed, and each billing listener returns early on null
     * so that work stops after disposal.
     */
    private static IabHelper mHelper = null;
    private static int unzipCallBackHandler = 0;

    /**
     * Both stay "unknow" until getPhoneNumber fills them.
     */
    private static String loginIp = "unknow";
    private static String userTel = "unknow";

    /**
     * Values of the "code" field in the result tables sent to Lua.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_CANCEL = 2;
    public static final int CODE_WAIT = 4;


    // Listener that's called when we finish querying the items and subscriptions we own
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when the query started by queryPurchase ends. While a pay is pending, an owned copy
        // of curPayId, one bought earlier but not consumed, is verified first instead of bought
        // again; otherwise buyProduct launches the flow. With no pay pending, as after login, each
        // owned purchase is verified, and each that passes is consumed.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // Only a dialog is shown here; no Lua callback fires and curPayId stays set.
                showTips("상품 정보 조회에 실패하였습니다. 로그아웃 후 다시 시도해 주세요.");
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            if (isPaying()) {
                if(inventory.hasPurchase(curPayId)) {
                    verifyPurchase(inventory.getPurchase(curPayId));
                }else {
                    buyProduct();
                }
            } else {  /* purchase is already bought */
                List<Purchase> purchases = inventory.getAllPurchases();
                for (int i=0; i<purchases.size(); i++){
                    Purchase purchase = purchases.get(i);
                    System.out.println(purchase);
                    verifyPurchase(purchase);
                }
            }
        }
    };

    // Callback for when a purchase is finished
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Clearing the pay state first makes isPaying false from here on, so the consume listener
        // later disposes the helper instead of starting another buy. A failed result, including a
        // user cancel, goes to sgPayFail, which also disposes the helper.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            curPayId = "";
            curPayParams = null;

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                sgPayFail();
                return;
            }

            Log.d(TAG, "Purchase successful.");

            verifyPurchase(purchase);
        }
    };

    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Runs after a verified purchase is consumed. doPayReport reads the amount from the
        // purchase's developer payload. For example, pay finds its product already owned, verifies
        // and consumes it; isPaying is still true, so buyProduct now launches the purchase the
        // player asked for. With no pay pending the helper is disposed.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                doPayReport(purchase.getOrderId(), purchase.getSku(), purchase.getDeveloperPayload());

                if (isPaying()) {
                    buyProduct();
                }else{
                    disposePay();
                }
                Log.d(TAG, "Consumption successful. Provisioning.");

            } else {
                disposePay();
                Log.d(TAG, "Consumption fail.");
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Sets two Cocos2dx boolean keys for the script side and tracks "open_game" with no values.
     */
    public static void onCreate(Activity app) {
        sAppActivity = app;
        Cocos2dxHelper.setBoolForKey("support_back", true);
        Cocos2dxHelper.setBoolForKey("support_account_center", false);
        /** 进入游戏时调用 **/
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "open_game", eventValue);
    }

    public static void onStart(Activity app) {
    }

    public static void onStop(Activity app) {
    }

    public static void onPause(Activity app) {
    }

    public static void onRestart(Activity app) {
    }

    public static void onResume(Activity app) {
    }

    /**
     * Releases the billing helper so no listener acts after the activity is gone.
     */
    public static void onDestroy(Activity app) {
        disposePay();
    }

    /**
     * The dialog is built on the UI thread. Cancel sends CODE_FAIL and confirm sends CODE_SUCCESS
     * to functionId; the dialog itself does not close the app.
     */
    public static void onBackPressed(final String params, final int functionId) {
        exitCallBackHandler = functionId;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(sAppActivity);
                builder.setTitle("안내").setMessage("게임을 종료하시겠습니까?");
                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuaTable table = new LuaTable();
                        table.add("code", CODE_FAIL);
                        table.add("msg", "취소");
                        LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
                    }
                });
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuaTable table = new LuaTable();
                        table.add("code", CODE_SUCCESS);
                        table.add("msg", "확인");
                        LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Encodes the string's default-charset bytes. NO_WRAP keeps the result on one line; the result
     * is the purchase's developer payload, which doPayReport decodes again.
     */
    public static String getBase64(String plain) {
        return new String(Base64.encode(plain.getBytes(), Base64.NO_WRAP));
    }

    public static void callFacebookShare(String params) {
    }

    public static void showAccountCenter(final String params, final int functionId) {
    }

    /**
     * Any missing or mistyped key goes to sgInitFail, and the result goes to the global
     * onInitResult, not to functionId. "loading_start" is tracked on both paths.
     */
    public static void initSDK(final String params, final int functionId) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(params);
                    appId = jobj.getInt("appId");
                    clientId = jobj.getString("clientId");
                    signKey = jobj.getString("signKey");
                    verifyUrl = jobj.getString("verifyUrl");

                    sgInitSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgInitFail();
                }
                /** 初始化开始时调用 **/
                Map<String, Object> eventValue = new HashMap<String, Object>();
                AppsFlyerLib.getInstance().trackEvent(sAppActivity, "loading_start", eventValue);
            }
        });
    }

    /**
     * "loading_complete" is tracked before the UI work is queued and "invite_loginsdk" right
     * after, so both fire even when params doesn't parse. An unknown loginType sends no result at
     * all.
     */
    public static void login(final String params, final int functionId) {
        /** 初始化完成时统计一次进入游戏时长（sdk中） **/
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "loading_complete", eventValue);
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(params);
                    String loginType = jobj.getString("loginType");
                    switch (loginType) {
                        case GOOGLE:
                            doGoogleLogin();
                            break;
                        case FACEBOOK:
                            doFaceBookLogin();
                            break;
                        default:
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgLoginFail();
                }
            }
        });
        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "invite_loginsdk", eventValue);
    }

    /**
     * requestIdToken(clientId) makes the account carry an ID token for the server. The result
     * arrives in onActivityResult under RC_SIGN_IN.
     */
    private static void doGoogleLogin() {
        loginType = GOOGLE;
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(sAppActivity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        sAppActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Each call makes a new CallbackManager and registers a new callback on it;
     * logInWithReadPermissions at the end starts the login, and its result returns through
     * onActivityResult.
     */
    private static void doFaceBookLogin() {
        loginType = FACEBOOK;
        fbLoginCb = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(fbLoginCb, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Lua hears of success before the email is known, so email holds the token until
                // the asynchronous Graph request returns. If the response has no email key, the
                // token stays.
                userId = "" + loginResult.getAccessToken().getUserId();
                String token = "" + loginResult.getAccessToken().getToken();
                sgLoginSuccess(token, "");
                email = token;
                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me?fields=name,email", null, HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                JSONObject jsonObject = response.getJSONObject();
                                if (jsonObject == null) return;
                                try {
                                    email = jsonObject.getString("email");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // Request Graph API
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                sgLoginFail();
            }

            @Override
            public void onError(FacebookException error) {
                // An authorization error with an existing token logs out and retries. Without a
                // token, the login fails.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        doFaceBookLogin();
                    } else {
                        sgLoginFail();
                    }
                } else {
                    sgLoginFail();
                }
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(sAppActivity, Arrays.asList("public_profile", "email"));
    }

    /**
     * Only notifies the global onLogoutResult; no Google or Facebook session is ended here.
     */
    public static void logout(final String params, final int functionId) {
        sgLogout();
    }

    /**
     * The parameter hides the field of the same name, so the class name is needed to store it.
     * Parsing runs on the UI thread; a missing productId reports pay failure.
     */
    public static void pay(final String params, final int payCallBackHandler) {
        GameSDKProxy.payCallBackHandler = payCallBackHandler;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    curPayParams = new JSONObject(params);
                    curPayId = curPayParams.getString("productId");
                    queryPurchase();
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgPayFail();
                }
            }
        });
    }

    /**
     * Each key read below without a has check must be present; a missing one aborts all tracking
     * for the call, and only a stack trace is printed. A missing stateTag stays -1 and tracks
     * nothing.
     */
    public static void submitData(final String params) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(params);
                    String serverId = jobj.getString("serverId");
                    String serverName = jobj.getString("serverName");
                    String roleId = jobj.getString("roleId");
                    String roleName = jobj.getString("roleName");
                    String vipLevel = jobj.getString("vipLevel");
                    int roleLevel = jobj.getInt("roleLevel");
                    String userId = jobj.getString("userId");
                    String unionName = jobj.getString("unionName");
                    int createTime = jobj.getInt("createTime");
                    String money = jobj.getString("money");
                    int stateTag = -1;
                    if (jobj.has("stateTag")) {
                        stateTag = jobj.getInt("stateTag");
                    }

                    if (stateTag == 0 || stateTag == 1) { //角色创建 && 角色进入游戏
                        AppsFlyerLib.getInstance().setCustomerUserId(roleId);
                    }
                    String event = null;
                	/*
                	 * 0 create role
                	 * 1 enter game
                	 * 3 upgrade level
                	 * 4 pay
                	 * 13 enter shop interface
                	 * 14 upgrade vip
                	 * */
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    // States 0 and 1 each track two events: the one here and the one chosen below.
                    if (stateTag == 0) { //create character
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "account_registration", eventValue);
                        event = "create_character";
                    } else if (stateTag == 1) { //enter game
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "login_complete", eventValue);
                        event = "enterinstance";
                    } else if (stateTag == 3) { //upgrade level // eg. level_8
                        event = "level_" + roleLevel;
                    } else if (stateTag == 4) { //pay success
                        event = "af_purchase";
                    } else if (stateTag == 13) { //enter shop interface
                        event = "visit_shop";
                    } else if (stateTag == 14) { //upgrade vip eg. vip_8
                        event = "vip_" + vipLevel;
                    }
                    if (event != null) {
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, event, eventValue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * READ_PHONE_STATE counts as granted on devices without telephony, as does every permission
     * below API 23, where grants come at install. If a rationale should be shown, the call reports
     * failure without asking. Otherwise the system dialog opens and its answer comes through
     * onRequestPermissionsResult.
     */
    public static void checkPermission(final String param, final int functionId) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                permissionCallBackHandler = functionId;
                Log.d(TAG, "checkPermission" + param);
                boolean havePermissionSystem = true;
                if (param.equals(Manifest.permission.READ_PHONE_STATE)) {
                    havePermissionSystem = sAppActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && havePermissionSystem) {// 6.0才用动态权限
                    int selfPermission = ContextCompat.checkSelfPermission(sAppActivity, param);
                    if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                        if (sAppActivity.shouldShowRequestPermissionRationale(param)) {
                            permissionResult(param, false, false);
                        } else {
                            // 申请权限
                            ActivityCompat.requestPermissions(sAppActivity, new String[]{param}, 1);
                        }
                    } else {
                        permissionResult(param, true, false);
                    }
                } else {
                    permissionResult(param, true, false);
                }
            }
        });
    }

    /**
     * Asks the system every time, with none of checkPermission's checks.
     */
    public static void requestPermissionDirect(final String param, final int functionId) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                permissionCallBackHandler = functionId;
                Log.d(TAG, "requestPermissionDirect" + param);
                // 申请权限
                ActivityCompat.requestPermissions(sAppActivity, new String[]{param}, 1);
            }
        });
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // Only the first permission is examined. Both request paths ask for exactly one
        // permission. An interrupted request gives empty arrays, and is a denial.
        if (permissions.length == 0) {
            permissionResult("", false, false);
            return;
        }
        String param = permissions[0];
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionResult(param, true, false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0才用动态权限
                // A denial with no rationale to show sets "setting" to true, telling the script
                // that only the settings screen (gotoSetting) can grant it now.
                permissionResult(param, false, !sAppActivity.shouldShowRequestPermissionRationale(param));
            } else {
                permissionResult(param, false, false);
            }
        }
    }

    /**
     * Reports once per stored handler and clears it, so a result with no pending handler is
     * dropped. The "setting" flag goes to Lua along with the code.
     */
    public static void permissionResult(String param, boolean isGrant, boolean isGoSetting) {
        if (permissionCallBackHandler != 0) {
            LuaTable table = new LuaTable();
            if (isGrant) {
                table.add("code", CODE_SUCCESS);
            } else {
                table.add("code", CODE_FAIL);
            }
            table.add("setting", isGoSetting);
            Log.d(TAG, "permissionResult" + isGrant);
            LuaHelper.callLuaFunctionWithString(table.toString(), permissionCallBackHandler);
            permissionCallBackHandler = 0;
        }
    }

    /**
     * Opens this app's details screen in system settings. On return, onActivityResult fires the
     * handler with CODE_SUCCESS whatever the user changed.
     */
    public static void gotoSetting(final int functionId) {
        settingCallBackHandler = functionId;
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", sAppActivity.getPackageName(), null);
        localIntent.setData(uri);
        sAppActivity.startActivityForResult(localIntent, REQUEST_PRE_SET);
    }

    /**
     * Modal notice with a single button that only dismisses it.
     */
    private static void showTips(String txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(sAppActivity);
        builder.setTitle("알림");
        builder.setMessage(txt);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * True only while both fields set by pay are still present; the purchase listener clears them
     * together.
     */
    private static Boolean isPaying() {
        if (curPayId != "" && curPayParams != null) {
            return true;
        }
        return false;
    }

    /**
     * Each call disposes the previous helper and builds a new one. Login and pay both call this.
     */
    private static void queryPurchase() {
        disposePay();
        mHelper = new IabHelper(sAppActivity, signKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The null check also covers a disposal that happened while setup ran. The failure
                // tip is shown only when a pay is pending.
                if (!result.isSuccess() || mHelper == null) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                    if (isPaying()) {
                        showTips("Google Play 초기화 실패하였습니다. 디바이스 계정을 확인해 주세요. ");
                    }
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * All five keys are required; a missing one fails the pay before the flow starts. extInfo goes
     * out Base64-encoded as the developer payload, and doPayReport decodes it and expects JSON
     * with "amount" and "isFirst".
     */
    private static void buyProduct() {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String productName = curPayParams.getString("productName");
                    String productId = curPayParams.getString("productId");
                    String roleId = curPayParams.getString("roleId");
                    double value = curPayParams.getDouble("amount");
                    String payInfo = curPayParams.getString("extInfo");
                    String encodeInfo = getBase64(payInfo);
                    String cpOrderId = roleId + "-" + productId + "-" + System.currentTimeMillis();
                    try {
                        mHelper.launchPurchaseFlow(sAppActivity, productId, RC_INAPP_PAY, mPurchaseFinishedListener, encodeInfo);
                    } catch (IabHelper.IabAsyncInProgressException iabException) {
                        sgPayFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgPayFail();
                }
            }
        });
    }

    /**
     * PayUtil builds the request from the login identity, the purchase and appId. A thrown error,
     * a transport error or an unreadable response each end in sgPayFail.
     */
    private static void verifyPurchase(Purchase purchase) {
        String verifyRequest = PayUtil.getVerifyInfo(userId, purchase, appId, loginType);
        try {
            HttpUtils.post(verifyUrl, verifyRequest, new HttpUtils.HttpCallbackListener() {
                @Override
                public void onFinish(String response) {
                    try {
                        JSONObject pobj = new JSONObject(response);
                        Object err = pobj.get("err");
                        System.out.println(err);
                        // The server response must be JSON with an "err" key. Otherwise the
                        // pay fails.
                        verifyResult(err, purchase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sgPayFail();
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    sgPayFail();
                }
            });
        } catch (Exception e) {
            sgPayFail();
        }
    }

    /**
     * Success starts consumption and reports pay success at once, before the consume finishes.
     */
    private static void verifyResult(Object err, Purchase purchase) {
        if (err.equals(CREATE_SUCCESS_RESPONSE_CODE)) {
            consume(purchase);
            sgPaySuccess();
        } else {
            sgPayFail();
        }
    }

    private static void consume(Purchase purchase) {
        // A purchase that can't be consumed now stays owned, and the next query verifies it again.
        if (mHelper == null) return;
        try {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(TAG, "Error consuming gas. Another async operation in progress.");
        }
    }

    /**
     * disposeWhenFinished lets a running async step end. Setting the field to null makes every
     * listener quit early and makes isPaying-driven steps stop.
     */
    private static void disposePay() {
        if (mHelper != null) mHelper.disposeWhenFinished();
        mHelper = null;
    }

    /**
     * Facebook results are forwarded only while the last login was Facebook. Results from sign-in,
     * purchase and settings fire the pending settings callback after the switch; any other request
     * code returns before reaching it.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (loginType == FACEBOOK) {
            if (fbLoginCb != null) {
                fbLoginCb.onActivityResult(requestCode, resultCode, data);
            }
        }
        switch (requestCode) {
            case REQUEST_PRE_SET:
                break;
            case RC_SIGN_IN:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // The Google account id becomes userId, and the ID token and display name go
                    // to Lua.
                    userId = "" + account.getId();
                    email = account.getEmail();
                    sgLoginSuccess("" + account.getIdToken(), "" + account.getDisplayName());
                } catch (ApiException e) {
                    sgLoginFail();
                }
                // falls through
            case RC_INAPP_PAY:
                // After a Google sign-in this is the helper that sgLoginSuccess's queryPurchase
                // just created.
                if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
                break;
            default:
                return;
        }
        if (settingCallBackHandler != 0) {
            LuaTable table = new LuaTable();
            table.add("code", CODE_SUCCESS);
            table.add("msg", "请求成功");
            LuaHelper.callLuaFunctionWithString(table.toString(), settingCallBackHandler);
            settingCallBackHandler = 0;
        }
    }

    /**
     * If the payload is not JSON with both keys, amount stays 1 and isFirstCharge 0. For example,
     * amount 499 is reported as "4.99", and the default 1 gives "0.01". A first charge is tracked
     * as "first_charge" instead of under the sku.
     */
    public static void doPayReport(String orderId, String sku, String developerPayload) {
        int amount = 1;
        int isFirstCharge = 0;
        try {
            String payload = new String(Base64.decode(developerPayload.getBytes(), Base64.NO_WRAP));
            JSONObject pobj = new JSONObject(payload);
            amount = pobj.getInt("amount");
            isFirstCharge = pobj.getInt("isFirst");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // amount is in cents
        String amt = String.format("%.2f", amount / 100.0f);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.REVENUE, amt); //revenue we want to track
        eventValue.put(AFInAppEventParameterName.CURRENCY, "USD"); //currency

        String event = isFirstCharge == 1 ? "first_charge" : sku;
        AppsFlyerLib.getInstance().trackEvent(sAppActivity, event, eventValue);
    }

    /**
     * The IP is always refreshed; the phone number only with READ_PHONE_STATE granted. A leading
     * +82 becomes 0, so "+8212345678" becomes "012345678".
     */
    public static void getPhoneNumber() {
        loginIp = CommonUtil.getIPAddress(sAppActivity);
        TelephonyManager telMgr = (TelephonyManager) sAppActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(sAppActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        userTel = telMgr.getLine1Number();
        if (userTel == null) {
            userTel = "unknow";
        } else if (userTel != "" && userTel.startsWith("+82")) {
            userTel = userTel.replace("+82", "0");
        }
        Log.i(TAG, "xxxxx==userTel : " + userTel);
        Log.i(TAG, "xxxxx==loginIp : " + loginIp);
    }

    /**
     * Returns the current values, including the defaults before login or getPhoneNumber.
     */
    public static void getPlayerInfo(int functionId) {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "获取成功");
        table.add("email", email);
        table.add("tel", userTel);
        LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
    }

    /**
     * Sent to the global onInitResult, not to a stored handler.
     */
    public static void sgInitSuccess() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "初始化成功");
        Log.d(TAG, "initSDK : " + CODE_SUCCESS);
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onInitResult");
    }

    public static void sgInitFail() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_FAIL);
        table.add("msg", "初始化失败");
        Log.i(TAG, "initSDK : " + CODE_FAIL);
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onInitResult");
    }

    /**
     * userId fills both "userId" and "account", and extInfo is a JSON string nested in the table.
     * The closing queryPurchase finds purchases owned but not consumed and verifies them.
     */
    public static void sgLoginSuccess(String token, String name) {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "登录成功");
        table.add("userId", userId);
        table.add("account", userId);
        table.add("token", token);
        table.add("name", name);
        table.add("loginType", loginType);
        try {
            JSONObject extInfo = new JSONObject();
            extInfo.put("uid", userId);
            extInfo.put("token", token);
            extInfo.put("provider", "youlu_en");
            table.add("extInfo", extInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLoginResult");
        queryPurchase();
    }

    /**
     * Sent to the global onLoginResult.
     */
    public static void sgLoginFail() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_FAIL);
        table.add("msg", "登录失败");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLoginResult");
    }

    /**
     * Does nothing when no pay handler is pending.
     */
    public static void sgPaySuccess() {
        if (payCallBackHandler != 0) {
            LuaTable table = new LuaTable();
            table.add("code", CODE_SUCCESS);
            table.add("msg", "支付成功");
            LuaHelper.callLuaFunctionWithString(table.toString(), payCallBackHandler);
            payCallBackHandler = 0;
        }
    }

    /**
     * Disposes the billing helper even when no handler is pending.
     */
    public static void sgPayFail() {
        if (payCallBackHandler != 0) {
            LuaTable table = new LuaTable();
            table.add("code", CODE_FAIL);
            table.add("msg", "支付失败");
            LuaHelper.callLuaFunctionWithString(table.toString(), payCallBackHandler);
            payCallBackHandler = 0;
        }
        disposePay();
    }

    /**
     * Sent to the global onLogoutResult with CODE_SUCCESS every time.
     */
    public static void sgLogout() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "游戏完全退出");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLogoutResult");
    }

    private static void realName() {
    }
}

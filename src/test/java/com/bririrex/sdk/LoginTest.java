/*
 * Checks GameSDKProxy.login for Google and Facebook by reading the sign-in screen it starts,
 * delivering a result to that screen, and comparing the answers sent to onLoginResult.
 */
package com.bririrex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class LoginTest extends SdkTestCase {
    /**
     * Starts a login of the given type and returns the intent of the screen started for a result,
     * or null if none was started.
     */
    private Intent loginScreen(String loginType) {
        GameSDKProxy.login("{\"loginType\":\"" + loginType + "\"}", 0);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        return screen == null ? null : screen.intent;
    }

    /**
     * The newest answer, since answers from earlier steps of the same test stay recorded.
     */
    private static String lastLoginResult() {
        List<String> results = lua("onLoginResult");
        return results.get(results.size() - 1);
    }

    @Test
    public void googleLoginAnswersTheAccountOrFailure() {
        // The clientId given to initSDK reappears in the Google sign-in intent as serverClientId.
        GameSDKProxy.initSDK("{\"appId\":1,\"clientId\":\"client-7\",\"signKey\":\"k\",\"verifyUrl\":\"http://127.0.0.1:1/\"}", 0);
        Intent screen = loginScreen("google");
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.getAction());
        assertEquals("client-7", screen.getStringExtra("serverClientId"));
        // The account id fills userId, account and the uid inside extInfo; the id token becomes
        // token.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("id", "g-1")
                .putExtra("email", "kim@example.com").putExtra("idToken", "id-token").putExtra("displayName", "Kim"));
        String answer = lastLoginResult();
        assertTrue(answer, answer.startsWith("{code=0,msg=\"登录成功\",userId=\"g-1\",account=\"g-1\",token=\"id-token\","
                + "name=\"Kim\",loginType=\"google\",extInfo=\"{\\\"uid\\\":\\\"g-1\\\""));
        // After a login, getPlayerInfo reports the email from the login result.
        GameSDKProxy.getPlayerInfo(5);
        assertTrue(lua(5).get(0).contains("email=\"kim@example.com\""));

        // A cancelled screen is answered with the failure table, code 1.
        shadowOf(activity).receiveResult(loginScreen("google"), Activity.RESULT_CANCELED, null);
        assertEquals("{code=1,msg=\"登录失败\"}", lastLoginResult());
    }

    @Test
    public void facebookLoginAnswersTheTokenAndReadsTheEmail() {
        Intent screen = loginScreen("facebook");
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("userId", "fb-1")
                .putExtra("token", "fb-token").putExtra("name", "Lee").putExtra("email", "lee@example.com"));
        // The Facebook answer is checked only after the main looper is idled, so work posted there
        // after the result has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastLoginResult().startsWith("{code=0,msg=\"登录成功\",userId=\"fb-1\",account=\"fb-1\",token=\"fb-token\","));
        GameSDKProxy.getPlayerInfo(6);
        assertTrue(lua(6).get(0).contains("email=\"lee@example.com\""));

        shadowOf(activity).receiveResult(loginScreen("facebook"), Activity.RESULT_CANCELED, null);
        assertEquals("{code=1,msg=\"登录失败\"}", lastLoginResult());
    }

    @Test
    public void facebookAuthorizationErrorRetriesOnlyWithAToken() {
        shadowOf(activity).receiveResult(loginScreen("facebook"), Activity.RESULT_OK,
                new Intent().putExtra("userId", "fb-1").putExtra("token", "old"));
        int answers = lua("onLoginResult").size();
        // An authorization error clears the current access token and opens the login screen again
        // without answering Lua.
        Intent expired = new Intent().putExtra("error", "token expired").putExtra("authorization", true);
        shadowOf(activity).receiveResult(loginScreen("facebook"), Activity.RESULT_OK, expired);
        assertNull(AccessToken.getCurrentAccessToken());
        Intent retry = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, retry.getAction());
        assertEquals(answers, lua("onLoginResult").size());
        // The same error on the retry, now with no token left, gives the failure answer, so no
        // further retry is made.
        shadowOf(activity).receiveResult(retry, Activity.RESULT_OK, expired);
        assertEquals("{code=1,msg=\"登录失败\"}", lastLoginResult());

        // An error not marked as an authorization error is answered with failure directly.
        shadowOf(activity).receiveResult(loginScreen("facebook"), Activity.RESULT_OK, new Intent().putExtra("error", "network"));
        assertEquals("{code=1,msg=\"登录失败\"}", lastLoginResult());
    }

    @Test
    public void loginWithParamsThatAreNotJsonFails() {
        // Params that are not JSON are answered with the failure table.
        GameSDKProxy.login("google", 0);
        assertEquals("{code=1,msg=\"登录失败\"}", lastLoginResult());
    }
}

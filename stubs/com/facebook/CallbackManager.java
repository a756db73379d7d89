// Stand-in for the Facebook SDK's CallbackManager. The login screen answers with the "userId",
// "token", "name" and "email" extras; an "error" extra is a failure (an authorization failure when
// "authorization" is true); a cancelled result, or one without a user id, is a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) return false;
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            loginCallback.onError(data.getBooleanExtra("authorization", false)
                    ? new FacebookAuthorizationException(error) : new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("userId") == null) {
            loginCallback.onCancel();
        } else {
            AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"),
                    data.getStringExtra("name"), data.getStringExtra("email"));
            AccessToken.setCurrentAccessToken(token);
            loginCallback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}

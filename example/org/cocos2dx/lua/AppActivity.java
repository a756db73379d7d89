/*
 * Forwards each lifecycle callback, activity result and permission result of the game's activity
 * to the static GameSDKProxy entry points, each time after the Activity superclass has done its
 * own handling.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bririrex.sdk.GameSDKProxy;

/** The game's activity, as far as the SDK sees it: it forwards its lifecycle and results to GameSDKProxy. */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, as Android requires for onCreate, so the proxy receives
        // an activity that is already created.
        super.onCreate(savedInstanceState);
        GameSDKProxy.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameSDKProxy.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameSDKProxy.onStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameSDKProxy.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameSDKProxy.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameSDKProxy.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameSDKProxy.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameSDKProxy.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike the other forwards, this one passes no activity to the proxy; only the request
        // code and the two parallel arrays go on.
        GameSDKProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

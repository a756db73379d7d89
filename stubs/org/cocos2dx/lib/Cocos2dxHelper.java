// Stand-in for the Cocos2d-x engine's helper: logs each value the game would store, under the
// bridge stand-in's tag, as "<key> = <value>".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    public static void setBoolForKey(String key, boolean value) {
        // Nothing is saved here, unlike the engine, which writes SharedPreferences.
        Log.i(Cocos2dxLuaJavaBridge.TAG, key + " = " + value);
    }
}

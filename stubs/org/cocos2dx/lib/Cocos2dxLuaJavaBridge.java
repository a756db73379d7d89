// Stand-in for the Cocos2d-x engine's Lua bridge: instead of calling the game's Lua, it logs what
// the Lua side would receive, under TAG, as "<function id or name> <- <value>".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxStandIn";

    /**
     * Returns void, unlike the engine's native call, which returns an int.
     */
    public static void callLuaFunctionWithString(int functionId, String value) {
        Log.i(TAG, functionId + " <- " + value);
    }

    public static void callLuaGlobalFunctionWithString(String functionName, String value) {
        Log.i(TAG, functionName + " <- " + value);
    }
}

package com.bririrex.sdk;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/** Hands the answers to the game's Lua through the engine's bridge. */
public class LuaHelper {
    /**
     * The arguments are in the opposite order from the bridge's: the value comes first here, and
     * the id or name comes first there.
     */
    public static void callLuaFunctionWithString(String value, int functionId) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, value);
    }

    public static void callLuaGlobalFunctionWithString(String value, String functionName) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, value);
    }
}

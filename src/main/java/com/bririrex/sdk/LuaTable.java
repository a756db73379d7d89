package com.bririrex.sdk;

/**
 * The text of a Lua table constructor, e.g. {code=0,msg="ok",setting=false}, built from the fields
 * in the order they are added.
 */
public class LuaTable {
    private final StringBuilder fields = new StringBuilder();

    public void add(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void add(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    /**
     * Null becomes an unquoted Lua nil. Backslashes are escaped first, or the backslashes added
     * for quotes and newlines would be doubled. For example, a"b becomes "a\"b".
     */
    public void add(String key, String value) {
        put(key, value == null ? "nil" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\"");
    }

    /**
     * Keys go in unquoted and unchecked, so each must be a valid Lua name; a repeated key is
     * written twice.
     */
    private void put(String key, String luaValue) {
        if (fields.length() > 0) fields.append(',');
        fields.append(key).append('=').append(luaValue);
    }

    @Override
    public String toString() {
        return "{" + fields + "}";
    }
}

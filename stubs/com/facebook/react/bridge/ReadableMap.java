/* Stand-in for React Native's ReadableMap: a JS object handed to native code. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    /** Nested maps and arrays become HashMaps and ArrayLists, numbers are Doubles. */
    HashMap<String, Object> toHashMap();
}

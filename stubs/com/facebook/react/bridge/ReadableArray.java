/* Stand-in for React Native's ReadableArray: a JS array handed to native code. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    /** Nested maps and arrays become HashMaps and ArrayLists, numbers are Doubles. */
    ArrayList<Object> toArrayList();
}

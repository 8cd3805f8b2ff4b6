/*
 * Supplies a JavaScriptExecutor whose native half is built from the given ReadableNativeMap by
 * initHybrid and passed to the superclass constructor.
 */
package com.facebook.react.mrnjscexecutor;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.ReadableNativeMap;
import com.meituan.android.soloader.SoLoader;

public class MRNJSCExecutor extends JavaScriptExecutor {
    static {
        // Runs once at class initialization, before any constructor or initHybrid call.
        SoLoader.a("mrnjscexecutor");
    }

    public MRNJSCExecutor(ReadableNativeMap map) {
        super(initHybrid(map));
    }

    public static native HybridData initHybrid(ReadableNativeMap map);

    @Override
    public String getName() {
        return "MRNJSCExecutor";
    }
}

/* Stand-in for React Native's NativeModule: a module the host registers under its name. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called by the host once, after the module is registered. */
    void initialize();
}

/* Stand-in for React Native's Callback: a JS function passed to a module method. */
package com.facebook.react.bridge;

public interface Callback {
}

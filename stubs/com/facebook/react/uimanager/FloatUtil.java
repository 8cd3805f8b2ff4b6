/* Stand-in for React Native's FloatUtil: float comparison within a small epsilon. */
package com.facebook.react.uimanager;

public class FloatUtil {

    private static final float EPSILON = .00001f;

    public static boolean floatsEqual(float f1, float f2) {
        if (Float.isNaN(f1) || Float.isNaN(f2)) {
            return Float.isNaN(f1) && Float.isNaN(f2);
        }
        return Math.abs(f2 - f1) < EPSILON;
    }
}

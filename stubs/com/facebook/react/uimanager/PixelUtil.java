/* Stand-in for React Native's PixelUtil: dp to px with the display's density. */
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.TypedValue;

public class PixelUtil {
    public static float toPixelFromDIP(double value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) value,
                Resources.getSystem().getDisplayMetrics());
    }
}

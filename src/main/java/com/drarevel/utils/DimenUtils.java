package com.drarevel.utils;

import android.content.res.Resources;

public final class DimenUtils {

    private DimenUtils() {
    }

    /**
     * Density-independent pixels to pixels on this screen, rounded.
     */
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

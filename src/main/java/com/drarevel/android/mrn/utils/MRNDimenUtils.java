package com.drarevel.android.mrn.utils;

import android.content.res.Resources;

public class MRNDimenUtils {

    /**
     * dp to px on the device's display density, rounded to the nearest pixel.
     */
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

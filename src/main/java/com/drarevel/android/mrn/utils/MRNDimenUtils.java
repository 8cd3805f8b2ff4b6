package com.drarevel.android.mrn.utils;

import com.drarevel.utils.DimenUtils;

public class MRNDimenUtils {

    /**
     * dp to px on the device's display density, as DimenUtils does it.
     */
    public static int dp2px(float dp) {
        return DimenUtils.dp2px(dp);
    }
}

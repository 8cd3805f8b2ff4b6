/*
 * Chooses the traffic source by platform level: NetworkStatsManager summaries from Android O on,
 * and the /proc qtaguid table below it.
 */
package com.meituan.metrics.traffic;

import android.content.Context;
import android.os.Build;

public class SystemTrafficProviderFactory {

    public static SystemTrafficProvider create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new SystemTrafficProviderV26Plus(context);
        }
        return new SystemTrafficProviderV25();
    }
}

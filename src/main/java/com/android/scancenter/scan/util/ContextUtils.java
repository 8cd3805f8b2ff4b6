/*
 * Small Android checks for the scanner: whether this process holds a permission, whether the GPS
 * provider is on, and whether the caller runs on the main thread.
 */
package com.android.scancenter.scan.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

public class ContextUtils {

    public static boolean hasSelfPermission(String permission, Context context) {
        // Checks against this process's own pid and uid.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the GPS location provider is on.
     */
    public static boolean isGPSEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isMainThread() {
        // A thread with no looper has a null myLooper and so gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

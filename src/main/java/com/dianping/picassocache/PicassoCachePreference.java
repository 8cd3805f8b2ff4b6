/*
 * Decides whether bundled JS and group data must be copied again by keeping, in the private
 * "PICASSO_CACHE_SP" preferences, the app version code at which each was last copied. The should
 * methods compare the installed version code with the stored value, and the update methods record
 * the installed one. Checking, copying and then updating makes copying happen once per version:
 * with version 120 and nothing stored the check is true, and after the update it stays false until
 * the version code reaches 121.
 */
package com.dianping.picassocache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class PicassoCachePreference {

    private static final String PICASSO_CACHE_SP = "PICASSO_CACHE_SP";

    private static final String LAST_SYNC_JS_VERSION = "LAST_SYNC_JS_VERSION";

    private static final String LAST_SYNC_GROUP_VERSION = "LAST_SYNC_GROUP_VERSION";

    /**
     * @param context context
     * @return true if the app version is newer than the last copied JS version.
     */
    public static boolean shouldCopyJS(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PICASSO_CACHE_SP, Context.MODE_PRIVATE);
        // A missing key reads as 0, so any positive version code triggers the first copy.
        int lastCopiedJSVersion = sharedPreferences.getInt(LAST_SYNC_JS_VERSION, 0);
        return getVersionCode(context) > lastCopiedJSVersion;
    }

    public static void updateLastCopiedJSVersion(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PICASSO_CACHE_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LAST_SYNC_JS_VERSION, getVersionCode(context));
        // apply updates the in-memory value at once and writes to disk asynchronously.
        editor.apply();
    }

    public static boolean shouldCopyGroup(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PICASSO_CACHE_SP, Context.MODE_PRIVATE);
        int lastCopiedGroupVersion = sharedPreferences.getInt(LAST_SYNC_GROUP_VERSION, 0);
        return getVersionCode(context) > lastCopiedGroupVersion;
    }

    public static void updateLastCopiedGroupVersion(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PICASSO_CACHE_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LAST_SYNC_GROUP_VERSION, getVersionCode(context));
        editor.apply();
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // A failed lookup yields 0, which is never greater than the default of 0, so with nothing
        // stored both checks then report false.
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            // Failures are only printed, and the method returns null.
            e.printStackTrace();
        }
        return packageInfo;
    }
}

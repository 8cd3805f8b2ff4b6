/*
 * Resolves this app's storage directories by passing each request to CIPStorageCenter with a fixed
 * channel and the caller's category or type. Internal and external, files and cache locations
 * differ only in which request method and which config flag are used. getTemporaryCacheDir builds
 * on two of these methods, falling back from external to internal cache and creating the folder.
 */
package com.drarevel.utils;

import android.content.Context;

import com.meituan.android.cipstorage.CIPStorageCenter;
import com.meituan.android.cipstorage.CIPStorageConfig;

import java.io.File;

/**
 * Every path is requested through CIPStorageCenter under the "drarevel_" channel, with the category
 * naming the subfolder.
 */
public class MYFileUtils {

    /**
     * Public-directory type used by getExternalStorageDirectory where
     * getExternalStoragePublicDirectory uses the caller's type.
     */
    private static final String EXTERNAL_STORAGE_DEFAULT_TYPE = "Others";

    private static final String CHANNEL = "drarevel_";

    /**
     * 无上下文内容获取存储地址 /data/user/0/[packageName]/files
     */
    public static File getFilesDir(Context context, String category) {
        return CIPStorageCenter.requestFilePath(context, CHANNEL, category, CIPStorageConfig.CONFIG_NON_USER_STORAGE);
    }

    /**
     * 无上下文内容获取存储地址 /data/user/0/[packageName]/cache
     */
    public static File getCacheDir(Context context, String category) {
        // Same call as getFilesDir except for the CONFIG_NON_USER_CACHE flag, so both share the
        // channel and category handling.
        return CIPStorageCenter.requestFilePath(context, CHANNEL, category, CIPStorageConfig.CONFIG_NON_USER_CACHE);
    }

    /**
     * 无上下文内容获取存储地址 /storage/emulated/0/Android/data/[packageName]/files
     */
    public static File getExternalFilesDir(Context context, String category) {
        return CIPStorageCenter.requestExternalFilePath(context, CHANNEL, category, CIPStorageConfig.CONFIG_NON_USER_STORAGE);
    }

    /**
     * 无上下文内容获取缓存地址 /storage/emulated/0/Android/data/[packageName]/cache
     */
    public static File getExternalCacheDir(Context context, String category) {
        return CIPStorageCenter.requestExternalFilePath(context, CHANNEL, category, CIPStorageConfig.CONFIG_NON_USER_CACHE);
    }

    /**
     * 无上下文内容获取文件地址 /storage/emulated/0/Android/data/[channelName]
     */
    public static File getExternalStorageDirectory(Context context) {
        // requestExternalPublicDir takes the type before the channel, the reverse of the order in
        // requestFilePath.
        return CIPStorageCenter.requestExternalPublicDir(context, EXTERNAL_STORAGE_DEFAULT_TYPE, CHANNEL);
    }

    /**
     * 无上下文内容获取文件地址 /storage/emulated/0/Android/data/[channelName]/[type]
     */
    public static File getExternalStoragePublicDirectory(Context context, String type) {
        return CIPStorageCenter.requestExternalPublicDir(context, type, CHANNEL);
    }

    /**
     * 获取临时缓存存储地址
     */
    public static File getTemporaryCacheDir(Context context) {
        // The internal cache is tried only when the external request returns null; both use the
        // "temp" category.
        File temporaryCacheDir = getExternalCacheDir(context, "temp");
        if (temporaryCacheDir == null) {
            temporaryCacheDir = getCacheDir(context, "temp");
        }

        // The null check covers both requests failing; the same File is returned whether or not
        // mkdirs created the folder.
        if (temporaryCacheDir != null && !temporaryCacheDir.exists()) {
            temporaryCacheDir.mkdirs();
        }

        return temporaryCacheDir;
    }
}

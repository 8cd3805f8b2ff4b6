/*
 * Rewrites image URLs so the server returns a resized image, in one of two forms: V1 puts a
 * "/{w}.{h}/" segment in the path, and V2 appends an "@" tail with width, height and crop flags.
 * Both forms first scale the requested sizes by the rate from a shared static provider that
 * callers can replace. V2 also converts the sizes from dp to pixels using the system display
 * metrics. The webp variants run the matching quality step and then append a ".webp" marker, and
 * getOriginUrl strips both forms back off.
 */
package com.drarevel.android.image.service.quality;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * 猫眼图片质量工具类
 */
public class ImageQualityUtil {

    /**
     * These are values for the optional third entry of a V2 size array: a top-anchored crop, or no
     * crop for long images. Any other value gets the plain "1e_1l" tail.
     */
    public static final int IMAGE_TOP_TAILRO = 1;
    public static final int IMAGE_LONG_NO_TAILRO = 2;
    // V1: 路径中的 /w.h/ 替换为 /{w}.{h}/
    // V2: 在url末尾追加 @{w}w_{h}h_... 参数
    private static final String V2_FORMATTER = "@";
    private static final String V1_FORMATTER = "/w.h/";
    private static final String V1_SOURCE_SIZE = "/";
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String HOST_SUFFIX = ".net/";

    /**
     * Every call shares this provider, and its default rate of 1.0 leaves sizes as given.
     */
    private static AdditionalRateProvider sAdditionalRateProvider = new AdditionalRateProvider() {
        @Override
        public double getImageQualityRate() {
            return 1.0;
        }
    };

    /**
     * A null provider is ignored, so the current one stays in place.
     */
    public static void setAdditionalRateProvider(AdditionalRateProvider provider) {
        if (provider == null) {
            return;
        }
        sAdditionalRateProvider = provider;
    }

    /**
     * The url comes back unchanged when it or quality is empty; otherwise quality is expected in
     * the form "/300.200/".
     */
    public static String addQualityV1(String url, String quality) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(quality)) {
            return url;
        }

        return insertQualityV1Parms(url, quality);
    }

    public static String addQualityV2(String oldUrl, int[] imageSize) {
        if (TextUtils.isEmpty(oldUrl) || imageSize == null || imageSize.length < 1) {
            return oldUrl;
        }
        // Decoding first lets an encoded "@" be found by the tail check below.
        oldUrl = Uri.decode(oldUrl);
        // Only urls containing "http" somewhere get a tail; any other url comes back decoded but
        // otherwise unchanged.
        if (!oldUrl.contains(HTTP_SCHEME) && !oldUrl.contains(HTTPS_SCHEME)) {
            return oldUrl;
        }
        // Working on a copy keeps the caller's array from being scaled in place.
        int[] imageSizeCopy = new int[imageSize.length];
        System.arraycopy(imageSize, 0, imageSizeCopy, 0, imageSize.length);
        adjustImageQuality(imageSizeCopy);
        String imageQualityTail = revertQualityV2Params(imageSizeCopy);
        String newUrl;
        // An existing tail, from the first "@" to the end, is swapped for the new one rather than
        // stacked after it.
        if (oldUrl.contains(V2_FORMATTER)) {
            newUrl = replaceQualityV2Params(oldUrl, imageQualityTail);
        } else {
            newUrl = oldUrl + imageQualityTail;
        }
        // A V1 placeholder left in the path becomes a plain "/". For example, "host.net/w.h/a.jpg"
        // with {100} at rate 1.0 and density 2 ends as "host.net/a.jpg@200w_1l".
        if (newUrl.contains(V1_FORMATTER)) {
            newUrl = newUrl.replace(V1_FORMATTER, V1_SOURCE_SIZE);
        }
        return newUrl;
    }

    /**
     * 打上webp标记
     */
    public static String addWebpSuffix(String url) {
        // Below API 14 no marker is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return url;
        }
        // The check ignores case, so a url ending in ".WEBP" counts as already marked.
        if (!url.toLowerCase().endsWith(".webp") && !url.toLowerCase().endsWith("png")) {
            url += ".webp";
        }
        return url;
    }

    /**
     * 增加v1的webp请求参数
     */
    public static String addQualityV1WithWebp(String url, String quality) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(quality)) {
            return url;
        }
        String newUrl = insertQualityV1Parms(url, quality);
        newUrl = addWebpSuffix(newUrl);
        return newUrl;
    }

    /**
     * 增加v2的webp请求参数
     */
    public static String addQualityV2WithWebp(String url, int imageSize[]) {
        if (TextUtils.isEmpty(url) || imageSize == null || imageSize.length < 1) {
            return url;
        }
        url = addQualityV2(url, imageSize);
        // The webp marker goes after the V2 tail. The path before the "@" decides whether it is
        // added, by the rule of addWebpSuffix.
        String path = url.contains(V2_FORMATTER) ? url.substring(0, url.indexOf(V2_FORMATTER)) : url;
        // addWebpSuffix only ever appends, so the part past the path is either ".webp" or empty.
        url += addWebpSuffix(path).substring(path.length());
        return url;
    }


    /**
     * 组装v2尾巴参数
     * 传参含义
     * 1 ： @{imageSize[0]}w_1l
     * 2 :  @{imageSize[0]}w_{imageSize[1]}h_1e_1c_1l
     * 3 :  imageSize[2] 为1时居上切割，为2时不切割
     */
    private static String revertQualityV2Params(int[] imageSize) {
        String qualityStr = null;
        // The entry count picks the tail shape, and sizes are converted from dp to pixels here.
        // For example, {100, 50} at density 3 gives "@300w_150h_1e_1c_1l".
        switch (imageSize.length) {
            case 1:
                qualityStr = V2_FORMATTER + dp2px(imageSize[0]) + "w_1l";
                break;
            case 2:
                qualityStr = V2_FORMATTER + dp2px(imageSize[0]) + "w_" + dp2px(imageSize[1]) + "h_1e_1c_1l";
                break;
            case 3:
                switch (imageSize[2]) {
                    case IMAGE_TOP_TAILRO:
                        qualityStr = V2_FORMATTER + dp2px(imageSize[0]) + "w_" + dp2px(imageSize[1]) + "h_1e_1l%7C1sc";
                        break;
                    case IMAGE_LONG_NO_TAILRO:
                        qualityStr = V2_FORMATTER + dp2px(imageSize[0]) + "w_" + dp2px(imageSize[1]) + "h_0e_1l";
                        break;
                    default:
                        qualityStr = V2_FORMATTER + dp2px(imageSize[0]) + "w_" + dp2px(imageSize[1]) + "h_1e_1l";
                        break;
                }

                break;
            default:
                break;
        }
        return qualityStr;
    }

    private static String replaceQualityV2Params(String url, String quality) {
        // Everything from the first "@" to the end is treated as the old tail.
        String tail = url.substring(url.indexOf(V2_FORMATTER));
        return url.replace(tail, quality);
    }

    private static String insertQualityV1Parms(String url, String quality) {
        if (!url.contains(HTTP_SCHEME) && !url.contains(HTTPS_SCHEME)) {
            return url;
        }

        // For example, "/300.200/" becomes {300, 200}, is scaled by the rate, and is written back
        // in the same "/{w}.{h}/" form.
        int[] imageSize = revertQualityStrToArray(quality);
        adjustImageQuality(imageSize);
        quality = revertQualityArrayToStr(imageSize);
        if (url.contains(V1_FORMATTER)) {
            url = url.replace(V1_FORMATTER, quality);
        } else {
            // Without a placeholder, the segment goes right after ".net", so
            // "host.net/movie/a.jpg" becomes "host.net/300.200/movie/a.jpg".
            if (isNeedAddQualityV1(url)) {
                url = url.replace(HOST_SUFFIX, ".net" + quality);
            }
        }
        return url;
    }

    /**
     * 域名后第一段路径不含"."时才需要插入V1参数
     */
    private static boolean isNeedAddQualityV1(String url) {
        // Urls without ".net/" never get a segment inserted.
        if (url.contains(HOST_SUFFIX)) {
            // A url that already holds "/300.200/" after the host has
            // a "." in its first segment, so nothing is inserted again.
            int identifyIndex = url.indexOf(HOST_SUFFIX) + HOST_SUFFIX.length();
            String identifyStr = url.substring(identifyIndex);
            String[] identifyArray = identifyStr.split(V1_SOURCE_SIZE);
            return !identifyArray[0].contains(".");
        }
        return false;
    }

    private static int[] revertQualityStrToArray(String quality) {
        int[] size = new int[2];
        // An input of "/" or an empty string yields {0, 0}, so the written segment is "/0.0/".
        if (TextUtils.equals(quality, V1_SOURCE_SIZE) || TextUtils.isEmpty(quality)) {
            size[0] = 0;
            size[1] = 0;
        } else {
            // The first and last characters are skipped as the slashes. Width is the text before
            // the first ".", and height is the text after it up to the last character.
            Integer imageW = Integer.valueOf(quality.substring(1, quality.indexOf(".")));
            Integer imageH = Integer.valueOf(quality.substring(quality.indexOf(".") + 1, quality.length() - 1));
            size[0] = imageW;
            size[1] = imageH;
        }
        return size;
    }

    private static String revertQualityArrayToStr(int[] quality) {
        return V1_SOURCE_SIZE + quality[0] + "." + quality[1] + V1_SOURCE_SIZE;
    }

    /**
     * 不传size，不做修改
     */
    private static int[] adjustImageQuality(int[] imageSize) {
        if (imageSize == null) {
            return imageSize;
        }
        double rate = sAdditionalRateProvider.getImageQualityRate();
        // Only width and height are scaled, and a third crop-mode entry is left as is. Rounding
        // applies, so 101 at rate 0.5 becomes 51.
        for (int i = 0; i < imageSize.length && i < 2; i++) {
            imageSize[i] = (int) Math.round(imageSize[i] * rate);
        }
        return imageSize;
    }

    public static int dp2px(float dpValue) {
        // The int cast drops the fraction instead of rounding, so 15 dp at density 1.5 gives 22.
        return (int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, Resources.getSystem().getDisplayMetrics());
    }

    private static float applyDimension(int unit, float value,
                                        DisplayMetrics metrics) {
        // Only dip and sp go to the platform conversion. Any unit not listed here gives 0.
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_DIP:
            case TypedValue.COMPLEX_UNIT_SP:
                return TypedValue.applyDimension(unit, value, metrics);
            // 6: px 转 dp
            case 6:
                return value / metrics.density;
            // 7: px 转 sp
            case 7:
                return value / metrics.scaledDensity;
        }
        return 0;
    }

    /**
     * 获取未经质量处理的原图Url地址
     */
    public static String getOriginUrl(String url) {
        // A null or empty url yields an empty string, not null.
        if (TextUtils.isEmpty(url)) return "";
        if (url.contains(V1_FORMATTER)) {
            url = url.replace(V1_FORMATTER, V1_SOURCE_SIZE);
        }

        if (url.contains(V2_FORMATTER)) {
            // Everything from the first "@" to the end is removed.
            url = url.replaceAll(V2_FORMATTER + ".*", "");
        }
        return url;
    }
}

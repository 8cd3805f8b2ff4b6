/*
 * Formats compress statistics into one shark log line per call, and does nothing when report is
 * false. The three public size monitors differ only in the stage label they pass to monitor.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;

/**
 * Reports compress sizes, times and failures to the shark log when CAT upload is on.
 */
public final class TNCompressMonitor {
    private static final String TAG = LogTagUtils.logTag("TNCompressMonitor");

    public static void requestCompressMonitor(boolean report, int zip, long start, long end, int before, int after) {
        monitor(report, "request compress", zip, start, end, before, after);
    }

    public static void bodyCompressMonitor(boolean report, int zip, long start, long end, int before, int after) {
        monitor(report, "body compress", zip, start, end, before, after);
    }

    public static void bodyDecompressMonitor(boolean report, int zip, long start, long end, int before, int after) {
        monitor(report, "body decompress", zip, start, end, before, after);
    }

    public static void compressExceptionMonitor(boolean report, Exception e) {
        if (report) {
            Logger.shark(TAG, "compress exception", e);
        }
    }

    private static void monitor(boolean report, String stage, int zip, long start, long end, int before, int after) {
        if (!report) {
            return;
        }
        // Cost is end minus start, and the ratio is an integer percent. For example, before 1000
        // and after 250 gives 25%, and before 0 gives 0, so there is no division by zero.
        Logger.shark(TAG, stage + " zip=" + zip + " cost=" + (end - start) + "ms before=" + before
                + " after=" + after + " ratio=" + (before == 0 ? 0 : after * 100 / before) + "%");
    }
}

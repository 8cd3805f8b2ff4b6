// Stand-in for the tunnel kit's logger (com.dianping.nvtunnelkit): writes to java.util.logging,
// logger "shark" (shark at INFO, debug at FINE).
package com.dianping.nvtunnelkit.logger;

import java.util.logging.Level;

public final class Logger {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("shark");

    public static void d(String tag, String msg) {
        LOG.log(Level.FINE, tag + ": " + msg);
    }

    public static void shark(String tag, String msg) {
        LOG.log(Level.INFO, tag + ": " + msg);
    }

    public static void shark(String tag, String msg, Throwable e) {
        LOG.log(Level.INFO, tag + ": " + msg, e);
    }

    public static void shark(String tag, Throwable e) {
        LOG.log(Level.INFO, tag, e);
    }
}

// Stand-in for the tunnel kit's log tags (com.dianping.nvtunnelkit).
package com.dianping.nvtunnelkit.logger;

public final class LogTagUtils {

    public static String logTag(String name) {
        return "tunnelkit-" + name;
    }
}

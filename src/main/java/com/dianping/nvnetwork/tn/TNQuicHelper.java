/*
 * Calls static methods of a QUIC manager class that is looked up by name through ReflectionHelper,
 * with no compile-time reference to that class. The feature flag is read once when the class
 * loads. transform and quicSocket check the type of the reflected result and fall back to the
 * original config or to null.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvtunnelkit.conn.ConnectionConfig;
import com.dianping.nvtunnelkit.kit.SocketKitDelegate;
import com.dianping.nvtunnelkit.logger.Logger;

import dianping.com.nvlinker.util.ReflectionHelper;

public final class TNQuicHelper {

    private static final String TAG = "QuicHelper";

    private static final String QUIC_CLZ = "com.dianping.netquic.QuicManager";

    /**
     * Stays false when the reflected result is null or not a Boolean. In that case the cast or the
     * unboxing throws, and the catch only logs the error.
     */
    private static boolean sQuicFeatureEnable;

    static {
        Object ret = ReflectionHelper.invokeStatic(QUIC_CLZ, "isQuicLoadedOk", null, null);
        try {
            sQuicFeatureEnable = (Boolean) ret;
        } catch (Throwable e) {
            Logger.shark(TAG, e);
        }
    }

    public static boolean isQuicFeatureEnable() {
        return sQuicFeatureEnable;
    }

    public static void debug(boolean enable) {
        ReflectionHelper.invokeStatic(QUIC_CLZ,
                "debug", new Class[]{boolean.class}, new Object[]{enable});
    }

    /**
     * Returns originConfig unchanged when the reflected result is null or not a ConnectionConfig.
     */
    public static ConnectionConfig transform(final ConnectionConfig originConfig) {
        Object config = ReflectionHelper.invokeStatic(QUIC_CLZ, "transform",
                new Class[]{ConnectionConfig.class}, new Object[]{originConfig});
        if (config instanceof ConnectionConfig) {
            return (ConnectionConfig) config;
        }
        return originConfig;
    }

    /**
     * Returns null when the reflected result is not a SocketKitDelegate, so callers must check for
     * null.
     */
    public static SocketKitDelegate quicSocket() {
        Object o = ReflectionHelper.invokeStatic(QUIC_CLZ, "quicSocket", null, null);
        if (o instanceof SocketKitDelegate) {
            return (SocketKitDelegate) o;
        }

        return null;
    }

    public static void setCongestionControlType(int type) {
        ReflectionHelper.invokeStatic(QUIC_CLZ, "setCongestionControlType",
                new Class[]{int.class}, new Object[]{type});
    }

}

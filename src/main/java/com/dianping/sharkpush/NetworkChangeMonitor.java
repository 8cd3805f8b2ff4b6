package com.dianping.sharkpush;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

/**
 * Registers a NetworkChangeReceiver for connectivity changes, so that a reconnect posts 1004 to the
 * push handler.
 */
public class NetworkChangeMonitor {

    private final Context mContext;
    private final NetworkChangeReceiver mReceiver;

    public NetworkChangeMonitor(Context context, Handler pushHandler) {
        mContext = context;
        mReceiver = new NetworkChangeReceiver(pushHandler);
    }

    public void register() {
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        mContext.unregisterReceiver(mReceiver);
    }
}

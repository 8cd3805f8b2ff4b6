/*
 * Broadcast receiver that logs each broadcast it receives and, if the network is connected, posts
 * message 1004 with arguments 0 and 1 to the given handler.
 */
package com.dianping.sharkpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dianping.networklog.Logan;
import com.dianping.nvnetwork.util.NetworkInfoHelper;

class NetworkChangeReceiver extends BroadcastReceiver {

    private Handler mHandler;

    NetworkChangeReceiver(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean networkConnected = NetworkInfoHelper.isNetworkConnected(context);
        //仅做log记录
        Logan.w("NetworkChange, is Connected ? " + networkConnected, 11);
        if (networkConnected) {
            // Removing pending 1004 messages first means a burst of connect broadcasts leaves only
            // one queued.
            mHandler.removeMessages(1004);
            mHandler.sendMessage(mHandler.obtainMessage(1004, 0, 1));
        }
    }
}

/*
 * Forwards every BleScanCallback call unchanged to the wrapped callback, which getBleScanCallback
 * exposes, and also holds a tag.
 */
package com.android.scancenter.scan.callback;

import com.android.scancenter.scan.data.BleDevice;

import java.util.List;

/*
 * 描述：用于对sniffer的预先检测
 *
 *
 */
@Deprecated
public class SnifferPreCheckCallBack implements BleScanCallback {
    private final BleScanCallback bleScanCallback;
    private final String tag;

    /**
     * Neither argument is checked, so a null callback fails at the first forwarded call.
     */
    public SnifferPreCheckCallBack(BleScanCallback bleScanCallback, String tag) {
        this.bleScanCallback = bleScanCallback;
        this.tag = tag;
    }

    @Override
    public void onReceivedResult(BleDevice bleDevice) {
        bleScanCallback.onReceivedResult(bleDevice);
    }

    @Override
    public void onFinish(List<BleDevice> bleDeviceList) {
        bleScanCallback.onFinish(bleDeviceList);
    }

    @Override
    public void onStart(boolean success) {
        bleScanCallback.onStart(success);
    }

    @Override
    public void onFailed(Exception e) {
        bleScanCallback.onFailed(e);
    }

    @Override
    public void onThreadReceivedResult(BleDevice device) {
        bleScanCallback.onThreadReceivedResult(device);
    }

    /**
     * Gives access to the wrapped callback. DeviceDispatchFactory unwraps only
     * AbsStatisticsCallBack, not this class.
     */
    public BleScanCallback getBleScanCallback() {
        return bleScanCallback;
    }

}

/*
 * Lets batch-mode callers receive devices in lists even when the devices arrive one at a time.
 * onThreadReceivedResult buffers them and hands over each 100. flushBuffer hands over the rest and
 * then posts onFinish, with an empty list, to the main thread.
 */
package com.android.scancenter.scan.callback;

import android.os.Handler;
import android.os.Looper;

import com.android.scancenter.scan.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/*
 * 描述：用于流水线处理batch模式下的回调
 *
 *
 */
public abstract class AbsBleBatchScanCallBack implements BleScanCallback {

    private static final int MAX_LENGTH = 100;

    /**
     * 缓存逐个收到的设备，攒够后批量回调
     */
    private final List<BleDevice> compatBle4Batch = new ArrayList<>();

    /**
     * Final and empty, so batch callers never get per-device main-thread callbacks.
     */
    @Override
    public final void onReceivedResult(BleDevice device) {

    }

    @Override
    public final void onThreadReceivedResult(BleDevice device) {
        // The buffer is flushed before the add, so the 101st device triggers delivery of exactly
        // 100 and then starts the next list. The list handed over is the buffer itself and is
        // cleared on return, so an implementation must copy anything it keeps.
        if (compatBle4Batch.size() >= MAX_LENGTH){
            onBatchScanResult(compatBle4Batch);
            compatBle4Batch.clear();
        }
        compatBle4Batch.add(device);
    }

    public final void flushBuffer() {
        if (compatBle4Batch != null && !compatBle4Batch.isEmpty()) {
            onBatchScanResult(compatBle4Batch);
            compatBle4Batch.clear();
        }
        Handler realHandler = new Handler(Looper.getMainLooper());
        realHandler.post(new Runnable() {
            @Override
            public void run() {
                onFinish(new ArrayList<BleDevice>());
            }
        });
    }

    public abstract void onBatchScanResult(List<BleDevice> bleDeviceList);
}

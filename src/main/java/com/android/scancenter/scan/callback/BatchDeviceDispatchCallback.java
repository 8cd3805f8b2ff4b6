/*
 * Routes scan output to an AbsBleBatchScanCallBack. Single devices go into its buffer, and
 * platform batches are converted and delivered whole. Errors are posted to the main thread, and
 * finishing flushes the buffer on the scan thread.
 */
package com.android.scancenter.scan.callback;

import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.android.scancenter.scan.api.BaseApiScanner;
import com.android.scancenter.scan.data.BleDevice;
import com.android.scancenter.scan.setting.ScanSetting;

import java.util.ArrayList;
import java.util.List;

public class BatchDeviceDispatchCallback implements DeviceDispatchCallBack{

    private final AbsBleBatchScanCallBack callback;
    private final BaseApiScanner.ScanMainHandler handler;
    private final BaseApiScanner.ScanHandler scanHandler;

    public BatchDeviceDispatchCallback(AbsBleBatchScanCallBack callback, BaseApiScanner.ScanMainHandler handler,
                                       ScanSetting.ScanCallBackSetting scanCallBackSetting,
                                       BaseApiScanner.ScanHandler scanHandler){
        this.callback = callback;
        this.handler = handler;
        this.scanHandler = scanHandler;
    }

    @Override
    public void handleResult(BleDevice device) {
        if (callback != null){
            callback.onThreadReceivedResult(device);
        }
    }

    @Override
    public void handleBatchResult(List<ScanResult> scanResult) {
        // Each ScanResult becomes a BleDevice the same way ScannerCallback builds single results.
        // The list skips the 100-device buffer and is delivered on the calling thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanResult != null){
            List<BleDevice> tempList = new ArrayList<>();
            for (ScanResult tempResult : scanResult) {
                byte[] scanRecord = tempResult.getScanRecord() == null ? null : tempResult.getScanRecord().getBytes();
                tempList.add(new BleDevice(tempResult.getDevice(),
                        tempResult.getRssi(),scanRecord,tempResult.getTimestampNanos()));
            }
            if (callback != null){
                callback.onBatchScanResult(tempList);
            }
        }
    }

    @Override
    public void onError(final Exception e) {
        if (callback != null){
            // Posted so that onFailed always runs on the main thread, as in
            // RemoveRepeatDeviceCallback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailed(e);
                    }
                }
            });
        }
    }

    @Override
    public void onFinish() {
        if (callback != null){
            // Posted to the scan handler, the same one ScannerFromApi21 gives its ScannerCallback,
            // so messages already queued there run before the final flush. flushBuffer then posts
            // onFinish to the main thread.
            scanHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.flushBuffer();
                    }
                }
            });
        }
    }
}

package com.android.scancenter.scan.callback;

import android.bluetooth.le.ScanResult;

import com.android.scancenter.scan.data.BleDevice;

import java.util.List;

/**
 * Hands the results of one registered scan request to its caller's callback.
 */
public interface DeviceDispatchCallBack {

    void handleResult(BleDevice device);

    void handleBatchResult(List<ScanResult> scanResult);

    void onError(Exception e);

    void onFinish();
}

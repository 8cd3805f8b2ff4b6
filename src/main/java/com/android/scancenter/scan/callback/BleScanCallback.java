package com.android.scancenter.scan.callback;

import com.android.scancenter.scan.data.BleDevice;

import java.util.List;

/**
 * onStart is called once per request: true when it is registered, and false followed by onFailed
 * when it is rejected.
 */
public interface BleScanCallback {
    /**
     * 扫描到有一个蓝牙设备，注意该回调在子线程里面
     */
    void onThreadReceivedResult(BleDevice device);

    /**
     * 结束扫描之后的回调
     */
    void onFinish(List<BleDevice> bleDeviceList);

    /**
     * 扫描开始的回调
     * @param success 表示是否真正的扫描开始
     */
    void onStart(boolean success);

    /**
     * 扫描报错，可能的错误有：
     * 1. BleScanCallBackException 系统扫描回调报告失败
     * 2. BleRepetitionScanRequestError 表示重复的请求扫描同一个设置
     * 3. BleIllegalTypeError 扫描回调类型错误
     * 4. BleDisableScanError 无法启动扫描
     */
    void onFailed(Exception e);

    /**
     * 扫描到有一个蓝牙设备，注意该回调在主线程里面
     */
    void onReceivedResult(BleDevice bleDevice);
}

/*
 * Passes single scan results to any BleScanCallback and keeps a bounded list of recent devices.
 * When the setting asks for filtering, a device still in that list is dropped. Each kept device
 * goes to the caller on the calling thread and, if configured, again on the main thread. On
 * finish, the caller receives the recent list.
 */
package com.android.scancenter.scan.callback;

import android.bluetooth.le.ScanResult;

import com.android.scancenter.scan.api.BaseApiScanner;
import com.android.scancenter.scan.data.BleDevice;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.util.LruLinkedList;

import java.util.List;

/*
 * 描述：用来去除重复的结果
 *
 *
 */
public class RemoveRepeatDeviceCallback implements DeviceDispatchCallBack {
    public static final int DEFAULT_SIZE = 50;
    private static final int MAX_SIZE = 200;

    /**
     * 存储最近来过的蓝牙设备信息——辅助去重
     */
    private final LruLinkedList<BleDevice> lastDevicesList;

    private final BleScanCallback callback;
    private final BaseApiScanner.ScanMainHandler handler;
    private final ScanSetting.ScanCallBackSetting setting;

    public RemoveRepeatDeviceCallback(final BleScanCallback callback, BaseApiScanner.ScanMainHandler handler,
                                      ScanSetting.ScanCallBackSetting setting){
        this.callback = callback;
        this.handler = handler;
        this.setting = setting;
        // A size of zero or less falls back to 50, and larger sizes are capped at 200: 30 stays
        // 30, while 500 becomes 200.
        int resultListSize = setting.getResultListSize();
        if (resultListSize <= 0){
            resultListSize = DEFAULT_SIZE;
        }else{
            resultListSize = Math.min(MAX_SIZE,resultListSize);
        }
        lastDevicesList = new LruLinkedList<>(resultListSize);
    }

    @Override
    public void handleResult(final BleDevice device) {
        if (device == null){
            return;
        }

        // Duplicate detection relies on LruLinkedList.contains, and so on how BleDevice defines
        // equality.
        if (setting.isNeedFilterRepeat()){
            if (lastDevicesList.contains(device)){
                return ;
            }
        }

        // Stored even when filtering is off, so onFinish still gets the recent devices.
        lastDevicesList.offer(device);

        if (callback != null) {
            callback.onThreadReceivedResult(device);
            if (setting.isNeedEveryDeviceMainThreadCallback()) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onReceivedResult(device);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void handleBatchResult(List<ScanResult> scanResult) {
        /**
         * 批量结果由 BatchDeviceDispatchCallback 处理
         */
    }

    @Override
    public void onError(final Exception e) {
        if (callback != null){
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
            // Runs on the caller's thread instead of being posted like onError. When called from
            // ScannerFromApi21.stopScan, it runs while that scanner's lock is held.
            callback.onFinish(lastDevicesList.getList());
        }
    }
}

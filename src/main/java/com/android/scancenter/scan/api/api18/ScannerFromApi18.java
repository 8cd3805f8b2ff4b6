/*
 * Legacy scanner that shares one hardware LE scan across all requests, with each ScanSetting
 * mapped to its dispatcher in callBackMap. The hardware scan starts with the first request and
 * stops when the map empties, on an error, or when a refused request leaves nothing registered.
 * Start, stop and error handling synchronize on the instance. Results arrive on the scan thread
 * through BleScanLegacyCallback. Settings are matched by equals, so an equal setting counts as a
 * repeat request.
 */
package com.android.scancenter.scan.api.api18;

import com.android.scancenter.scan.Scanner;
import com.android.scancenter.scan.api.BaseApiScanner;
import com.android.scancenter.scan.api.api21.DeviceDispatchFactory;
import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.callback.DeviceDispatchCallBack;
import com.android.scancenter.scan.exception.BleDisableScanError;
import com.android.scancenter.scan.exception.BleRepetitionScanRequestError;
import com.android.scancenter.scan.exception.BleScanCallBackException;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.util.BleAdapterWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScannerFromApi18 extends BaseApiScanner {

    /**
     * Set from startLegacyLeScan's result, and cleared only in stop.
     */
    private boolean isScanning = false;
    /**
     * Field initializers run after the super constructor, so scanHandler is already assigned here.
     */
    private final BleScanLegacyCallback scanCallBack = new BleScanLegacyCallback(scanHandler);
    private final ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> callBackMap = new ConcurrentHashMap<>();

    public ScannerFromApi18(BleAdapterWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public Scanner build() {
        return new Scanner(this);
    }

    @Override
    public ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> getCallBackMap(int scanMode) {
        return callBackMap;
    }

    /**
     * Every registered callback loses its timeout, gets the error and is removed, and then the
     * shared hardware scan stops.
     */
    @Override
    public synchronized void handleError(int scanMode, int errorCode) {

        // Timeouts go first, so none fires later for a setting that is dropped below.
        for (ScanSetting setting : callBackMap.keySet()) {
            removeDelayStopScan(callBackMap, setting);
        }
        Iterator<Map.Entry<ScanSetting, DeviceDispatchCallBack>> iterator =
                callBackMap.entrySet().iterator();
        DeviceDispatchCallBack callBack = null;
        while (iterator.hasNext()) {
            callBack = iterator.next().getValue();
            callBack.onError(new BleScanCallBackException(errorCode));
            iterator.remove();
        }

        // stop runs even when the map was already empty, so each error records a stop time.
        stop();
    }

    @Override
    public synchronized boolean scan(ScanSetting setting, BleScanCallback callback) {
        // Only the first request starts the hardware scan. Later requests join the running one.
        if (!isScanning) {
            isScanning = adapterWrapper.startLegacyLeScan(scanCallBack);
        }

        if (isScanning) {
            // 蓝牙已开， 检测是否有重复的scan请求
            if (!callBackMap.containsKey(setting)) {
                DeviceDispatchCallBack dispatchCallBack =
                        DeviceDispatchFactory.create(setting,
                                callback,
                                scanMainHandler,
                                scanHandler);
                // With a null dispatcher, nothing is registered and the callback has heard the
                // refusal; a hardware scan running for nothing else is stopped.
                if (dispatchCallBack != null) {
                    callBackMap.put(setting, dispatchCallBack);
                    setDelayStopScan(setting);
                    callback.onStart(true);
                } else if (callBackMap.isEmpty()) {
                    stop();
                }
            } else {
                // An equal setting is already registered, so this request is refused and the
                // running scan carries on for the existing one.
                callback.onStart(false);
                callback.onFailed(new BleRepetitionScanRequestError());
            }
        } else {
            callback.onStart(false);
            // The hardware scan failed to start. The error reports whether Bluetooth was enabled.
            callback.onFailed(new BleDisableScanError(adapterWrapper.isBluetoothEnabled(), null));
        }
        // A repeated request also returns true while the scan is running. A refused dispatcher
        // with an empty map returns false, because stop clears the flag.
        return isScanning;
    }

    @Override
    public synchronized void stopScan(ScanSetting setting) {
        // With nothing registered there is no scan to stop, and no stop time is recorded.
        if (callBackMap.size() == 0) return;

        // The timeout is removed before the entry, because removeDelayStopScan looks up the
        // registered instance in the map.
        removeDelayStopScan(callBackMap, setting);
        DeviceDispatchCallBack callBack = callBackMap.remove(setting);
        if (callBack != null) callBack.onFinish();
        // For example, with two settings registered, stopping one leaves the scan running, and
        // stopping the second calls stop.
        if (callBackMap.isEmpty()) stop();
    }

    @Override
    public void stopScanByTag(String tag) {
        // Matches are collected first, then stopped one by one through the synchronized stopScan.
        // This method itself takes no lock.
        List<ScanSetting> settings = findSettingsByTag(tag);
        if(!settings.isEmpty()) {
            for(ScanSetting setting : settings) {
                stopScan(setting);
            }
        }
    }

    private void stop() {
        adapterWrapper.stopLegacyLeScan(scanCallBack);
        // Clearing after the platform stop discards devices queued before it, so no result is
        // dispatched after stop.
        scanCallBack.notifyScanStopped();
        isScanning = false;

        recordStopScan();
    }

    private List<ScanSetting> findSettingsByTag(String tag){
        List<ScanSetting> settings = new ArrayList<>();
        for(Map.Entry<ScanSetting, DeviceDispatchCallBack> entry : callBackMap.entrySet()) {
            if(entry != null) {
                ScanSetting setting = entry.getKey();
                // Several settings may share a tag, and all of them are returned.
                if(setting.getTag().equals(tag)) {
                    settings.add(entry.getKey());
                }
            }
        }
        return settings;
    }

}

/*
 * Runs one system BLE scan per scan mode and shares it among every request registered for that
 * mode. callBackMap maps each mode to its requests, keying each ScanSetting to its dispatcher.
 * scanningMap records whether a mode's system scan is running, and scannerCallBackMap keeps one
 * ScannerCallback per mode. scan starts the system scan on a mode's first request and registers
 * requests; stopScan and stopScanByTag remove them, stopping the system scan once a mode has none
 * left; handleError fails a whole mode at once. Every method that touches the plain HashMap is
 * synchronized or is called only from one that is.
 */
package com.android.scancenter.scan.api.api21;

import android.bluetooth.le.ScanSettings;

import com.android.scancenter.scan.Scanner;
import com.android.scancenter.scan.api.BaseApiScanner;
import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.callback.DeviceDispatchCallBack;
import com.android.scancenter.scan.exception.BleDisableScanError;
import com.android.scancenter.scan.exception.BleRepetitionScanRequestError;
import com.android.scancenter.scan.exception.BleScanCallBackException;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.util.BleAdapterWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ScannerFromApi21 extends BaseApiScanner {
    private static final int MAP_INIT_CAPACITY = 3;

    /**
     * 按扫描模式缓存的扫描回调
     */
    private final HashMap<Integer, ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack>>
                                                                callBackMap = new HashMap<>(MAP_INIT_CAPACITY);

    /**
     * 各扫描模式的扫描状态
     */
    private final ConcurrentHashMap<Integer,Boolean> scanningMap = new ConcurrentHashMap<>(MAP_INIT_CAPACITY);

    private final ConcurrentHashMap<Integer,ScannerCallback> scannerCallBackMap =
            new ConcurrentHashMap<>(MAP_INIT_CAPACITY);

    public ScannerFromApi21(BleAdapterWrapper adapterWrapper) {
        super(adapterWrapper);

    }

    /**
     * Creates a ScannerCallback on first use and reuses it, so stop hands stopLeScan the same
     * instance that scan handed startLeScan. It is not synchronized itself, but all its callers
     * here run under the lock.
     */
    private ScannerCallback getScannerCallBack(int scanModeOfSetting){
        ScannerCallback callback = scannerCallBackMap.get(scanModeOfSetting);
        if (callback == null){
            callback = new ScannerCallback(scanModeOfSetting,this.scanHandler);
            scannerCallBackMap.put(scanModeOfSetting,callback);
        }
        return callback;
    }

    @Override
    public Scanner build() {
        return new Scanner(this);
    }

    @Override
    public synchronized ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> getCallBackMap(int mode) {
        return callBackMap.get(mode);
    }

    @Override
    public synchronized void handleError(int scanSettingMode,int errorCode) {

        // The whole mode map is removed first, so later stopScan calls for this mode find nothing.
        // Every registered request loses its timeout and gets the error, and then the system scan
        // stops.
        ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> tempSettingMap = callBackMap.remove(scanSettingMode);
        if (tempSettingMap != null) {
            Set<Map.Entry<ScanSetting, DeviceDispatchCallBack>> entries = tempSettingMap.entrySet();
            for (Map.Entry<ScanSetting, DeviceDispatchCallBack> tempEntry : entries) {
                removeDelayStopScan(tempSettingMap, tempEntry.getKey());
                DeviceDispatchCallBack callback = tempEntry.getValue();
                callback.onError(new BleScanCallBackException(errorCode));
            }
        }
        // Called even when nothing was registered, so the platform scan and scanningMap are reset
        // for the mode in every case.
        stop(scanSettingMode);
    }

    @Override
    public synchronized boolean scan(ScanSetting setting,BleScanCallback callback) {

        // An already scanning mode only gets the request registered. The return value tells only
        // whether this call started the system scan, so it is false here even when the request is
        // accepted and gets onStart(true).
        Boolean scanning = scanningMap.get(setting.getScanMode());
        if (scanning != null && scanning){
            cacheSettingAndCallback(setting, callback);
            return false;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(getBleScanMode(setting)).setReportDelay(getReportDelay(setting)).build();
        boolean success = adapterWrapper.startLeScan(new ArrayList<>(),
                settings,getScannerCallBack(setting.getScanMode()));
        // Stored before registering, so a failed start is kept as false and the next request for
        // the mode tries the system scan again.
        scanningMap.put(setting.getScanMode(),success);

        if (success){
            cacheSettingAndCallback(setting,callback);
            // A refused request (no dispatcher for its callback) leaves no system scan running.
            ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> registered =
                    callBackMap.get(setting.getScanMode());
            if (registered == null || registered.isEmpty()) {
                stop(setting.getScanMode());
            }
        }else {
            // The failed request is not registered. Its error carries whether Bluetooth is enabled
            // and whether an LE scanner exists.
            callback.onStart(false);
            callback.onFailed(new BleDisableScanError(adapterWrapper.isBluetoothEnabled(),
                    adapterWrapper.hasBluetoothLeScanner()));
        }
        return success;
    }

    private int getBleScanMode(ScanSetting setting){
        if (setting.getScanMode() == 2){
            return ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
        return ScanSettings.SCAN_MODE_BALANCED;
    }

    /**
     * A delay of 0 makes the platform deliver each result at once through onScanResult. Batch mode
     * uses the configured delay only when offloaded batching is supported. Otherwise its results
     * also arrive one by one, and AbsBleBatchScanCallBack buffers them into lists.
     */
    private long getReportDelay(ScanSetting setting){
        if (setting.getScanMode() != 3){
            return 0;
        }
        if (adapterWrapper.isOffloadedScanBatchingSupported()){
            return setting.getConfig().getBatchDelayReport();
        }
        return 0L;
    }

    @Override
    public synchronized void stopScan(ScanSetting setting) {
        // A setting that was never registered, or was already removed, is ignored and nothing is
        // stopped.
        ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> scanSettingMap = callBackMap.get(setting.getScanMode());
        if (scanSettingMap == null){
            return ;
        }

        if (scanSettingMap.isEmpty()){
            return ;
        }

        removeDelayStopScan(scanSettingMap, setting);
        DeviceDispatchCallBack finishCallBack = scanSettingMap.remove(setting);
        if (finishCallBack != null) {
            finishCallBack.onFinish();
        }

        // The mode's system scan keeps running until its last request is gone, and the emptied map
        // stays in callBackMap.
        if(scanSettingMap.isEmpty()) {
            stop(setting.getScanMode());
        }
    }

    @Override
    public synchronized void stopScanByTag(String taskTag) {
        // Matches are collected first and stopped afterwards, so stopScan's removals never happen
        // while the mode maps are being iterated. Once any request is registered, a null taskTag
        // throws inside findSettingsByTag.
        List<ScanSetting> list = findSettingsByTag(taskTag);
        if (!list.isEmpty()) {
            for (ScanSetting tempSetting : list) {
                stopScan(tempSetting);
            }
        }
    }

    /**
     * 根据TAG获取对应的设置列表
     */
    private List<ScanSetting> findSettingsByTag(String tag){
        ArrayList<ScanSetting> resultList = new ArrayList<>();
        Collection<ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack>> modeMaps = callBackMap.values();
        for (ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> tempMap : modeMaps) {
            if (tempMap != null && !tempMap.isEmpty()){
                Set<ScanSetting> tempKey = tempMap.keySet();
                for (ScanSetting tempSetting : tempKey) {
                    if (tag.equals(tempSetting.getTag())) {
                        resultList.add(tempSetting);
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Stops the platform scan through the mode's cached ScannerCallback and marks the mode idle,
     * so the next scan call starts a fresh system scan.
     */
    private void stop(int scanModeSetting){
        adapterWrapper.stopLeScan(getScannerCallBack(scanModeSetting));
        scanningMap.put(scanModeSetting,false);
        recordStopScan();
    }

    /**
     * Registers a request under its mode, with a dispatcher from DeviceDispatchFactory. A null
     * dispatcher registers nothing, and in the first branch the new mode map is not even stored.
     * Each accepted request gets onStart(true) and a delayed stop. A setting already present for
     * the mode, judged by ScanSetting equality, gets onStart(false) and
     * BleRepetitionScanRequestError.
     */
    private synchronized void cacheSettingAndCallback(ScanSetting setting,
                                                      BleScanCallback callback){
        ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> scanSettingMap =
                callBackMap.get(setting.getScanMode());
        if (scanSettingMap == null){
            scanSettingMap = new ConcurrentHashMap<>(2);
            DeviceDispatchCallBack dispatchCallBack = DeviceDispatchFactory.create(setting,
                    callback,
                    this.scanMainHandler,this.scanHandler);
            if (dispatchCallBack != null) {
                scanSettingMap.put(setting, dispatchCallBack);
                callBackMap.put(setting.getScanMode(), scanSettingMap);
                callback.onStart(true);
                setDelayStopScan(setting);
            }
        }else{
            // 判断是否是重复设置的扫描
            if (!scanSettingMap.containsKey(setting)){
                DeviceDispatchCallBack dispatchCallBack = DeviceDispatchFactory.create(setting,
                        callback,
                        this.scanMainHandler,this.scanHandler);
                if (dispatchCallBack != null) {
                    scanSettingMap.put(setting, dispatchCallBack);
                    callback.onStart(true);
                    setDelayStopScan(setting);
                }
            }else{
                callback.onStart(false);
                callback.onFailed(new BleRepetitionScanRequestError());
            }
        }
    }
}

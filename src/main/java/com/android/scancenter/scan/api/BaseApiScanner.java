/*
 * Shared base for the platform scanners. create picks the API 21 or API 18 subclass by SDK level.
 * The constructor wires a main-looper handler for scan timeouts and a dedicated HandlerThread
 * whose ScanHandler receives results. ScanHandler message codes are: what 0 carries one BleDevice,
 * 1 an error and 16 a batch list, and arg1 names the scan mode used to fetch the subclass's
 * callback map. Each device is tested against the filter of every registered setting. Subclasses
 * call recordStopScan on each hardware stop, and getLastScanTimeList exposes the newest stop
 * times.
 */
package com.android.scancenter.scan.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.android.scancenter.ScannerCenter;
import com.android.scancenter.scan.Scanner;
import com.android.scancenter.scan.api.api18.ScannerFromApi18;
import com.android.scancenter.scan.api.api21.ScannerFromApi21;
import com.android.scancenter.scan.callback.DeviceDispatchCallBack;
import com.android.scancenter.scan.data.BleDevice;
import com.android.scancenter.scan.fliter.FilterResult;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.util.BleAdapterWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseApiScanner implements ScannerApi {

    /**
     * recordStopScan evicts the oldest stamp once this many are held.
     */
    public static final int MAX_RECORD_SIZE = 5;// 最多记录最近的5次

    public static BaseApiScanner create(BleAdapterWrapper adapterWrapper) {
        // LOLLIPOP is API 21. Older devices fall back to the legacy LeScanCallback-based scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScannerFromApi21(adapterWrapper);
        } else {
            return new ScannerFromApi18(adapterWrapper);
        }
    }

    public static BaseApiScanner create() {
        return create(new BleAdapterWrapper(BluetoothAdapter.getDefaultAdapter()));
    }

    protected BleAdapterWrapper adapterWrapper;
    protected ScanMainHandler scanMainHandler;// 主线程handler
    protected ScanHandler scanHandler;// 接收扫描线程
    private final List<Long> lastStopTimeStampList =
            Collections.synchronizedList(new ArrayList<Long>(MAX_RECORD_SIZE));

    public BaseApiScanner(BleAdapterWrapper wrapper) {
        this.adapterWrapper = wrapper;
        scanMainHandler = new ScanMainHandler(this);

        // Results are filtered and dispatched on this thread, off the main thread. Timeouts are
        // handled on the main looper.
        HandlerThread handlerThread = new HandlerThread(BaseApiScanner.class.getSimpleName());
        handlerThread.start();
        scanHandler = new ScanHandler(handlerThread.getLooper(), this);
    }

    public abstract Scanner build();

    protected void setDelayStopScan(ScanSetting setting) {
        // A timeout of 0 or less means no automatic stop. With 10000, ScanMainHandler calls
        // stopScan(setting) ten seconds later unless the message is removed first. The message
        // carries this exact setting instance.
        if (setting.getConfig().getScanTimeOut() > 0) {
            Message msg = Message.obtain();
            msg.what = ScanMainHandler.SCAN_TIMEOUT_WHAT;
            msg.obj = setting;
            scanMainHandler.sendMessageDelayed(msg, setting.getConfig().getScanTimeOut());
        }
    }

    /**
     * Drops the timeout of the registered request equal to setting, so that it cannot stop a later
     * equal request. The message holds the registered instance, found here by equality.
     */
    protected void removeDelayStopScan(Map<ScanSetting, DeviceDispatchCallBack> map, ScanSetting setting) {
        for (ScanSetting registered : map.keySet()) {
            if (registered.equals(setting)) {
                // Handler.removeMessages compares obj by identity, which is why the registered key
                // is passed rather than the equal setting the caller supplied.
                scanMainHandler.removeMessages(ScanMainHandler.SCAN_TIMEOUT_WHAT, registered);
            }
        }
    }

    /**
     * Runs on the scan thread. A non-null filter result means a match, and the device goes to that
     * setting's dispatcher. A single-mode match then stops that setting through ScannerCenter,
     * which removes it from the map mid-loop. ConcurrentHashMap iteration tolerates that removal.
     */
    private void handleResult(int scanMode, BleDevice device) {
        ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> map = getCallBackMap(scanMode);
        if (null == map) {
            return;
        }
        FilterResult<BleDevice> result;
        for (Map.Entry<ScanSetting, DeviceDispatchCallBack> entry : map.entrySet()) {
            result = entry.getKey().getConfig().getFilter().accept(device);
            if (null != result) {
                entry.getValue().handleResult(device);
                //单次模式下，命中过滤后停止扫描
                if(result.isSingle()){
                    ScannerCenter.stopLeScan(entry.getKey());
                }
            }
        }
    }

    /**
     * Batch results skip the filters, and every registered dispatcher receives the whole list.
     */
    private void handleBatchResult(int scanMode, List<ScanResult> list) {
        ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> map = getCallBackMap(scanMode);
        if (null == map) {
            return;
        }
        for (Map.Entry<ScanSetting, DeviceDispatchCallBack> entry : map.entrySet()) {
            entry.getValue().handleBatchResult(list);
        }
    }

    /**
     * Holds the scanner weakly on the main looper. A pending timeout therefore does not keep the
     * scanner alive, and a cleared reference drops the message.
     */
    public static class ScanMainHandler extends Handler {

        private static final int SCAN_TIMEOUT_WHAT = 2;

        private final WeakReference<ScannerApi> weakReference;

        public ScanMainHandler(ScannerApi api) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(api);
        }

        @Override
        public void handleMessage(Message msg) {
            ScannerApi scanner = weakReference.get();
            if (null == scanner) return;
            switch (msg.what) {
                case SCAN_TIMEOUT_WHAT:
                    ScanSetting setting = (ScanSetting) msg.obj;
                    if (setting != null) {
                        scanner.stopScan(setting);
                    }
                    break;
            }
        }
    }

    public static final class ScanHandler extends Handler {

        private final WeakReference<BaseApiScanner> weakReference;

        public ScanHandler(Looper looper, BaseApiScanner scanner) {
            super(looper);
            this.weakReference = new WeakReference<>(scanner);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseApiScanner scanner = weakReference.get();
            if (null == scanner) return;
            switch (msg.what) {
                // BleScanLegacyCallback posts what 0 without setting arg1, so legacy results use
                // mode 0. ScannerFromApi18 ignores the mode anyway.
                case 0:
                    BleDevice device = (BleDevice) msg.obj;
                    if (null != device) {
                        scanner.handleResult(msg.arg1, device);
                    }
                    break;
                case 1:
                    scanner.handleError(msg.arg1, msg.arg2);
                    break;
                case 16:
                    List<ScanResult> list = (List<ScanResult>) msg.obj;
                    if (null != list) {
                        scanner.handleBatchResult(msg.arg1, list);
                    }
                    break;
            }
        }
    }

    public abstract void handleError(int scanMode, int errorCode);

    /**
     * A null map makes handleResult and handleBatchResult drop the message.
     */
    protected abstract ConcurrentHashMap<ScanSetting, DeviceDispatchCallBack> getCallBackMap(int scanMode);

    /**
     * Returns the live list, not a copy; it is synchronized, since stops are recorded on the scan
     * thread too.
     */
    @Override
    public List<Long> getLastScanTimeList() {
        return lastStopTimeStampList;
    }

    protected void recordStopScan(){
        // With five stamps held, index 0, the oldest, is removed before appending. The list stays
        // in time order with the newest last.
        if (lastStopTimeStampList.size() >= MAX_RECORD_SIZE) {
            lastStopTimeStampList.remove(0);
        }
        lastStopTimeStampList.add(SystemClock.elapsedRealtime());
    }
}

/*
 * Static entry point for BLE scanning. Every start and stop call forwards to one shared Scanner,
 * which BaseApiScanner.create() builds for the running SDK level. It also holds an optional
 * statistics factory. Scanner reads that factory on each start, so setting it affects only starts
 * made after it is set.
 */
package com.android.scancenter;

import android.content.Context;

import com.android.scancenter.scan.Scanner;
import com.android.scancenter.scan.api.BaseApiScanner;
import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.statistics.IStatisticsCallBackFactory;

public class ScannerCenter {

    private static IStatisticsCallBackFactory iStatisticsCallBackFactory;
    /**
     * The JVM initializes Holder only on first use, so the scanner and its HandlerThread are built
     * lazily, once, by the first start or stop call.
     */
    private static class Holder {
        static final Scanner BLE_SCANNER = BaseApiScanner.create().build();
    }

    public static void stopLeScan(ScanSetting setting) {
        Holder.BLE_SCANNER.stop(setting);
    }

    public static void stopLeScanByTag(String tag) {
        Holder.BLE_SCANNER.stopByTag(tag);
    }

    public static void startLeScan(Context context, ScanSetting setting, BleScanCallback callback) {
        Holder.BLE_SCANNER.startScan(context, setting, callback);
    }

    public static void setStatisticCallBackFactory(IStatisticsCallBackFactory factory) {
        iStatisticsCallBackFactory = factory;
    }

    public static IStatisticsCallBackFactory getStatisticsCallBackFactory() {
        return iStatisticsCallBackFactory;
    }
}

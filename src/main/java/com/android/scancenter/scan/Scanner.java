/*
 * Front of the scan stack. Each start request builds a new ScanPreCheckChain at index 0 over a
 * fixed list of six interceptors. The chain gets the context, the setting and the user callback
 * wrapped in a statistics callback. Stop requests skip the chain and go straight to the
 * ScannerApi.
 */
package com.android.scancenter.scan;

import android.content.Context;

import com.android.scancenter.ScannerCenter;
import com.android.scancenter.scan.api.ScannerApi;
import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.chain.BatchScanSettingInterceptor;
import com.android.scancenter.scan.chain.BleGPSEnableInterceptor;
import com.android.scancenter.scan.chain.BleScanIntervalCheckInterceptor;
import com.android.scancenter.scan.chain.BluePermissionInterceptor;
import com.android.scancenter.scan.chain.BlueToolsAdapterInterceptor;
import com.android.scancenter.scan.chain.LocationPermissionInterceptor;
import com.android.scancenter.scan.chain.ScanPreCheckChain;
import com.android.scancenter.scan.chain.ScanPreInterceptor;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.statistics.AbsStatisticsCallBack;
import com.android.scancenter.scan.statistics.DefaultStatisticsCallBackFactory;
import com.android.scancenter.scan.statistics.IStatisticsCallBackFactory;

import java.util.Arrays;
import java.util.List;

public class Scanner {

    private final ScannerApi api;

    private final List<ScanPreInterceptor> interceptors;
    /**
     * This default is used whenever ScannerCenter has no factory set, so createStatisticsCallback
     * never works without a factory.
     */
    private final IStatisticsCallBackFactory mStatisticsCallBackFactory = new DefaultStatisticsCallBackFactory();

    public Scanner(ScannerApi api) {
        this.api = api;
        // Arrays.asList gives a fixed-size list that every start shares. Only the last interceptor
        // receives the api, so the earlier checks are separate from the scanner itself.
        interceptors = Arrays.asList(new BluePermissionInterceptor(),
                new BlueToolsAdapterInterceptor(),
                new LocationPermissionInterceptor(),
                new BleGPSEnableInterceptor(),
                new BatchScanSettingInterceptor(),
                new BleScanIntervalCheckInterceptor(api));
    }

    public void startScan(Context context, ScanSetting setting, BleScanCallback callback) {
        // A new chain object per request starts each request at index 0 with its own state, while
        // the interceptor instances are shared across requests.
        ScanPreCheckChain chain = new ScanPreCheckChain(0,
                interceptors, context,
                createStatisticsCallback(setting, callback),
                setting);
        chain.process();
    }

    private AbsStatisticsCallBack createStatisticsCallback(ScanSetting setting, BleScanCallback callback) {
        // A factory set through ScannerCenter takes priority over the default on every call. The
        // statistics callback is keyed by the setting's tag.
        IStatisticsCallBackFactory factory = ScannerCenter.getStatisticsCallBackFactory();
        if (factory == null) {
            factory = mStatisticsCallBackFactory;
        }
        return factory.create(setting.getTag(), callback);
    }

    public void stop(ScanSetting setting) {
        api.stopScan(setting);
    }

    public void stopByTag(String tag) {
        api.stopScanByTag(tag);
    }


}

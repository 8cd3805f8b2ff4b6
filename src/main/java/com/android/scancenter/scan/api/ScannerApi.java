/*
 * Operations a platform scanner exposes: starting a scan for a setting, stopping by setting or by
 * tag, and reading recent stop times.
 */
package com.android.scancenter.scan.api;

import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.setting.ScanSetting;

import java.util.List;

public interface ScannerApi {

    boolean scan(ScanSetting setting, BleScanCallback callback);

    void stopScan(ScanSetting setting);

    void stopScanByTag(String tag);

    List<Long> getLastScanTimeList();
}

package com.android.scancenter.scan.statistics;

import com.android.scancenter.scan.callback.BleScanCallback;

/**
 * Wraps the caller's callback of each scan request, e.g. to count what it hears.
 */
public interface IStatisticsCallBackFactory {

    AbsStatisticsCallBack create(String tag, BleScanCallback callback);
}

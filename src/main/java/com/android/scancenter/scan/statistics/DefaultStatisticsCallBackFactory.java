package com.android.scancenter.scan.statistics;

import com.android.scancenter.scan.callback.BleScanCallback;

/**
 * Counts nothing: its callbacks only pass every call through.
 */
public class DefaultStatisticsCallBackFactory implements IStatisticsCallBackFactory {

    @Override
    public AbsStatisticsCallBack create(String tag, BleScanCallback callback) {
        return new AbsStatisticsCallBack(callback, tag) {
        };
    }
}

package com.android.scancenter.scan.statistics;

import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.callback.SnifferPreCheckCallBack;

/**
 * A statistics callback: passes every call through to the caller's callback, which
 * getBleScanCallback() returns. Subclasses override what they count and call super.
 */
public abstract class AbsStatisticsCallBack extends SnifferPreCheckCallBack {

    public AbsStatisticsCallBack(BleScanCallback bleScanCallback, String tag) {
        super(bleScanCallback, tag);
    }
}

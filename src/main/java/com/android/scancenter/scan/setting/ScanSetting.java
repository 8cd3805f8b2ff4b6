/*
 * Describes one scan request as a value: its tag, mode, rule config and callback options, all
 * fixed at construction. equals and hashCode combine all four parts, delegating to
 * BleScanRuleConfig and ScanCallBackSetting, so two requests form the same key only when every
 * part matches.
 */
package com.android.scancenter.scan.setting;

import java.util.Objects;

/**
 * One scan request: its tag, its scan mode (2 low latency, 3 batch, others balanced), its rules
 * and how results are handed back. Requests are map keys, so equal values make equal settings.
 */
public class ScanSetting {

    private final String tag;
    private final int scanMode;
    private final BleScanRuleConfig config;
    private final ScanCallBackSetting callBackSetting;

    /**
     * Keeps the arguments as given; nothing is checked, so a null config or callback setting is
     * accepted.
     */
    public ScanSetting(String tag, int scanMode, BleScanRuleConfig config,
                       ScanCallBackSetting callBackSetting) {
        this.tag = tag;
        this.scanMode = scanMode;
        this.config = config;
        this.callBackSetting = callBackSetting;
    }

    public String getTag() {
        return tag;
    }

    public int getScanMode() {
        return scanMode;
    }

    public BleScanRuleConfig getConfig() {
        return config;
    }

    public ScanCallBackSetting getCallBackSetting() {
        return callBackSetting;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScanSetting)) return false;
        ScanSetting that = (ScanSetting) o;
        // Objects.equals allows tag, config or callBackSetting to be null. Two settings that
        // differ only in tag, for example "a" and "b", are separate keys.
        return scanMode == that.scanMode && Objects.equals(tag, that.tag)
                && Objects.equals(config, that.config)
                && Objects.equals(callBackSetting, that.callBackSetting);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal settings land in the same hash
        // bucket.
        return Objects.hash(tag, scanMode, config, callBackSetting);
    }

    /**
     * How devices reach the callback: the size of the recent-devices list, whether repeats are
     * dropped, and whether each device is also posted to the main thread.
     */
    public static class ScanCallBackSetting {

        private final int resultListSize;
        private final boolean needFilterRepeat;
        private final boolean needEveryDeviceMainThreadCallback;

        public ScanCallBackSetting(int resultListSize, boolean needFilterRepeat,
                                   boolean needEveryDeviceMainThreadCallback) {
            this.resultListSize = resultListSize;
            this.needFilterRepeat = needFilterRepeat;
            this.needEveryDeviceMainThreadCallback = needEveryDeviceMainThreadCallback;
        }

        public int getResultListSize() {
            return resultListSize;
        }

        public boolean isNeedFilterRepeat() {
            return needFilterRepeat;
        }

        public boolean isNeedEveryDeviceMainThreadCallback() {
            return needEveryDeviceMainThreadCallback;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ScanCallBackSetting)) return false;
            ScanCallBackSetting that = (ScanCallBackSetting) o;
            // Compared by the three values only, so separate instances with the same size and
            // flags make their settings equal.
            return resultListSize == that.resultListSize
                    && needFilterRepeat == that.needFilterRepeat
                    && needEveryDeviceMainThreadCallback == that.needEveryDeviceMainThreadCallback;
        }

        @Override
        public int hashCode() {
            // Hashes the same three values that equals compares, which keeps the enclosing
            // ScanSetting hash consistent.
            return Objects.hash(resultListSize, needFilterRepeat,
                    needEveryDeviceMainThreadCallback);
        }
    }
}

/*
 * Holds the immutable rules of one scan request, built through its Builder, together with the
 * ScanFilter that applies them. isNeedFilter, isMacEqual and isDeviceNamesEmpty answer the rule
 * checks for that filter. Equality covers every rule and option but not the filter, so configs
 * built from the same values compare equal.
 */
package com.android.scancenter.scan.setting;

import com.android.scancenter.scan.fliter.ScanFilter;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * The rules a scan request filters devices with (MAC, names, service UUIDs), its timeout and its
 * batch options. With no rule set, every device passes.
 */
public class BleScanRuleConfig {

    private final String mac;
    private final String[] deviceNames;
    private final boolean fuzzy;
    private final UUID[] serviceUuids;
    private final long scanTimeOut;
    private final long batchDelayReport;
    private final boolean batchLegacy;
    /**
     * One filter per config, created with a reference to this config; it takes no part in equals
     * or hashCode.
     */
    private final ScanFilter filter = new ScanFilter(this);

    private BleScanRuleConfig(Builder builder) {
        this.mac = builder.mac;
        this.deviceNames = builder.deviceNames;
        this.fuzzy = builder.fuzzy;
        this.serviceUuids = builder.serviceUuids;
        this.scanTimeOut = builder.scanTimeOut;
        this.batchDelayReport = builder.batchDelayReport;
        this.batchLegacy = builder.batchLegacy;
    }

    public boolean isNeedFilter() {
        // Empty arrays count as no rule. For example, setServiceUuids() with no arguments leaves a
        // length of 0, so a config with only that still needs no filter.
        return mac != null || !isDeviceNamesEmpty()
                || (serviceUuids != null && serviceUuids.length > 0);
    }

    public boolean isMacEqual(String deviceMac) {
        // Case is ignored, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF"; with no MAC rule,
        // nothing matches.
        return mac != null && mac.equalsIgnoreCase(deviceMac);
    }

    public boolean isDeviceNamesEmpty() {
        return deviceNames == null || deviceNames.length == 0;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public long getBatchDelayReport() {
        return batchDelayReport;
    }

    public boolean isBatchLegacy() {
        return batchLegacy;
    }

    public ScanFilter getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleScanRuleConfig)) return false;
        BleScanRuleConfig that = (BleScanRuleConfig) o;
        // Arrays compare by content and by order: names {"a","b"} and {"b","a"} make unequal
        // configs, while two separate arrays both holding {"a","b"} make equal ones.
        return fuzzy == that.fuzzy && scanTimeOut == that.scanTimeOut
                && batchDelayReport == that.batchDelayReport && batchLegacy == that.batchLegacy
                && Objects.equals(mac, that.mac) && Arrays.equals(deviceNames, that.deviceNames)
                && Arrays.equals(serviceUuids, that.serviceUuids);
    }

    @Override
    public int hashCode() {
        // Uses the same array content hashes as equals, so equal configs hash alike when used as
        // map keys.
        return Objects.hash(mac, Arrays.hashCode(deviceNames), fuzzy,
                Arrays.hashCode(serviceUuids), scanTimeOut, batchDelayReport, batchLegacy);
    }

    public static class Builder {
        private String mac;
        private String[] deviceNames;
        private boolean fuzzy;
        private UUID[] serviceUuids;
        private long scanTimeOut;
        private long batchDelayReport;
        private boolean batchLegacy;

        public Builder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        /**
         * fuzzy compares the names without regard to case.
         */
        public Builder setDeviceNames(boolean fuzzy, String... deviceNames) {
            this.fuzzy = fuzzy;
            // The array is kept as passed, not copied, through to the built config, so changing it
            // afterwards changes that config and its hash.
            this.deviceNames = deviceNames;
            return this;
        }

        public Builder setServiceUuids(UUID... serviceUuids) {
            this.serviceUuids = serviceUuids;
            return this;
        }

        /**
         * In milliseconds; 0 or less never stops the scan on its own.
         */
        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        /**
         * For mode 3: the report delay of hardware batches in milliseconds, and whether a device
         * without hardware batching may still batch (results are then buffered one by one).
         */
        public Builder setBatch(long batchDelayReport, boolean batchLegacy) {
            this.batchDelayReport = batchDelayReport;
            this.batchLegacy = batchLegacy;
            return this;
        }

        public BleScanRuleConfig build() {
            // Each call makes a new config from the builder's current values; setters called later
            // on the builder leave configs already built unchanged.
            return new BleScanRuleConfig(this);
        }
    }
}

/*
 * Decides whether a scanned BLE device is reported, using the rule config. With filtering off
 * every device passes. With it on, a device passes on an equal MAC, then a matching name, then a
 * shared service UUID, and is rejected with null otherwise.
 */
package com.android.scancenter.scan.fliter;

import android.os.ParcelUuid;

import com.android.scancenter.scan.data.BleDevice;
import com.android.scancenter.scan.setting.BleScanRuleConfig;

import java.util.UUID;

public class ScanFilter implements Filter<BleDevice> {

  private final BleScanRuleConfig config;

  public ScanFilter(BleScanRuleConfig config){
    this.config = config;
  }

  @Override
  public FilterResult<BleDevice> accept(BleDevice device) {


    if (config.isNeedFilter()) {
       return  filterCheck(config,device);
    } else {
      return new FilterResult<BleDevice>(device);
    }
  }

  private FilterResult<BleDevice> filterCheck(BleScanRuleConfig config, BleDevice data) {

    if (config.isMacEqual(data.getMac())) {
      // Only a MAC match sets the second result flag; name and UUID matches use the one-argument
      // constructor.
      return new FilterResult<BleDevice>(data,true);
    } else if (matchDeviceName(config, data)) {
      return new FilterResult<BleDevice>(data);
    } else if (checkServiceUUID(config, data)) {
      return new FilterResult<BleDevice>(data);
    } else {
      return null;
    }
  }


  /**
   * whether the device name matches one of the configured names or not
   */
  private boolean matchDeviceName(BleScanRuleConfig config, BleDevice data) {

    // A device with no name, or a config without names, never matches by name.
    if (!config.isDeviceNamesEmpty() && data.getName() != null) {
      String[] names = config.getDeviceNames();
      for (String name : names) {
        if (checkRequestAndDeviceName(name, data.getName(), config.isFuzzy())) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean checkRequestAndDeviceName(String name, String deviceName, boolean fuzzy) {

    // With the config's fuzzy flag set, names match ignoring case, so "Band" matches "BAND";
    // otherwise they must be exactly equal.
    if (config.isFuzzy()) {
      return name.equalsIgnoreCase(deviceName);
    } else {
      return name.equals(deviceName);
    }
  }

  /**
   * whether one of the device's service UUIDs matches the configured ones
   */
  private boolean checkServiceUUID(BleScanRuleConfig config, BleDevice data) {

    boolean hasUUID = false;
    UUID[] uuids = config.getServiceUuids();
    // Both the configured UUIDs and the device's UUIDs must be non-empty, and any single shared
    // UUID is enough for a match.
    if (uuids != null && uuids.length > 0 && data.getDevice() != null) {
      ParcelUuid[] parcelUuids = data.getDevice().getUuids();
      if (parcelUuids != null && parcelUuids.length > 0) {
        hasUUID = checkUUID(uuids, parcelUuids);
      }
    }
    return hasUUID;
  }

  private boolean checkUUID(UUID[] uuids, ParcelUuid[] parcelUuids) {

    for (UUID uuid : uuids) {
      for (ParcelUuid parcelUuid : parcelUuids) {
        if (uuid.equals(parcelUuid.getUuid())) {
          return true;
        }
      }
    }
    return false;
  }

}

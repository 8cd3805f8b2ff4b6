/*
 * Requires the fine location permission, checked through ContextUtils, before the chain may
 * continue; without it the callback gets a failed start and a location-permission error, and the
 * chain stops.
 */
package com.android.scancenter.scan.chain;

import android.Manifest;

import com.android.scancenter.scan.exception.BleLocationPermissionError;
import com.android.scancenter.scan.util.ContextUtils;

public class LocationPermissionInterceptor implements ScanPreInterceptor {

  @Override
  public boolean intercept(Chain chain) {

    if (ContextUtils.hasSelfPermission(
        Manifest.permission.ACCESS_FINE_LOCATION, chain.context())) {
      return chain.process();
    } else {
      chain.callback().onStart(false);
      chain.callback().onFailed(new BleLocationPermissionError());
      return false;
    }
  }
}

/*
 * Lets the chain continue only when a Bluetooth adapter exists and is switched on; otherwise it
 * reports a failed start with a disabled-scan error.
 */
package com.android.scancenter.scan.chain;

import android.bluetooth.BluetoothAdapter;

import com.android.scancenter.scan.exception.BleDisableScanError;

public class BlueToolsAdapterInterceptor implements ScanPreInterceptor {

  @Override
  public boolean intercept(Chain chain) {

    if (isBleEnable()) {
      return chain.process();
    } else {
      chain.callback().onStart(false);
      chain.callback().onFailed(new BleDisableScanError(false, null));
      return false;
    }
  }

  private boolean isBleEnable() {

    BluetoothAdapter instance = BluetoothAdapter.getDefaultAdapter();
    // A device without Bluetooth has no default adapter and is treated as disabled.
    if (instance == null) {
      return false;
    } else {
      return instance.isEnabled();
    }
  }
}

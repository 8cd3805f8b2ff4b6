/*
 * Requires both the BLUETOOTH and BLUETOOTH_ADMIN permissions before the chain may continue, and
 * reports a permission error through the callback when either is missing.
 */
package com.android.scancenter.scan.chain;

import android.Manifest;
import android.content.pm.PackageManager;

import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.exception.BlePermissionException;

public class BluePermissionInterceptor implements ScanPreInterceptor {

  @Override
  public boolean intercept(Chain chain) {

    boolean isBluePermission = checkBluePermission(chain);
    if (isBluePermission) {
      return chain.process();
    } else {
      BleScanCallback callback = chain.callback();
      callback.onStart(false);
      callback.onFailed(new BlePermissionException());
      return false;
    }
  }

  private boolean checkBluePermission(Chain chain) {

    PackageManager pm = chain.context().getPackageManager();
    String packageName = chain.context().getPackageName();
    // A null package manager counts as no permission, and the admin check runs only after the
    // basic permission is found granted, because && stops at the first false.
    return pm != null && pm.checkPermission(Manifest.permission.BLUETOOTH,
        packageName) == PackageManager.PERMISSION_GRANTED
        && pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN,
        packageName) == PackageManager.PERMISSION_GRANTED;
  }
}

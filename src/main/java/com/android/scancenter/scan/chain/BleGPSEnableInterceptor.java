/*
 * Lets the scan continue only while location service is enabled; otherwise the callback gets a
 * failed start and a GPS-disabled error, and the chain ends with false.
 */
package com.android.scancenter.scan.chain;

import com.android.scancenter.scan.exception.BleGPSDisableError;
import com.android.scancenter.scan.util.ContextUtils;

public class BleGPSEnableInterceptor implements ScanPreInterceptor {

  @Override
  public boolean intercept(Chain chain) {

    if (ContextUtils.isGPSEnable(chain.context())) {
      return chain.process();
    } else {
      chain.callback().onStart(false);
      chain.callback().onFailed(new BleGPSDisableError());
      return false;
    }
  }
}

package com.android.scancenter.scan.chain;

import android.content.Context;

import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.setting.ScanSetting;

public interface ScanPreInterceptor {

  /**
   * Checks one precondition of the scan and either passes on to the rest of the chain or stops it.
   */
  boolean intercept(Chain chain);

  /**
   * Gives an interceptor the scan request and process(), which runs the remaining interceptors and
   * returns their result.
   */
  interface Chain {

    Context context();

    ScanSetting setting();

    BleScanCallback callback();

    boolean process();
  }
}

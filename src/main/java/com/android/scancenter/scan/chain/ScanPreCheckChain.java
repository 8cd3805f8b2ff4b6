/*
 * Walks an ordered list of pre-scan interceptors through immutable chain nodes that share one
 * context, callback and setting, each node pointing at the next interceptor to run.
 */
package com.android.scancenter.scan.chain;

import android.content.Context;

import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.setting.ScanSetting;

import java.util.List;

public class ScanPreCheckChain implements ScanPreInterceptor.Chain {

  private final int index;
  private final List<ScanPreInterceptor> interceptors;
  private final Context context;
  private final BleScanCallback callback;
  private final ScanSetting setting;

  public ScanPreCheckChain(int index, List<ScanPreInterceptor> interceptors, Context context,
      BleScanCallback callback, ScanSetting setting) {

    this.index = index;
    this.interceptors = interceptors;
    this.context = context;
    this.callback = callback;
    this.setting = setting;
  }

  @Override
  public Context context() {

    return context;
  }

  @Override
  public ScanSetting setting() {

    return setting;
  }

  @Override
  public BleScanCallback callback() {

    return callback;
  }

  @Override
  public boolean process() {

    // Each call builds the node for index + 1 and runs the interceptor at index. With three
    // interceptors, the third calls process on index 3, which returns true. So true means every
    // check passed, and an empty list passes at once.
    if (index < interceptors.size()) {
      ScanPreCheckChain preCheckChain =
          new ScanPreCheckChain(index + 1, interceptors, context, callback, setting);
      return interceptors.get(index).intercept(preCheckChain);
    }
    return true;
  }
}

/*
 * Throttles scan starts using the start times kept by the shared scanner API. When the rate is
 * acceptable, it starts the scan itself and then hands on to the rest of the chain. Otherwise the
 * failure reports the time elapsed since the first recorded start.
 */
package com.android.scancenter.scan.chain;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.scancenter.scan.api.BaseApiScanner;
import com.android.scancenter.scan.api.ScannerApi;
import com.android.scancenter.scan.exception.BleScanTooFrequentException;
import com.android.scancenter.scan.util.ContextUtils;

import java.util.List;

public class BleScanIntervalCheckInterceptor implements ScanPreInterceptor {

  static final long EXCESSIVE_SCANNING_PERIOD_MS = 30000L;

  private final ScannerApi api;

  public BleScanIntervalCheckInterceptor(ScannerApi api) {
    this.api = api;
  }

  @Override
  public boolean intercept(Chain chain) {

    if (!isScanningTooFrequently()) {
      // Off the main thread the scan is posted to the main looper, so it runs later while
      // process() is called at once.
      if (ContextUtils.isMainThread()) {
        api.scan(chain.setting(), chain.callback());
      } else {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            api.scan(chain.setting(), chain.callback());
          }
        });
      }
      return chain.process();
    } else {
      chain.callback().onStart(false);
      chain.callback().onFailed(
          new BleScanTooFrequentException(SystemClock.elapsedRealtime() - api.getLastScanTimeList()
              .get(0)));
    }
    return false;
  }

  /**
   * From Android N on, at least five scans started within the scanning period count as too frequent.
   */
  synchronized boolean isScanningTooFrequently() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      List<Long> list = api.getLastScanTimeList();
      if (list.size() < BaseApiScanner.MAX_RECORD_SIZE) {
        return false;
      }
      // With a full record, starts count as too frequent when the first recorded one is under 30 s
      // old. For example, a first start at 100000 ms and a current time of 120000 ms give 20000 <
      // 30000, so the result is true.
      return (SystemClock.elapsedRealtime() - list.get(0)) < EXCESSIVE_SCANNING_PERIOD_MS;
    } else {
      return false;
    }
  }
}

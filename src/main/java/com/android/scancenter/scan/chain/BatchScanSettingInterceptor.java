/*
 * Lets every request other than a batch scan continue down the pre-check chain. A batch scan
 * continues only when the device can serve it. Otherwise the callback gets a failed start and an
 * unsupported-type error.
 */
package com.android.scancenter.scan.chain;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.android.scancenter.scan.exception.BleIllegalTypeError;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.util.BleAdapterWrapper;

public class BatchScanSettingInterceptor implements ScanPreInterceptor {

  @Override
  public boolean intercept(Chain chain) {

    ScanSetting setting = chain.setting();
    // scan mode 3 requests batch scanning
    if (setting.getScanMode() == 3) {
      BleAdapterWrapper adapterWrapper = new BleAdapterWrapper(BluetoothAdapter.getDefaultAdapter());
      // Hardware batching is queried only from Lollipop on. Without it, the config's legacy-batch
      // flag can still let the request through.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapterWrapper.isOffloadedScanBatchingSupported()) {
        return chain.process();
      }
      if (chain.setting().getConfig().isBatchLegacy()) {
        return chain.process();
      } else {
        chain.callback().onStart(false);
        chain.callback().onFailed(new BleIllegalTypeError("当前设备 不支持蓝牙批量扫描"));
        return false;
      }

    }
    return chain.process();
  }
}

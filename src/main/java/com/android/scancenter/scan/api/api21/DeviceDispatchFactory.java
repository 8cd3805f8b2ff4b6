/*
 * Picks the dispatcher that sits between system scan results and a caller's BleScanCallback, based
 * on the setting's scan mode. Mode 3, the batch mode, needs an AbsBleBatchScanCallBack and gets a
 * BatchDeviceDispatchCallback. Every other mode gets a RemoveRepeatDeviceCallback. A null result
 * means the request was refused and its callback has already been told.
 */
package com.android.scancenter.scan.api.api21;

import com.android.scancenter.scan.api.BaseApiScanner;
import com.android.scancenter.scan.callback.AbsBleBatchScanCallBack;
import com.android.scancenter.scan.callback.BatchDeviceDispatchCallback;
import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.callback.DeviceDispatchCallBack;
import com.android.scancenter.scan.callback.RemoveRepeatDeviceCallback;
import com.android.scancenter.scan.exception.BleIllegalTypeError;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.statistics.AbsStatisticsCallBack;

/*
 * 描述：用于设备过滤的工厂类
 *
 *
 */
public class DeviceDispatchFactory {
    public static DeviceDispatchCallBack create(ScanSetting setting,
                                         BleScanCallback callback,
                                         BaseApiScanner.ScanMainHandler mainHandler,
                                         BaseApiScanner.ScanHandler scanHandler){

        // Non-batch modes accept any callback, including a statistics wrapper, because
        // RemoveRepeatDeviceCallback only needs the BleScanCallback methods.
        if (setting.getScanMode() != 3){
            return new RemoveRepeatDeviceCallback(callback,mainHandler,setting.getCallBackSetting());
        }else {

            // batch 模式下需要取出被统计回调包装的原始回调
            if (callback instanceof AbsStatisticsCallBack) {
                return checkCallbackType(setting, ((AbsStatisticsCallBack) callback).getBleScanCallback(),
                        mainHandler, scanHandler);
            } else {
                return checkCallbackType(setting, callback, mainHandler, scanHandler);
            }
        }
    }

    private static DeviceDispatchCallBack checkCallbackType(ScanSetting setting,
                                                            BleScanCallback callback,
                                                            BaseApiScanner.ScanMainHandler mainHandler,
                                                            BaseApiScanner.ScanHandler scanHandler){

        if (callback instanceof AbsBleBatchScanCallBack){
            return new BatchDeviceDispatchCallback((AbsBleBatchScanCallBack)callback,
                    mainHandler,setting.getCallBackSetting(),scanHandler);
        }
        // The refusal is reported as onStart(false) followed by onFailed, and
        // cacheSettingAndCallback then registers nothing for the null return. When the callback
        // came out of a statistics wrapper, these calls reach the inner callback, not the wrapper.
        callback.onStart(false);
        callback.onFailed(new BleIllegalTypeError(" batch scan callback ," +
                "please use AbsBleBatchScanCallBack "));
        return null;
    }

}

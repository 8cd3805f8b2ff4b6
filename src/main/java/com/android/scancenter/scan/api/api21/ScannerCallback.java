/*
 * Turns the platform ScanCallback events into Handler messages, so results and failures are
 * handled on the handler's thread rather than on the one the system calls back on. Each message
 * carries the scan mode in arg1, which lets the receiver find that mode's requests. A what of 0
 * carries one BleDevice in obj, 1 is a failure with the error code in arg2, and 16 carries the raw
 * ScanResult list.
 */
package com.android.scancenter.scan.api.api21;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Message;

import com.android.scancenter.scan.data.BleDevice;

import java.util.List;

class ScannerCallback extends ScanCallback {
    private final Handler threadHandler;
    private final int mode;
    /**
     * Holds the last batch that was forwarded, and is used only to drop a repeated delivery.
     */
    private List<ScanResult> preScanResultList;

    public ScannerCallback(int mode,Handler threadHandler) {
        this.mode = mode;
        this.threadHandler = threadHandler;
    }

    @Override
    public void onScanFailed(int errorCode) {
        Message message = threadHandler.obtainMessage();
        message.what = 1;
        message.arg2 = errorCode;
        message.arg1 = mode;
        threadHandler.sendMessage(message);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result == null){
            return;
        }

        Message message = threadHandler.obtainMessage();
        message.what = 0;
        // A result without a scan record still becomes a BleDevice, with a null record, instead of
        // being dropped.
        byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        message.obj = new BleDevice(result.getDevice(),result.getRssi(),scanRecord,result.getTimestampNanos());
        message.arg1 = mode;
        threadHandler.sendMessage(message);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        if (results != null && !results.isEmpty()) {
            // 去掉连续时间戳相同的数据
            if(this.preScanResultList == null ||
                    this.preScanResultList.size() != results.size() ||
                    this.preScanResultList.get(0).getTimestampNanos() !=
                            results.get(0).getTimestampNanos()) {
                // Only size and first timestamp are compared, so a new list of the same size whose
                // first entry has the same timestamp counts as a repeat and is not sent.
                this.preScanResultList = results;

                Message message = threadHandler.obtainMessage();
                message.what = 16;
                message.obj = results;
                message.arg1 = mode;
                threadHandler.sendMessage(message);
            }
        }
    }
}

/*
 * Reads this app's traffic below Android O by parsing the kernel's /proc/net/xt_qtaguid/stats
 * table. The constructor seeds the shared totalUnit from CIP storage, and parses the table only
 * when no received or sent bytes were stored. Each updateTotalTraffic call parses a fresh snapshot
 * into a new unit and passes it, with the caller's daily unit, to calIncreaseTraffic.
 */
package com.meituan.metrics.traffic;

import android.text.TextUtils;

import com.meituan.android.common.kitefly.CatchException;
import com.meituan.metrics.util.BasicTrafficUnit;
import com.sankuai.common.utils.NumberUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SystemTrafficProviderV25 extends SystemTrafficProvider {

    private final String QTAGUID_UID_STATS = "/proc/net/xt_qtaguid/stats";

    private final CatchException exception = new CatchException("SystemTrafficV25", 1, 300000L);

    /**
     * Volatile so a thread calling updateTotalTraffic sees the flag set at the end of
     * construction; until then, updates return at once.
     */
    private volatile boolean isInit;

    public SystemTrafficProviderV25() {
        //初始化 buffer 先加载已有的
        BasicTrafficUnit.initFromCIP(
                CIPS_CH_LAST_TRAFFIC_STATS,
                totalUnit);
        if (totalUnit.rxBytes == 0 && totalUnit.txBytes == 0) {
            // 从系统统计
            parseTotalTrafficFromQtaguid(totalUnit);
        }
        isInit = true;
    }

    @Override
    public void updateTotalTraffic(BasicTrafficUnit dailyUnit) {

        if (!isInit) return;
        //查询当日流量增量信息
        BasicTrafficUnit dayIncrementUnit = new BasicTrafficUnit();

        parseTotalTrafficFromQtaguid(dayIncrementUnit);

        calIncreaseTraffic(dayIncrementUnit, dailyUnit);
    }

    /**
     * 从 /proc/net/xt_qtaguid/stats 解析当前 uid 的流量并累加到 total
     *
     * @param total
     */
    private void parseTotalTrafficFromQtaguid(BasicTrafficUnit total) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(QTAGUID_UID_STATS), "UTF-8"), 4096);
            // 忽略第一行内容
            String line = bufferedReader.readLine();
            // The header line must be non-empty for the loop to start. At end of file readLine
            // returns null, the split below throws inside the inner try, and the loop test then
            // stops on the null line.
            while (!TextUtils.isEmpty(line)) {

                line = bufferedReader.readLine();
                try {
                    // A short line or a non-numeric uid throws here and is skipped; only rows for
                    // this uid with tag 0x0 are counted.
                    String[] split = line.split(" ");
                    // 第4列对应的是uid，第6， 8列对应的分别是receive bytes和send bytes。
                    if (Integer.parseInt(split[3]) == uid && TextUtils.equals(split[2], "0x0")) {
                        // 格式: idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets ...
                        String device = split[1];
                        // Loopback rows and rows without an interface name are left out.
                        if (TextUtils.isEmpty(device)
                                | TextUtils.equals(device, "lo")
                        ) {
                            continue;
                        }
                        long rx = NumberUtils.parseLong(split[5], 0);
                        long tx = NumberUtils.parseLong(split[7], 0);
                        long increaseBytes = rx + tx;
                        // wlan0 and p2p0 count as Wi-Fi, and any other interface as mobile; a
                        // wlan0 row with rx 100 and tx 50 adds 150 to wifiBytes and total, 100 to
                        // rxBytes and 50 to txBytes.
                        switch (device) {
                            case "wlan0":
                            case "p2p0":
                                total.wifiBytes += increaseBytes;
                                break;
                            default:
                                total.mobileBytes += increaseBytes;
                        }
                        total.rxBytes += rx;
                        total.txBytes += tx;
                        total.total += increaseBytes;

                        // Column cnt_set equal to 1 means foreground; any other value goes to
                        // background.
                        boolean isForeground = TextUtils.equals(split[4], "1");
                        if (isForeground) {
                            total.foregroundBytes += increaseBytes;
                        } else {
                            total.backgroundBytes += increaseBytes;
                        }
                    }
                } catch (Throwable e) {
                    //ignore
                }
            }
        } catch (Throwable e) {
            // Open or read failures are reported, not thrown, keeping whatever was already added
            // to total.
            exception.reportException(e);
        } finally {
            if(bufferedReader!=null)
                try {
                    bufferedReader.close();
                } catch (Throwable e) {
                    //ignore
                }
        }

    }
}

/*
 * Reads this app's traffic on Android O and later from NetworkStatsManager summaries. Both the
 * constructor and updateTotalTraffic call querySummary once for Wi-Fi and once for mobile, over
 * the same window starting at time 0, and add this uid's buckets into one unit. The constructor
 * fills the shared totalUnit only when CIP storage holds no received or sent bytes. Updates build
 * a fresh unit, pass it to calIncreaseTraffic and save the caller's daily unit under a per-date
 * key.
 */
package com.meituan.metrics.traffic;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.meituan.android.common.kitefly.CatchException;
import com.meituan.metrics.util.BasicTrafficUnit;
import com.meituan.metrics.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

class SystemTrafficProviderV26Plus extends SystemTrafficProvider {

    private final NetworkStatsManager manager;

    /**
     * Query duration in milliseconds above which a timeout is reported.
     */
    private final int TIMEOUT_THRESHOLD_MS = 500;

    private final CatchException exception = new CatchException("SystemTrafficV26Plus", 1, 300000L);

    private volatile boolean isInit;

    SystemTrafficProviderV26Plus(Context context) {
        // If this is null, every later query throws NullPointerException, which querySummary
        // reports under key NPE.
        manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

        //初始化内存
        BasicTrafficUnit.initFromCIP(
                CIPS_CH_LAST_TRAFFIC_STATS,
                totalUnit);
        if (totalUnit.rxBytes == 0 && totalUnit.txBytes == 0) {
            // 从系统统计
            long endMs = System.currentTimeMillis();
            querySummary(ConnectivityManager.TYPE_WIFI, endMs, totalUnit);
            querySummary(ConnectivityManager.TYPE_MOBILE, endMs, totalUnit);
        }
        isInit = true;
    }

    /**
     * 查询指定网络类型从 0 到 endMs 的流量汇总，累加当前 uid 的流量到 unit
     *
     * @param type
     * @param endMs
     * @param unit
     */
    private void querySummary(int type, long endMs, BasicTrafficUnit unit) {
        // Duration is timed on the SNTP-based clock, while the query window uses the device clock.
        long start = TimeUtil.currentTimeMillisSNTP();
        long end = -1;
        NetworkStats statsSummary = null;
        try {
            // 由于此API1次只能返回一类网络的流量（WIFI/ MOBILE），故调用2次累加。
            statsSummary = manager.querySummary(type, null, 0, endMs);
            if (statsSummary != null) {
                while (statsSummary.hasNextBucket()) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    statsSummary.getNextBucket(bucket);
                    int uid = bucket.getUid();
                    // Buckets of other uids are skipped.
                    if (uid != this.uid) continue;
                    unit.txBytes += bucket.getTxBytes();
                    unit.rxBytes += bucket.getRxBytes();
                    // A foreground bucket state adds to foregroundBytes and any other state to
                    // backgroundBytes, while the type argument picks wifiBytes or mobileBytes.
                    long increaseBytes = bucket.getTxBytes() + bucket.getRxBytes();
                    // 此处只能获取Fg和Bg及其他流量，无法区分Fg/Bg上屏情况
                    if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                        unit.foregroundBytes += increaseBytes;
                    } else {
                        unit.backgroundBytes += increaseBytes;
                    }
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        unit.wifiBytes += increaseBytes;
                    } else {
                        unit.mobileBytes += increaseBytes;
                    }
                    unit.total += increaseBytes;
                }
            }
        } catch (Throwable err) {
            Map<String, String> extMap = new HashMap<>();
            if (err instanceof NullPointerException) {
                extMap.put("key", "NPE");
            } else {
                extMap.put("key", "others");
            }
            exception.reportException(err, extMap);
        } finally {
            end = TimeUtil.currentTimeMillisSNTP();
            long dur = end - start;
            // Runs after success or failure: start 1000 and end 1600 give dur 600, over the 500 ms
            // limit, so a timeout is reported with elapsedTime 600.
            if (dur > TIMEOUT_THRESHOLD_MS) {
                Map<String, String> extMap = new HashMap<>();
                extMap.put("elapsedTime", String.valueOf(dur));
                extMap.put("key", "timeout");
                exception.reportException(extMap);
            }
            // Closed in finally so the result is released even when iteration throws.
            if (statsSummary != null) statsSummary.close();
        }
    }

    @Override
    public void updateTotalTraffic(BasicTrafficUnit dailyUnit) {

        if (!isInit) return;
        BasicTrafficUnit dayIncrementUnit = new BasicTrafficUnit();
        // The key includes today's date, so each day's unit is stored under its own entry.
        String key = CIPS_CH_SYS_TRAFFIC + TimeUtil.currentDate();

        // One endMs for both queries keeps the Wi-Fi and mobile windows identical.
        long endMs = System.currentTimeMillis();
        querySummary(ConnectivityManager.TYPE_WIFI, endMs, dayIncrementUnit);
        querySummary(ConnectivityManager.TYPE_MOBILE, endMs, dayIncrementUnit);

        calIncreaseTraffic(dayIncrementUnit, dailyUnit);

        BasicTrafficUnit.saveToCIP(key, dailyUnit);
    }

}

/*
 * Idle task that reports how often each channel and category was used over at most the last 30
 * days. It runs only when the controller enables it and a reporter exists, at most once per
 * configured number of days. execute derives the window from the stored birthday, then sends one
 * "cips.frequency" event per channel and category with a non-empty record set.
 */
package com.meituan.android.cipstorage;

import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 频次上报
 */
class CIPSFrequencyReportTask extends CIPSIdleTaskManager.IdleTask {

    /**
     * Upper bound, in days, on the reporting window.
     */
    private final static int FREQUENCY_WINDOW = 30;

    @Override
    boolean isEnable(ICIPSStrategyController controller) {
        return controller.enableFrequencyReport() && CIPStorageContext.reporter != null;
    }

    @Override
    protected long minIntervalSec(ICIPSStrategyController controller) {
        int frequencyReportIntervalInDay = controller.frequencyReportInterval();
        // A non-positive interval means 7 days, which is 604800 seconds.
        if (frequencyReportIntervalInDay <= 0) frequencyReportIntervalInDay = 7;
        return frequencyReportIntervalInDay * 86400L;
    }

    @Override
    void execute(ICIPSStrategyController controller) {
        throwIfCanceled();

        int today = CIPUtil.getTodayStampAsInt();
        CIPSInfoManager infoManager = CIPSInfoManager.manager();
        int cipsBirthDay = infoManager.getBirthday();
        // A stored birthday later than today triggers updateBirthDayIfNeed(true) and skips
        // reporting for this run.
        if (cipsBirthDay > today) {
            infoManager.updateBirthDayIfNeed(true);
            return;
        }

        // Both ends count, so a birthday equal to today gives a window of 1; anything above 30 is
        // capped.
        int effectiveDays = today - cipsBirthDay + 1;
        if (effectiveDays > FREQUENCY_WINDOW) effectiveDays = FREQUENCY_WINDOW;

        List<Pair<String, Set<String>>> stat = CIPSInfoManager.manager().getAllChannelFrequency(effectiveDays);
        for (Pair<String, Set<String>> frequency : stat) {
            // Keys are expected as "channel#category"; "a#b#c" splits into 3 parts and is skipped.
            String[] components = frequency.first.split("#");
            if (components.length != 2) continue;
            Set<String> records = frequency.second;
            int recordsSize = records.size();
            if (recordsSize <= 0) continue;

            Map<String, Object> params = new HashMap<>();
            params.put("channel", components[0]);
            params.put("category", components[1]);
            params.put("effective", cipsBirthDay);
            params.put("record", formatRecords(records));
            params.put("size", recordsSize);
            params.put("window", effectiveDays);
            // Example: 6 records over a 30-day window give a frequency of 0.2.
            params.put("frequency", recordsSize / (double) effectiveDays);
            CIPStorageContext.report("cips.frequency", params);
            // Cancellation is checked between events, so a canceled run stops after the current
            // report.
            throwIfCanceled();
        }
    }

    private String formatRecords(Set<String> records) {
        StringBuilder builder = new StringBuilder();
        for (String item : records) {
            builder.append(item).append(',');
        }
        // Drops the trailing comma; execute only calls this with a non-empty set, and an empty one
        // would make substring(0, -1) throw.
        return builder.substring(0, builder.length() - 1);
    }

    @Override
    String taskName() {
        return "report.frequency";
    }
}

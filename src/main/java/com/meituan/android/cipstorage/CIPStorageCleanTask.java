/*
 * Idle task that trims LRU storage groups to size thresholds. execute first copies the
 * controller's per-group strategies into the static settings map. It then cleans each configured
 * group: the files directly under the group root are ordered by score, kept while their total fits
 * the threshold and deleted otherwise, except for white-listed entries. A single clean record is
 * reported when anything was deleted.
 */
package com.meituan.android.cipstorage;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Clean files
 */
final class CIPStorageCleanTask extends CIPSIdleTaskManager.IdleTask {

    /**
     * Static, so settings outlive one run; a group stays configured until a strategy disables it,
     * and a run with a null or empty strategy set reuses earlier thresholds.
     */
    final static Map<CIPSLRUGroup, CIPSLRUGroup.Settings> lruSettings = new HashMap<>();

    @Override
    boolean isEnable(ICIPSStrategyController controller) {
        return controller.enableStorageClean();
    }

    @Override
    public void execute(ICIPSStrategyController controller) {
        throwIfCanceled();
        Set<ICIPSStrategyController.LRUStrategy> cleanStrategy = controller.channelStorageCleanStrategy();
        if (cleanStrategy != null && !cleanStrategy.isEmpty()) {
            for (ICIPSStrategyController.LRUStrategy strategy : cleanStrategy) {
                if (!strategy.enableLRU) {
                    lruSettings.remove(strategy.group);
                } else {
                    // Reusing an existing Settings overwrites only the threshold and leaves other
                    // fields, such as the scorer, as they were.
                    CIPSLRUGroup.Settings lruSettings = CIPStorageCleanTask.this.lruSettings.get(strategy.group);
                    if (lruSettings == null) {
                        lruSettings = new CIPSLRUGroup.Settings();
                        CIPStorageCleanTask.this.lruSettings.put(strategy.group, lruSettings);
                    }
                    lruSettings.threshold = strategy.threshold;
                }
            }
        }

        throwIfCanceled();
        List<String> whiteList = controller.cleanWhiteList();
        long cleaned = 0L;
        for (Map.Entry<CIPSLRUGroup, CIPSLRUGroup.Settings> entry : lruSettings.entrySet()) {
            CIPSLRUGroup.Settings settings = entry.getValue();
            // Groups without their own scorer are ranked by ICIPSFileScorer.DEFAULT.
            ICIPSFileScorer scorer = (settings.scorer != null) ? settings.scorer : ICIPSFileScorer.DEFAULT;
            cleaned += cleanIfNeed(entry.getKey(), settings.threshold, scorer, whiteList);
            throwIfCanceled();
        }

        if (cleaned > 0L) {
            // Only the deleteFileR totals summed over all groups are reported, once, and only when
            // positive.
            CIPStorageContext.reportCleanRecord("storage", cleaned, null);
        }
    }

    private long cleanIfNeed(CIPSLRUGroup group, long threshold, final ICIPSFileScorer scorer, List<String> whiteList) {
        long cleaned = 0L, free = 0L;
        Set<File> fileOrder = getOrderedFiles(group, scorer);
        for (File file : fileOrder) {
            long fileSize = CIPUtil.getFileSize(file);
            // Greedy fit in score order. Example: threshold 100 and sizes 60, 50, 30 keep 60,
            // delete 50 (60 + 50 > 100), then keep 30 (60 + 30 = 90).
            if (free + fileSize > threshold) {
                cleaned += FileUtil.deleteFileR(file, whiteList);
            } else {
                free += fileSize;
            }
        }
        return cleaned;
    }

    private Set<File> getOrderedFiles(final CIPSLRUGroup group, final ICIPSFileScorer scorer) {
        // Only the direct children of the group root are ranked; a missing or empty root gives an
        // empty set.
        File[] files = new File(CIPUtil.lruGroupRootPath(group)).listFiles();
        if (files == null || files.length < 1) {
            return Collections.emptySet();
        }
        TreeSet<File> treeFiles = new TreeSet<>(new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                // Subtracting o1's score from o2's puts higher scores first, so they are kept
                // first.
                int order = (int) (scorer.getScore(group, o2) - scorer.getScore(group, o1));
                // Breaking ties by path keeps distinct files from comparing as 0, so the TreeSet
                // never drops one as a duplicate.
                return order == 0 ? o2.compareTo(o1) : order;
            }
        });
        treeFiles.addAll(Arrays.asList(files));
        return treeFiles;
    }

    @Override
    String taskName() {
        return "clean.storage";
    }
}

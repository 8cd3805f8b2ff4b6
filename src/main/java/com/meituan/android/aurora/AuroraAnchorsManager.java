/*
 * Process-wide singleton that records anchor names for task ids and starts tasks. Anchors are
 * stored in AuroraAnchorsRuntime; start runs a task on the main thread and then asks the runtime
 * to run the block runnable for its id.
 */
package com.meituan.android.aurora;

import java.util.List;

class AuroraAnchorsManager {

    /**
     * 单例对象
     */
    private volatile static AuroraAnchorsManager sInstance;

    /**
     * 禁止使用空构造方法
     */
    private AuroraAnchorsManager() {
    }

    /**
     * 获取实例对象
     */
    static AuroraAnchorsManager getInstance() {
        synchronized (AuroraAnchorsManager.class) {
            if (sInstance == null) {
                synchronized (AuroraAnchorsManager.class) {
                    if (sInstance == null) {
                        sInstance = new AuroraAnchorsManager();
                    }
                }
            }
            return sInstance;
        }
    }

    /**
     * 添加Anchor
     */
    AuroraAnchorsManager addAnchor(int taskId, String anchor) {
        // Returns this so several anchors can be chained on the singleton.
        AuroraAnchorsRuntime.addAnchorTask(taskId, anchor);
        return this;
    }

    /**
     * 添加Anchors
     */
    AuroraAnchorsManager addAnchors(int taskId, List<String> anchors) {
        AuroraAnchorsRuntime.addAnchorTasks(taskId, anchors);
        return this;
    }

    /**
     * 任务开始运行
     */
    synchronized void start(int taskId, AuroraTask task) {
        // The main-thread check comes before the null check, so a null task off the main thread
        // fails the check first.
        AuroraUtils.assertMainThread();

        if (task == null) {
            throw new RuntimeException("can no run a task that was null !");
        }

        task.start();
        // After task.start() returns, any id except -2 triggers tryRunBlockRunnable.
        if (-2 != taskId) {
            AuroraAnchorsRuntime.tryRunBlockRunnable(taskId);
        }
    }
}

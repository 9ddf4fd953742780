package com.alvario.ezlib;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs queued tasks one after another on a single background thread. The runner stays busy
 * from start() until release(), which the opener calls when its result is shown.
 */
public class TaskRunner {

    private static final List<Runnable> queue = new ArrayList<>();
    private static Thread worker = null;
    private static volatile boolean busy = false;

    public static synchronized void add(TaskKind kind, Runnable task) {
        if (task != null) queue.add(task);
    }

    /**
     * Starts a worker over the queued tasks; tasks added while it runs are run too.
     */
    public static synchronized void start() {
        if (queue.isEmpty()) return;
        busy = true;
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Runnable task;
                    synchronized (TaskRunner.class) {
                        if (queue.isEmpty() || worker != Thread.currentThread()) {
                            if (worker == Thread.currentThread()) worker = null;
                            return;
                        }
                        task = queue.remove(0);
                    }
                    try {
                        task.run();
                    } catch (Exception e) {
                        busy = false;
                    }
                }
            }
        }, "TaskRunner");
        worker.start();
    }

    public static boolean isBusy() {
        return busy;
    }

    public static synchronized boolean isBackgroundThread() {
        return worker != null && worker == Thread.currentThread();
    }

    /**
     * Marks the runner free again.
     */
    public static void release() {
        busy = false;
    }

    /**
     * Drops the queued tasks and interrupts the running one.
     */
    public static synchronized void cancelAll() {
        queue.clear();
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        busy = false;
    }
}

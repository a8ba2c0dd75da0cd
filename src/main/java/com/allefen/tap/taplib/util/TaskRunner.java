/*
 * One process-wide instance dispatches Runnables by name. post gives each name its own
 * single-thread executor, created on first use and kept in a map, so tasks under one name keep
 * their order while tasks under different names run side by side. execute uses one shared cached
 * pool, and the main-looper methods post through a Handler. Every task is wrapped by logged, which
 * logs the name and catches RuntimeException, so a failing task neither ends its worker thread nor
 * crashes the main thread.
 */
package com.allefen.tap.taplib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The tap library's tasks. Posted tasks with the same name run one after another on a worker
 * thread of their own; executed tasks run at once on a shared pool; main and delayed tasks run on
 * the main looper.
 */
public final class TaskRunner {

    private static final String TAG = TaskRunner.class.getName();

    private static final TaskRunner instance = new TaskRunner();

    private final Map<String, ExecutorService> queues = new HashMap<>();

    private final ExecutorService pool = Executors.newCachedThreadPool();

    private TaskRunner() {
    }

    public static TaskRunner getInstance() {
        return instance;
    }

    /** Runs the task after the tasks posted earlier under the same name. */
    public void post(String name, Runnable task) {
        queue(name).execute(logged(name, task));
    }

    /** Runs the task on a pool thread, beside any others. */
    public void execute(String name, Runnable task) {
        pool.execute(logged(name, task));
    }

    public void postToMain(String name, Runnable task) {
        postDelayed(name, task, 0);
    }

    /** Runs the task on the main looper once the delay has passed. */
    public void postDelayed(String name, Runnable task, long delayMs) {
        // A new Handler is made per call. postToMain passes 0, yet the task still waits until the
        // main thread's current work has finished.
        new Handler(Looper.getMainLooper()).postDelayed(logged(name, task), delayMs);
    }

    /**
     * synchronized, so two threads posting a new name at once get the same executor rather than
     * two executors that would run in parallel.
     */
    private synchronized ExecutorService queue(String name) {
        ExecutorService queue = queues.get(name);
        if (queue == null) {
            // Core size 0, at most one thread and an unbounded queue: one worker runs the tasks in
            // order and exits after 30 idle seconds, and a new worker starts with the next task.
            // The executors stay in the map for the life of the process.
            queue = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            queues.put(name, queue);
        }
        return queue;
    }

    private static Runnable logged(final String name, final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "run " + name);
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger2.error(TAG, name, e);
                }
            }
        };
    }
}

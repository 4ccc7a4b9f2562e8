// Stand-in for the Minecraft server (Paper's host part; Minecraft can't be had here).
package com.meltador.stubs.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread, 20 ticks a second, and the BukkitScheduler. Between ticks the main thread runs
 * the jobs posted to it (console lines, sync calls); at each tick it runs the sync tasks that are
 * due and hands the due async ones to a pool (a repeating async task never overlaps itself).
 */
final class SchedulerImpl implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ConcurrentSkipListMap<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger poolThreads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + poolThreads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;
    private long ticksDone; // guarded by this: ticks whose tasks have all run
    private volatile boolean running = true;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final Consumer<? super BukkitTask> consumer;
        final long period;
        final boolean sync;
        final AtomicBoolean busy = new AtomicBoolean();
        volatile long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, Consumer<? super BukkitTask> consumer, long delay, long period, boolean sync) {
            if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
            if (runnable == null && consumer == null) throw new IllegalArgumentException("Task cannot be null");
            if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            this.plugin = plugin;
            this.runnable = runnable;
            this.consumer = consumer;
            this.period = period == 0 ? 1 : period;
            this.sync = sync;
            this.next = tick + Math.max(1, delay);
            tasks.put(id, this);
        }

        void run() {
            try {
                if (consumer != null) consumer.accept(this);
                else runnable.run();
            } catch (Throwable t) {
                LogManager.getRootLogger().warn("Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return plugin; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }
    }

    void start() {
        mainThread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Queues a job for the main thread, run before the next tick. */
    void post(Runnable job) {
        if (!running) throw new IllegalStateException("The server is stopped");
        jobs.add(job);
    }

    /** Blocks the caller until n more ticks have been run. */
    void waitTicks(int n) {
        if (isMainThread()) throw new IllegalStateException("waitTicks would block the main thread");
        synchronized (this) {
            long target = ticksDone + n;
            try {
                while (ticksDone < target && running) wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        long start = System.nanoTime();
        while (running) {
            long due = start + (tick + 1) * TICK_NANOS;
            try {
                for (long wait; running && (wait = due - System.nanoTime()) > 0; ) {
                    Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) runJob(job);
                }
            } catch (InterruptedException e) {
                break;
            }
            if (!running) break;
            // The missed ticks are dropped without any message, whereas the real server logs a
            // "Can't keep up!" warning when it falls this far behind.
            if (System.nanoTime() - due > 20 * TICK_NANOS) start = System.nanoTime() - tick * TICK_NANOS; // far behind: don't catch up
            heartbeat(++tick);
            synchronized (this) {
                ticksDone++;
                notifyAll();
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) {
            if (job instanceof Future) ((Future<?>) job).cancel(false);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    private void runJob(Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            LogManager.getRootLogger().error("Error on the main thread", t);
        }
    }

    private void heartbeat(long now) {
        for (Task t : tasks.values()) {
            if (t.cancelled || t.next > now) continue;
            if (t.period > 0) t.next = now + t.period;
            else tasks.remove(t.id);
            if (t.sync) {
                t.run();
            } else if (t.busy.compareAndSet(false, true)) {
                pool.execute(() -> {
                    try {
                        t.run();
                    } finally {
                        t.busy.set(false);
                    }
                });
            }
        }
    }

    /** Stops the main thread after its current job and the pool (waits for both unless called on the main thread). */
    void shutdown() {
        running = false;
        tasks.values().forEach(Task::cancel);
        jobs.add(() -> { });
        pool.shutdown();
        try {
            if (!isMainThread()) mainThread.join(10_000);
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new Task(plugin, task, null, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new Task(plugin, task, null, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new Task(plugin, task, null, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return new Task(plugin, task, null, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, null, delay, period, true);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        new Task(plugin, null, task, delay, period, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, null, delay, period, false);
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        new Task(plugin, null, task, delay, period, false);
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.get(taskId);
        if (t != null) t.cancel();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) {
            if (t.plugin == plugin) t.cancel();
        }
    }
}

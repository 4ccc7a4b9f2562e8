/*
 * Gives plugin code one set of scheduling calls that work on both Folia-style region-threaded
 * servers and plain Bukkit servers. Each public method first calls isFolia(), which probes the
 * server once and caches the answer. On Folia it also fills the static scheduler fields that the
 * later branches rely on. On Folia, work goes to the global, region, entity or async scheduler,
 * and the async calls are resolved reflectively by name and signature; otherwise it goes to the
 * Bukkit scheduler. Most methods return a CancelHandle that keeps the underlying task in an
 * AtomicReference, so cancelling clears the reference and later checks see it as cancelled. Delays
 * and periods are in ticks, and async Folia calls convert them at 50 ms per tick.
 */
package com.meltador.crashcore.folia;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * A static-only utility: all of its state lives in the static fields below and is shared by every
 * caller.
 */
public class CrashScheduler {
    /**
     * Filled only by isFolia() once it detects Folia. On plain Bukkit these five stay null, and
     * they are read only inside isFolia() branches.
     */
    private static GlobalRegionScheduler globalRegionScheduler = null;
    private static RegionScheduler regionScheduler = null;
    private static AsyncScheduler asyncScheduler = null;
    private static Method getPlayerSchedulerMethod = null;
    private static Method teleportAsyncMethod = null;

    /**
     * Caches the probe result: once isFoliaChecked is true, isFolia() returns the stored isFolia
     * without using reflection again.
     */
    private static boolean isFoliaChecked = false;
    private static boolean isFolia = false;
    public static boolean isFolia() {
        if (isFoliaChecked) {
            return isFolia;
        }
        // Detection depends only on whether the server's runtime class has a public
        // getGlobalRegionScheduler method. A NoSuchMethodException below is what marks a plain
        // Bukkit server.
        try {
            Bukkit.getServer().getClass().getMethod("getGlobalRegionScheduler");
            isFoliaChecked = true;
            isFolia = true;
            // The scheduler lookups go through static Bukkit methods found by name. If one fails,
            // the trace is printed and fields set before the failure keep their values. The
            // remaining fields stay null, and true is still returned and cached.
            try {
                globalRegionScheduler = (GlobalRegionScheduler) Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                regionScheduler = (RegionScheduler) Bukkit.class.getMethod("getRegionScheduler").invoke(null);
                asyncScheduler = (AsyncScheduler) Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
                // Both Entity methods are stored here for later invoke calls in runPlayerRepeating
                // and teleport.
                getPlayerSchedulerMethod = Entity.class.getMethod("getScheduler");
                teleportAsyncMethod = Entity.class.getMethod("teleportAsync", Location.class);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
            return true;
        } catch (NoSuchMethodException e) {
            isFoliaChecked = true;
            isFolia = false;
            return false;
        }
    }

    /**
     * A common handle for Folia ScheduledTask and Bukkit BukkitTask results. In every
     * implementation here, cancel() can be called repeatedly without effect after the first call.
     * isCancelled() is true once cancel() has run or once the wrapped task reports itself
     * cancelled.
     */
    public interface CancelHandle {
        void cancel();
        boolean isCancelled();
    }

    /**
     * Runs the task once, as soon as the scheduler allows: on Folia through the global region
     * scheduler, otherwise on the Bukkit main thread.
     */
    public static CancelHandle runTask(Plugin plugin, Runnable task) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        if (isFolia()) {
            // The reference lets cancel() swap the task out atomically, so two concurrent cancels
            // reach ScheduledTask.cancel() at most once.
            AtomicReference<ScheduledTask> ref = new AtomicReference<>();
            ScheduledTask t = globalRegionScheduler.run(plugin, st -> task.run());
            ref.set(t);
            return new CancelHandle() {
                @Override public void cancel() {
                    ScheduledTask s = ref.getAndSet(null);
                    if (s != null) s.cancel();
                }
                // A null reference means this handle was already cancelled, or that the scheduler
                // returned null, so in both cases it counts as cancelled.
                @Override public boolean isCancelled() {
                    return ref.get() == null || ref.get().isCancelled();
                }
            };
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTask(plugin, task);
            // bukkitHandle gives the same repeat-safe cancel behaviour as the Folia branch.
            return bukkitHandle(t);
        }
    }

    /**
     * A fire-and-forget delayed run that returns no handle. For example, a delayTicks of 0 becomes
     * 1 tick on Folia but stays 0 on Bukkit; -3 becomes 1 and 0 respectively.
     */
    public static void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        if (isFolia()) {
            // Folia takes no delay below one tick, so it is clamped to at least 1 here.
            globalRegionScheduler.runDelayed(plugin, st -> task.run(), Math.max(1L, delayTicks));
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(0L, delayTicks));
            bukkitHandle(t);
        }
    }

    /**
     * A repeating run on the global region scheduler or on the Bukkit main thread. For example,
     * initialDelayTicks 0 with periodTicks 0 gives a first run after 1 tick and then one every
     * tick on Folia. On Bukkit the same values give a first run after 0 ticks and then one every
     * tick.
     */
    public static CancelHandle runTaskTimer(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        // period must be at least one tick
        if (periodTicks <= 0) periodTicks = 1;

        if (isFolia()) {
            AtomicReference<ScheduledTask> ref = new AtomicReference<>();
            ScheduledTask t = globalRegionScheduler.runAtFixedRate(plugin, st -> task.run(), Math.max(1L, initialDelayTicks), periodTicks);
            ref.set(t);
            return new CancelHandle() {
                @Override public void cancel() {
                    ScheduledTask s = ref.getAndSet(null);
                    if (s != null) s.cancel();
                }
                @Override public boolean isCancelled() {
                    return ref.get() == null || ref.get().isCancelled();
                }
            };
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, task, Math.max(0L, initialDelayTicks), Math.max(1L, periodTicks));
            return bukkitHandle(t);
        }
    }

    /**
     * In this variant the task receives a CancelHandle on each run, so it can stop itself from
     * inside, for example once a countdown reaches zero.
     */
    public static void runTaskTimer(Plugin plugin, Consumer<CancelHandle> task, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        if (periodTicks <= 0) periodTicks = 1;

        if (isFolia()) {
            // We need the handle to cancel from inside scheduled task; wrap current ScheduledTask
            AtomicReference<ScheduledTask> ref = new AtomicReference<>();
            // The handle is built before scheduling so that the lambda can capture it. The
            // reference is filled only after runAtFixedRate returns, and until then the handle
            // reads as cancelled.
            CancelHandle handle = new CancelHandle() {
                @Override public void cancel() {
                    ScheduledTask s = ref.getAndSet(null);
                    if (s != null) s.cancel();
                }
                @Override public boolean isCancelled() {
                    return ref.get() == null || ref.get().isCancelled();
                }
            };
            ScheduledTask t = globalRegionScheduler.runAtFixedRate(plugin, st -> task.accept(handle), Math.max(1L, initialDelayTicks), periodTicks);
            ref.set(t);
        } else {
            // Bukkit's Consumer<BukkitTask> overload passes in the running task, and a fresh
            // bukkitHandle is wrapped around it on each run. The cancel state therefore lives in
            // the BukkitTask itself rather than in one shared handle.
            Bukkit.getScheduler().runTaskTimer(plugin, ta -> task.accept(bukkitHandle(ta)),
                    Math.max(0L, initialDelayTicks), Math.max(1L, periodTicks));
        }
    }

    /**
     * On Folia the task runs on the region that owns the given location. On Bukkit the location is
     * only null-checked, and the task runs once on the main thread, as in runTask.
     */
    public static CancelHandle runAtLocation(Plugin plugin, Location where, Runnable task) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(where);
        Objects.requireNonNull(task);

        if (isFolia()) {
            AtomicReference<ScheduledTask> ref = new AtomicReference<>();
            ScheduledTask t = regionScheduler.run(plugin, where, st -> task.run());
            ref.set(t);
            return new CancelHandle() {
                @Override public void cancel() {
                    ScheduledTask s = ref.getAndSet(null);
                    if (s != null) s.cancel();
                }
                @Override public boolean isCancelled() {
                    return ref.get() == null || ref.get().isCancelled();
                }
            };
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTask(plugin, task);
            return bukkitHandle(t);
        }
    }

    /**
     * On Folia this repeats the task on the player's own entity scheduler; on Bukkit it is a plain
     * main-thread timer. It returns null if the reflective getScheduler call fails.
     */
    public static CancelHandle runPlayerRepeating(Plugin plugin, Player player, Runnable task, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(player);
        Objects.requireNonNull(task);

        if (isFolia()) {
            AtomicReference<ScheduledTask> ref = new AtomicReference<>();
            @Nullable ScheduledTask t;
            try {
                // The empty Runnable is passed as the retired callback. The result may be null, as
                // the @Nullable marks, which leaves the reference empty: the handle then reads as
                // cancelled and its cancel() does nothing.
                t = ((EntityScheduler) getPlayerSchedulerMethod.invoke(player)).runAtFixedRate(plugin, st -> task.run(), () -> {}, Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
            ref.set(t);
            return new CancelHandle() {
                @Override public void cancel() {
                    ScheduledTask s = ref.getAndSet(null);
                    if (s != null) s.cancel();
                }
                @Override public boolean isCancelled() {
                    return ref.get() == null || ref.get().isCancelled();
                }
            };
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, task, Math.max(0L, initialDelayTicks), Math.max(1L, periodTicks));
            return bukkitHandle(t);
        }
    }

    /**
     * Runs the task once off the main thread. On Folia, runNow is found by name on the scheduler's
     * runtime class and invoked reflectively. The task therefore comes back as a plain Object and
     * is cancelled or checked through invokeCancel and isCancelled.
     */
    public static CancelHandle runTaskAsynchronously(Plugin plugin, Runnable task) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        if (isFolia()) {
            try {
                Method m = asyncScheduler.getClass().getMethod("runNow", Plugin.class, Consumer.class);
                AtomicReference<Object> ref = new AtomicReference<>();
                // The cast is required because a lambda passed among invoke's Object arguments
                // needs a functional-interface target type. The scheduled-task argument itself is
                // ignored.
                Object schedTask = m.invoke(asyncScheduler, plugin, (Consumer<Object>) st -> task.run());
                ref.set(schedTask);
                return new CancelHandle() {
                    @Override public void cancel() {
                        Object s = ref.getAndSet(null);
                        if (s != null) invokeCancel(s);
                    }
                    @Override public boolean isCancelled() {
                        Object s = ref.get();
                        return s == null || CrashScheduler.isCancelled(s);
                    }
                };
            } catch (ReflectiveOperationException e) {
                // Any lookup or call failure, including an exception thrown by runNow itself, is
                // rethrown unchecked with the cause attached.
                throw new IllegalStateException("AsyncScheduler.runNow not found", e);
            }
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            return bukkitHandle(t);
        }
    }

    /**
     * A delayed one-shot async run. On Folia the delay is converted at 50 ms per tick: 40 ticks
     * become Duration.ofMillis(2000), and a negative delay becomes 0 ms.
     */
    public static CancelHandle runAsyncLater(Plugin plugin, Runnable task, long delayTicks) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        if (isFolia()) {
            Object scheduler = asyncScheduler; // Folia's AsyncScheduler
            Class<?> cls = scheduler.getClass();
            try {
                // Preferred signature: runDelayed(Plugin, Consumer, Duration)
                Method m = cls.getMethod("runDelayed", Plugin.class, Consumer.class, Duration.class);
                AtomicReference<Object> ref = new AtomicReference<>();
                Object st = m.invoke(scheduler, plugin, (Consumer<Object>) ignored -> task.run(), Duration.ofMillis(Math.max(0L, delayTicks) * 50L));
                ref.set(st);
                return new CancelHandle() {
                    @Override public void cancel() { Object s = ref.getAndSet(null); if (s != null) invokeCancel(s); }
                    @Override public boolean isCancelled() { Object s = ref.get(); return s == null || CrashScheduler.isCancelled(s); }
                };
            } catch (NoSuchMethodException e) {
                // Fallback signature: runDelayed(Plugin, Consumer, long, TimeUnit)
                try {
                    // This is reached only when the Duration overload is missing. The same
                    // tick-to-millisecond value is passed as a long together with
                    // TimeUnit.MILLISECONDS.
                    Method m = cls.getMethod("runDelayed", Plugin.class, Consumer.class, long.class, TimeUnit.class);
                    AtomicReference<Object> ref = new AtomicReference<>();
                    Object st = m.invoke(scheduler, plugin, (Consumer<Object>) ignored -> task.run(), Math.max(0L, delayTicks) * 50L, TimeUnit.MILLISECONDS);
                    ref.set(st);
                    return new CancelHandle() {
                        @Override public void cancel() { Object s = ref.getAndSet(null); if (s != null) invokeCancel(s); }
                        @Override public boolean isCancelled() { Object s = ref.get(); return s == null || CrashScheduler.isCancelled(s); }
                    };
                } catch (ReflectiveOperationException e2) {
                    throw new IllegalStateException("AsyncScheduler.runDelayed not found (Duration or TimeUnit)", e2);
                }
            } catch (ReflectiveOperationException e) {
                // This outer catch sees failures of the first attempt other than a missing method,
                // such as access errors or an exception thrown by runDelayed. A
                // NoSuchMethodException is handled by the earlier catch.
                throw new IllegalStateException("AsyncScheduler.runDelayed invocation failed", e);
            }
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, Math.max(0L, delayTicks));
            return bukkitHandle(t);
        }
    }

    /**
     * A repeating async run. On Folia, for example, initialDelayTicks 0 with periodTicks 20 gives
     * a 0 ms initial delay and a 1000 ms period. A period of 0 or less has already been raised to
     * 1 tick, that is 50 ms.
     */
    public static CancelHandle runTaskTimerAsynchronously(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        if (periodTicks <= 0) periodTicks = 1;

        if (isFolia()) {
            Object scheduler = asyncScheduler; // Folia's AsyncScheduler
            Class<?> cls = scheduler.getClass();
            try {
                // Preferred: runAtFixedRate(Plugin, Consumer, Duration initial, Duration period)
                Method m = cls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, Duration.class, Duration.class);
                AtomicReference<Object> ref = new AtomicReference<>();
                // The initial delay may be 0 here, unlike the global-region timers, which clamp it
                // to at least 1 tick.
                Object st = m.invoke(scheduler, plugin, (Consumer<Object>) ignored -> task.run(),
                        Duration.ofMillis(Math.max(0L, initialDelayTicks) * 50L),
                        Duration.ofMillis(Math.max(1L, periodTicks) * 50L));
                ref.set(st);
                return new CancelHandle() {
                    @Override public void cancel() { Object s = ref.getAndSet(null); if (s != null) invokeCancel(s); }
                    @Override public boolean isCancelled() { Object s = ref.get(); return s == null || CrashScheduler.isCancelled(s); }
                };
            } catch (NoSuchMethodException e) {
                // Fallback: runAtFixedRate(Plugin, Consumer, long, long, TimeUnit)
                try {
                    // The fallback uses the same millisecond values, passed as longs plus
                    // TimeUnit.MILLISECONDS.
                    Method m = cls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);
                    AtomicReference<Object> ref = new AtomicReference<>();
                    long delayMs = Math.max(0L, initialDelayTicks) * 50L;
                    long periodMs = Math.max(1L, periodTicks) * 50L;
                    Object st = m.invoke(scheduler, plugin, (Consumer<Object>) ignored -> task.run(), delayMs, periodMs, TimeUnit.MILLISECONDS);
                    ref.set(st);
                    return new CancelHandle() {
                        @Override public void cancel() { Object s = ref.getAndSet(null); if (s != null) invokeCancel(s); }
                        @Override public boolean isCancelled() { Object s = ref.get(); return s == null || CrashScheduler.isCancelled(s); }
                    };
                } catch (ReflectiveOperationException e2) {
                    throw new IllegalStateException("AsyncScheduler.runAtFixedRate not found (Duration or TimeUnit)", e2);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("AsyncScheduler.runAtFixedRate invocation failed", e);
            }
        } else {
            @SuppressWarnings("deprecation")
            BukkitTask t = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task,
                    Math.max(0L, initialDelayTicks), Math.max(1L, periodTicks));
            return bukkitHandle(t);
        }
    }

    /**
     * A self-cancelling async timer: the task receives a CancelHandle on every run. Nothing is
     * returned, so the task stops itself through the handle it is given.
     */
    public static void runTaskTimerAsynchronously(Plugin plugin, Consumer<CancelHandle> task, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin);
        Objects.requireNonNull(task);

        if (periodTicks <= 0) periodTicks = 1;

        if (isFolia()) {
            Object scheduler = asyncScheduler; // Folia's AsyncScheduler
            Class<?> cls = scheduler.getClass();
            try {
                // Preferred signature: runAtFixedRate(Plugin, Consumer, Duration, Duration)
                Method m = cls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, Duration.class, Duration.class);
                AtomicReference<Object> ref = new AtomicReference<>();
                // As in the sync variant, the handle exists before scheduling so the lambda can
                // capture it. It reads as cancelled until the reference is set after invoke
                // returns.
                CancelHandle handle = new CancelHandle() {
                    @Override public void cancel() { Object s = ref.getAndSet(null); if (s != null) invokeCancel(s); }
                    @Override public boolean isCancelled() { Object s = ref.get(); return s == null || CrashScheduler.isCancelled(s); }
                };
                Object st = m.invoke(scheduler, plugin, (Consumer<Object>) ignored -> task.accept(handle),
                        Duration.ofMillis(Math.max(0L, initialDelayTicks) * 50L),
                        Duration.ofMillis(Math.max(1L, periodTicks) * 50L));
                ref.set(st);
            } catch (NoSuchMethodException e) {
                // Fallback signature: runAtFixedRate(Plugin, Consumer, long, long, TimeUnit)
                try {
                    Method m = cls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);
                    AtomicReference<Object> ref = new AtomicReference<>();
                    long delayMs = Math.max(0L, initialDelayTicks) * 50L;
                    long periodMs = Math.max(1L, periodTicks) * 50L;
                    CancelHandle handle = new CancelHandle() {
                        @Override public void cancel() { Object s = ref.getAndSet(null); if (s != null) invokeCancel(s); }
                        @Override public boolean isCancelled() { Object s = ref.get(); return s == null || CrashScheduler.isCancelled(s); }
                    };
                    Object st = m.invoke(scheduler, plugin, (Consumer<Object>) ignored -> task.accept(handle), delayMs, periodMs, TimeUnit.MILLISECONDS);
                    ref.set(st);
                } catch (ReflectiveOperationException e2) {
                    throw new IllegalStateException("AsyncScheduler.runAtFixedRate not found (Duration or TimeUnit)", e2);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("AsyncScheduler.runAtFixedRate invocation failed", e);
            }
        } else {
            // Each run wraps the current BukkitTask in a new handle, as in the sync Consumer
            // variant.
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, ta -> task.accept(bukkitHandle(ta)),
                    Math.max(0L, initialDelayTicks), Math.max(1L, periodTicks));
        }
    }

    /**
     * On Folia the entity is moved through the teleportAsync method looked up in isFolia(). Its
     * return value is dropped, and reflective failures only print a trace. On Bukkit,
     * Entity.teleport is called directly on the current thread.
     */
    public static void teleport(Entity entity, Location location) {
        Objects.requireNonNull(entity);
        Objects.requireNonNull(location);
        if (isFolia()) {
            try {
                teleportAsyncMethod.invoke(entity, location);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            entity.teleport(location);
        }
    }

    /**
     * Used by the cancel() of every handle that wraps a reflectively created async task.
     */
    private static void invokeCancel(Object scheduledTask) {
        try {
            // cancel is looked up on the ScheduledTask interface because the task is held as a plain
            // Object and its runtime class need not be public. A failed lookup or call is silently
            // ignored, and the handle still counts as cancelled.
            ScheduledTask.class.getMethod("cancel").invoke(scheduledTask);
        } catch (ReflectiveOperationException ignored) {}
    }

    private static boolean isCancelled(Object scheduledTask) {
        try {
            // The method is looked up through the interface for the same reason as in
            // invokeCancel, and the Boolean result is unboxed.
            return (Boolean) ScheduledTask.class.getMethod("isCancelled").invoke(scheduledTask);
        } catch (ReflectiveOperationException e) {
            // If this fails, conservatively consider it not cancelled
            return false;
        }
    }

    /**
     * Adapts a BukkitTask to CancelHandle. After cancel() the reference is null, so a second
     * cancel() does nothing and isCancelled() returns true without asking the task.
     */
    private static CancelHandle bukkitHandle(BukkitTask t) {
        AtomicReference<BukkitTask> ref = new AtomicReference<>(t);

        return new CancelHandle() {
            @Override public void cancel() {
                BukkitTask cur = ref.getAndSet(null);
                if (cur != null) cur.cancel();
            }

            @Override public boolean isCancelled() {
                BukkitTask cur = ref.get();
                return cur == null || cur.isCancelled();
            }
        };
    }

}

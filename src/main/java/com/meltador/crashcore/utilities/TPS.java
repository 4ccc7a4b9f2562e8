/*
 * Estimates ticks per second: init records a start time and schedules sample every sampleTicks
 * ticks, and each sample divides those ticks by the real seconds since the last sample.
 */
package com.meltador.crashcore.utilities;

import com.meltador.crashcore.folia.CrashScheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class TPS {
    private static long lastTimeMillis = 0;
    private static double currentTps = 20;

    public static void init(JavaPlugin pluginInstance, int sampleTicks) {
        TPS.sampleTicks = Math.max(1, sampleTicks);
        lastTimeMillis = System.currentTimeMillis();

        CrashScheduler.runTaskTimer(
                pluginInstance,
                TPS::sample,
                sampleTicks,
                sampleTicks
        );
    }

    private static void sample() {
        long now = System.currentTimeMillis();
        double elapsedSec = (now - lastTimeMillis) / 1000.0;
        if (elapsedSec <= 0) return;

        // Example: 100 ticks over 6.25 seconds gives 16.0; over 4.9 seconds it would be 20.4,
        // capped to 20.
        currentTps = Math.min(20.0, sampleTicks / elapsedSec);
        lastTimeMillis = now;
    }

    public static double getTPS() {
        return currentTps;
    }

    private static int sampleTicks;
}

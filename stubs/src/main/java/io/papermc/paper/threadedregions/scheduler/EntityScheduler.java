// Stand-in for Paper/Folia's region scheduler API, compile-only: the stand-in server is not Folia and hands none out.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks);
}

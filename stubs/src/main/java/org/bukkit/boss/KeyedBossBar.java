// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.boss;

import org.bukkit.Keyed;

public interface KeyedBossBar extends BossBar, Keyed {
}

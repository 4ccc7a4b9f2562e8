// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);
}

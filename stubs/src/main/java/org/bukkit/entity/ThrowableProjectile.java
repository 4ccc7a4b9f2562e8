// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ThrowableProjectile extends Projectile {
    void setItem(ItemStack item);
}

// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.block;

// A snapshot of a block: changes reach the world on update().
public interface BlockState {
    boolean update();
}

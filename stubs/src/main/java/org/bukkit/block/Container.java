// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container extends TileState {
    Inventory getInventory();
}

// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {
    BlockData getBlockData();

    void setBlockData(BlockData data);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Material getType();

    void setType(Material type);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    BlockState getState();

    boolean isBlockPowered();

    boolean isEmpty();

    boolean isLiquid();

    boolean isPassable();

    boolean breakNaturally();

    boolean breakNaturally(ItemStack tool);
}

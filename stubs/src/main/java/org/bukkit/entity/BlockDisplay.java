// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {
    BlockData getBlock();

    void setBlock(BlockData block);
}

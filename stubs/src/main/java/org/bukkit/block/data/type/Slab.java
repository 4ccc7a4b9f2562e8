// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {
    Type getType();

    void setType(Type type);

    enum Type {
        TOP,
        BOTTOM,
        DOUBLE
    }
}

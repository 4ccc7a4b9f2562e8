// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    void setEditable(boolean editable);

    boolean isWaxed();

    void setWaxed(boolean waxed);

    SignSide getSide(Side side);
}

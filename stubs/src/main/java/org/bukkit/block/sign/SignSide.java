// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.block.sign;

import org.bukkit.DyeColor;

public interface SignSide {
    String getLine(int index);

    void setLine(int index, String line);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);

    DyeColor getColor();

    void setColor(DyeColor color);
}

// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME,
    PLAYER_LIST,
    SIDEBAR
}

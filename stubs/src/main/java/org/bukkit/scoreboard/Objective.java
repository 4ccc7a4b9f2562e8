// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.scoreboard;

public interface Objective {
    void unregister();

    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);

    String getDisplayName();
}

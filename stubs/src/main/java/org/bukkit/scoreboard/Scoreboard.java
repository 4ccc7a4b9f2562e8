// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.scoreboard;

import java.util.Set;
public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName);

    Objective getObjective(String name);

    void clearSlot(DisplaySlot slot);

    Set<String> getEntries();
}

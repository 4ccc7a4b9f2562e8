// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.scoreboard;

// An objective criterion; DUMMY is only changed by commands and plug-ins.
public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}

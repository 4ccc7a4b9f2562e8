// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.scoreboard;

public interface Score {
    String getEntry();

    int getScore();

    void setScore(int score);

    boolean isScoreSet();
}

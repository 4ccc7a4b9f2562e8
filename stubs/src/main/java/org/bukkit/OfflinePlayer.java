// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    boolean isOp();

    void setOp(boolean value);

    boolean isOnline();

    String getName();

    UUID getUniqueId();

    boolean isBanned();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);

    Player getPlayer();

    boolean hasPlayedBefore();

    Location getBedSpawnLocation();
}

// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

import java.util.Date;

public interface BanList<T> {
    BanEntry<T> addBan(String target, String reason, Date expires, String source);

    void pardon(String target);

    enum Type {
        NAME,
        IP,
        PROFILE
    }
}

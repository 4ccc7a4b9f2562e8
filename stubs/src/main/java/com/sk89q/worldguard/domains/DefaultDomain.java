// Stand-in for the WorldGuard plug-in's API (WorldGuard can't be had here): only the members the plug-in calls.
package com.sk89q.worldguard.domains;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A region's owners or members (players by UUID only). */
public class DefaultDomain {

    private final Set<UUID> uniqueIds = ConcurrentHashMap.newKeySet();

    public void addPlayer(UUID uuid) {
        uniqueIds.add(uuid);
    }

    public Set<UUID> getUniqueIds() {
        return Collections.unmodifiableSet(uniqueIds);
    }
}

// Stand-in for the WorldGuard plug-in's API (WorldGuard can't be had here): only the members the plug-in calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

public final class WorldGuard {

    private static final WorldGuard instance = new WorldGuard();
    private WorldGuardPlatform platform;

    public static WorldGuard getInstance() {
        return instance;
    }

    /** Set by the WorldGuard plug-in when enabled. */
    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }

    public WorldGuardPlatform getPlatform() {
        if (platform == null) throw new IllegalStateException("WorldGuard is not enabled");
        return platform;
    }
}

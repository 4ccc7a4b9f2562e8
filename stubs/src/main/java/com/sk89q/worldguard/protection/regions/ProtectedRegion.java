// Stand-in for the WorldGuard plug-in's API (WorldGuard can't be had here): only the members the plug-in calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;

import java.util.Locale;

public abstract class ProtectedRegion {

    private final String id;
    private final DefaultDomain owners = new DefaultDomain();
    private final DefaultDomain members = new DefaultDomain();

    /** Region ids are case-insensitive: kept in lower case. */
    protected ProtectedRegion(String id) {
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    public DefaultDomain getOwners() {
        return owners;
    }

    public DefaultDomain getMembers() {
        return members;
    }

    public abstract BlockVector3 getMinimumPoint();

    public abstract BlockVector3 getMaximumPoint();

    public abstract boolean contains(BlockVector3 position);

    public boolean contains(int x, int y, int z) {
        return contains(BlockVector3.at(x, y, z));
    }

    @Override
    public String toString() {
        return id + " " + getMinimumPoint() + "-" + getMaximumPoint();
    }
}

// Stand-in for the WorldEdit API (WorldEdit can't be had here): only the members the plug-in and the WorldGuard stand-in call.
package com.sk89q.worldedit.bukkit;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /** WorldEdit's view of a Bukkit world (the regions stand-in needs its name only). */
    public static com.sk89q.worldedit.world.World adapt(org.bukkit.World world) {
        return world::getName;
    }
}

// Stand-in for the WorldEdit API (WorldEdit can't be had here): only the members the plug-in and the WorldGuard stand-in call.
package com.sk89q.worldedit.world;

public interface World {

    String getName();
}

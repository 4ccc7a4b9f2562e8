// Stand-in for the CrashBlock add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashblock.breaking;

import java.util.HashMap;

import org.bukkit.Location;

public class BreakingManager {

    public static BrokenBlocksService brokenBlocksService = new BrokenBlocksService();

    /** The blocks being broken and how far (0..1); the stand-in breaks none. */
    public static class BrokenBlocksService {

        public HashMap<Location, Float> brokenBlocks = new HashMap<>();
    }
}

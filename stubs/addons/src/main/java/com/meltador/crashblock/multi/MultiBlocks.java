// Stand-in for the CrashBlock add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashblock.multi;

import java.util.HashMap;

import org.bukkit.Location;

/** Where multi-blocks stand, and which (the stand-in places none). */
public class MultiBlocks {

    public static HashMap<Location, Integer> placedBlocks = new HashMap<>();
}

// Stand-in for the CrashBlock add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashblock.marker;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Location;

/** Marked places scripts react to (the stand-in marks none). */
public class Markers {

    public static HashMap<UUID, Location> markers = new HashMap<>();
}

// Stand-in for the CrashMob add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashmob.vehicle;

import java.util.HashMap;
import java.util.UUID;

/** Ridden mob vehicles and their drivers (the stand-in spawns no mobs). */
public class VehicleManager {

    public static HashMap<UUID, UUID> vehicles = new HashMap<>();
}

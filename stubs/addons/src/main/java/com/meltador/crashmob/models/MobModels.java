// Stand-in for the CrashMob add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashmob.models;

import java.util.HashMap;
import java.util.UUID;

/** The custom models worn by mob entities (the stand-in spawns no mobs). */
public class MobModels {

    public static HashMap<UUID, UUID> models = new HashMap<>();
}

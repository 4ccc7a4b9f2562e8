// Stand-in for the CrashBlock add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashblock.world;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

public class WorldManager {

    public static HashMap<UUID, WorldGenerator> generators = new HashMap<>();

    /** The generator with this UUID; a missing one is made (and registered) only when a creator is given. */
    public static WorldGenerator getWorldGenerator(UUID uuid, UUID creator) {
        WorldGenerator found = generators.get(uuid);
        if (found == null && creator != null) {
            found = new WorldGenerator(uuid, creator);
            generators.put(uuid, found);
        }
        return found;
    }

    public static void load() {
        for (Object data : AddonStore.load("worldgenerators")) {
            WorldGenerator loaded = new WorldGenerator((WorldGenerator.Data) data);
            generators.put(loaded.data.uuid, loaded);
        }
    }
}

// Stand-in for the CrashMob add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashmob.data;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

public class Mobs {

    public static HashMap<Integer, Mob> mobs = new HashMap<>();
    /** The id the next new mob gets. */
    public static int idCounter = 0;

    /** The mob with this id; a missing one is made (and registered) only when a creator is given. */
    public static Mob getMob(int id, UUID creator) {
        Mob found = mobs.get(id);
        if (found == null && creator != null) {
            found = new Mob(id, creator);
            mobs.put(id, found);
            idCounter = Math.max(idCounter, id + 1);
        }
        return found;
    }

    public static void load() {
        for (Object data : AddonStore.load("mobs")) {
            Mob loaded = new Mob((Mob.Data) data);
            mobs.put(loaded.data.id, loaded);
            idCounter = Math.max(idCounter, loaded.data.id + 1);
        }
    }
}

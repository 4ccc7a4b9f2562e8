// Stand-in for the CrashBlock add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashblock.data;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Location;

public class NormalBlocks {

    public static HashMap<Integer, NormalBlock> blocks = new HashMap<>();
    /** Where the add-on's blocks stand in the worlds, and which (the stand-in places none). */
    public static HashMap<Location, Integer> placedBlocks = new HashMap<>();
    /** The id the next new block gets. */
    public static int idCounter = 0;

    /** The block with this id; a missing one is made (and registered) only when a creator is given. */
    public static NormalBlock getNormalBlock(int id, UUID creator) {
        NormalBlock found = blocks.get(id);
        if (found == null && creator != null) {
            found = new NormalBlock(id, creator);
            blocks.put(id, found);
            idCounter = Math.max(idCounter, id + 1);
        }
        return found;
    }

    public static void load() {
        for (Object data : AddonStore.load("blocks")) {
            NormalBlock loaded = new NormalBlock((NormalBlock.Data) data);
            blocks.put(loaded.data.id, loaded);
            idCounter = Math.max(idCounter, loaded.data.id + 1);
        }
    }
}

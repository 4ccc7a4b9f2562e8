// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

public class Items {

    public static HashMap<Integer, Item> items = new HashMap<>();
    /** The id the next new item gets. */
    public static int idCounter = 0;

    /** The item with this id; a missing one is made (and registered) only when a creator is given. */
    public static Item getItem(int id, UUID creator) {
        Item found = items.get(id);
        if (found == null && creator != null) {
            found = new Item(id, creator);
            items.put(id, found);
            idCounter = Math.max(idCounter, id + 1);
        }
        return found;
    }

    public static void load() {
        for (Object data : AddonStore.load("items")) {
            Item loaded = new Item((Item.Data) data);
            items.put(loaded.data.id, loaded);
            idCounter = Math.max(idCounter, loaded.data.id + 1);
        }
    }
}

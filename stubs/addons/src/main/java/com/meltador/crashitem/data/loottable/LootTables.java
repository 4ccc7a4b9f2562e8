// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data.loottable;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

public class LootTables {

    public static HashMap<UUID, LootTable> lootTables = new HashMap<>();

    public static LootTable getLootTable(UUID id) {
        return lootTables.get(id);
    }

    public static void load() {
        for (Object data : AddonStore.load("loottables")) {
            LootTable lootTable = new LootTable((LootTable.Data) data);
            lootTables.put(lootTable.data.id, lootTable);
        }
    }
}

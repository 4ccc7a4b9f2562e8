// Stand-in for the CrashBlock add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashblock.world;

import com.meltador.stubs.addons.AddonStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorldGenerator {

    public Data data;

    public WorldGenerator(UUID uuid, UUID createdBy) {
        data = new Data();
        data.uuid = uuid;
        data.createdBy = createdBy;
        data.scripts.add(AddonStore.newScript(WorldScripts::save));
    }

    public WorldGenerator(Data data) {
        this.data = data;
    }

    public void save() {
        AddonStore.save(data, "worldgenerators", data.uuid);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public UUID uuid;
        public UUID createdBy;
        public String name = "";
        public List<UUID> scripts = new ArrayList<>();
    }
}

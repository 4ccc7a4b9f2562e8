// Stand-in for the CrashMob add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashmob.data;

import com.meltador.stubs.addons.AddonStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.EntityType;

public class Mob {

    public Data data;

    public Mob(int id, UUID createdBy) {
        data = new Data();
        data.id = id;
        data.createdBy = createdBy;
        data.scripts.add(AddonStore.newScript(Scripts::save));
    }

    public Mob(Data data) {
        this.data = data;
    }

    public void save() {
        AddonStore.save(data, "mobs", data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public int id;
        public UUID createdBy;
        public String name = "";
        public EntityType type = EntityType.ZOMBIE;
        public HashMap<String, String> properties = new HashMap<>();
        public List<UUID> scripts = new ArrayList<>();
    }
}

// Stand-in for the CrashBlock add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashblock.data;

import com.meltador.stubs.addons.AddonStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;

public class NormalBlock {

    public Data data;

    public NormalBlock(int id, UUID createdBy) {
        data = new Data();
        data.id = id;
        data.createdBy = createdBy;
        data.scripts.add(AddonStore.newScript(Scripts::save));
    }

    public NormalBlock(Data data) {
        this.data = data;
    }

    public void save() {
        AddonStore.save(data, "blocks", data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public int id;
        public UUID createdBy;
        public String name = "";
        public Material type = Material.STONE;
        public boolean customDurability;
        public float durability;
        public boolean customModel;
        public float customModelRotation;
        public List<UUID> scripts = new ArrayList<>();
    }
}

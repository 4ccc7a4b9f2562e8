// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data;

import com.meltador.stubs.addons.AddonStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;

public class Item {

    public Data data;

    public Item(int id, UUID createdBy) {
        data = new Data();
        data.id = id;
        data.createdBy = createdBy;
        data.scripts.add(AddonStore.newScript(Scripts::save));
    }

    public Item(Data data) {
        this.data = data;
    }

    public void save() {
        AddonStore.save(data, "items", data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public int id;
        public UUID createdBy;
        public String name = "";
        public Material type = Material.STONE;
        public String displayName = "";
        public String lore = "";
        public String enchantments = "";
        public List<String> properties = new ArrayList<>();
        public HashMap<String, String> attributes = new HashMap<>();
        /** 0 the vanilla texture, 2 handheld, 3 a model of its own, else generated. */
        public int textureType;
        public HashMap<UUID, IRecipe> recipes = new HashMap<>();
        public List<UUID> scripts = new ArrayList<>();
    }
}

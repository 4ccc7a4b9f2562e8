// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data.loottable;

import com.meltador.stubs.addons.AddonStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.UUID;

public class LootTable {

    public Data data;

    public LootTable(UUID id) {
        data = new Data();
        data.id = id;
    }

    public LootTable(Data data) {
        this.data = data;
    }

    /** The pools as the panel sent them; the stand-in keeps no other form, so both views are the same. */
    public JsonArray getPools(boolean forPanel) {
        return JsonParser.parseString(data.pools).getAsJsonArray();
    }

    public void setPools(JsonArray pools) {
        data.pools = pools.toString();
    }

    public void save() {
        AddonStore.save(data, "loottables", data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public UUID id;
        public String name = "";
        /** JSON text: Gson trees don't serialize. */
        public String pools = "[]";
    }
}

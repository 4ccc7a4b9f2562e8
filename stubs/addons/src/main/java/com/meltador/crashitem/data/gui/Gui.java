// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data.gui;

import com.meltador.stubs.addons.AddonStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public class Gui {

    public Data data;

    public Gui(int id) {
        data = new Data();
        data.id = id;
        data.scripts.add(AddonStore.newScript(Scripts::save));
    }

    public Gui(Data data) {
        this.data = data;
    }

    public JsonArray getJsonElements() {
        return JsonParser.parseString(data.elements).getAsJsonArray();
    }

    public void setJsonElements(JsonArray elements) {
        data.elements = elements.toString();
    }

    public void save() {
        AddonStore.save(data, "guis", data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public int id;
        public int size = 27;
        public boolean disabletexture;
        /** The gui's elements as the panel sends them (JSON text: Gson trees don't serialize). */
        public String elements = "[]";
        public List<UUID> scripts = new ArrayList<>();
    }
}

// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data.emote;

import com.meltador.stubs.addons.AddonStore;

import java.io.Serializable;
import java.util.UUID;

/** A chat emote: an image of the resource pack's font. */
public class Emote {

    public Data data;

    public Emote(int id, UUID createdBy) {
        data = new Data();
        data.id = id;
        data.createdBy = createdBy;
    }

    public Emote(Data data) {
        this.data = data;
    }

    public void save() {
        AddonStore.save(data, "emotes", data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public int id;
        public UUID createdBy;
        public String name = "";
        public int width;
        public int height;
    }
}

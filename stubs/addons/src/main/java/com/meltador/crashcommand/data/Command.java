// Stand-in for the CrashCommand add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashcommand.data;

import com.meltador.stubs.addons.AddonStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Command {

    public Data data;

    public Command(int id, UUID createdBy) {
        data = new Data();
        data.id = id;
        data.createdBy = createdBy;
        data.scripts.add(AddonStore.newScript(Scripts::save));
    }

    public Command(Data data) {
        this.data = data;
    }

    public void save() {
        AddonStore.save(data, "commands", data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public int id;
        public UUID createdBy;
        public String name = "";
        public List<String> aliases = new ArrayList<>();
        public List<UUID> scripts = new ArrayList<>();
    }
}

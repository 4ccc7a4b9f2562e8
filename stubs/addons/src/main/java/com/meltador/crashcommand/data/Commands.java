// Stand-in for the CrashCommand add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashcommand.data;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

public class Commands {

    public static HashMap<Integer, Command> commands = new HashMap<>();
    /** The id the next new command gets. */
    public static int idCounter = 0;

    /** The command with this id; a missing one is made (and registered) only when a creator is given. */
    public static Command getCommand(int id, UUID creator) {
        Command found = commands.get(id);
        if (found == null && creator != null) {
            found = new Command(id, creator);
            commands.put(id, found);
            idCounter = Math.max(idCounter, id + 1);
        }
        return found;
    }

    public static void load() {
        for (Object data : AddonStore.load("commands")) {
            Command loaded = new Command((Command.Data) data);
            commands.put(loaded.data.id, loaded);
            idCounter = Math.max(idCounter, loaded.data.id + 1);
        }
    }
}

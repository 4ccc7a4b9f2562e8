// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data.emote;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

public class Emotes {

    public static HashMap<Integer, Emote> emotes = new HashMap<>();
    /** The id the next new emote gets. */
    public static int idCounter = 0;

    /** The emote with this id; a missing one is made (and registered) only when a creator is given. */
    public static Emote getEmote(int id, UUID creator) {
        Emote found = emotes.get(id);
        if (found == null && creator != null) {
            found = new Emote(id, creator);
            emotes.put(id, found);
            idCounter = Math.max(idCounter, id + 1);
        }
        return found;
    }

    public static void load() {
        for (Object data : AddonStore.load("emotes")) {
            Emote loaded = new Emote((Emote.Data) data);
            emotes.put(loaded.data.id, loaded);
            idCounter = Math.max(idCounter, loaded.data.id + 1);
        }
    }
}

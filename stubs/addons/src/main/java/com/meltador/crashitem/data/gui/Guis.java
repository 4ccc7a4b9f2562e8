// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data.gui;

import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;

public class Guis {

    public static HashMap<Integer, Gui> guis = new HashMap<>();
    /** The id the next new gui gets. */
    public static int idCounter = 0;

    /** The gui with this id, made and registered if missing. */
    public static Gui getGui(int id) {
        Gui gui = guis.get(id);
        if (gui == null) {
            gui = new Gui(id);
            guis.put(id, gui);
            idCounter = Math.max(idCounter, id + 1);
        }
        return gui;
    }

    public static void load() {
        for (Object data : AddonStore.load("guis")) {
            Gui gui = new Gui((Gui.Data) data);
            guis.put(gui.data.id, gui);
            idCounter = Math.max(idCounter, gui.data.id + 1);
        }
    }
}

// Stand-in for the CrashMob add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashmob.data;

import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.script.CompiledScript;
import com.meltador.stubs.addons.AddonStore;

import java.util.HashMap;
import java.util.UUID;

/** The scripts by UUID, as the panel edits them and compiled. */
public class Scripts {

    public static HashMap<UUID, EditorFile> scripts = new HashMap<>();
    public static HashMap<UUID, CompiledScript> compiledScripts = new HashMap<>();

    public static void load() {
        AddonStore.loadScripts("mobscripts", scripts, compiledScripts);
    }

    public static void save(UUID uuid, EditorFile file) {
        AddonStore.saveScript("mobscripts", scripts, compiledScripts, uuid, file);
    }
}

package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.script.CompiledScriptRules;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * Static registry of model scripts keyed by UUID. load, save and remove keep the editor-file map
 * and the compiled map in step.
 */
public class Scripts {

    public static HashMap<UUID, EditorFile> scripts = new HashMap<>();
    public static HashMap<UUID, CompiledScript> compiledScripts = new HashMap<>();
    /**
     * Event listener names that compiled model scripts may respond to.
     */
    public static CompiledScriptRules scriptRules = new CompiledScriptRules();

    static {
        scriptRules.listeners.add("model_leftinteract");
        scriptRules.listeners.add("model_rightinteract");
        scriptRules.listeners.add("model_damageaction");
        scriptRules.listeners.add("model_createaction");
        scriptRules.listeners.add("model_tickaction");
        scriptRules.listeners.add("model_receivedata");
        scriptRules.listeners.add("model_entersensor");
        scriptRules.listeners.add("model_leavesensor");
    }

    /**
     * Never returns null. An unknown UUID yields CompiledScript.NULL_SCRIPT, so callers can run
     * the result without checking it.
     */
    public static CompiledScript getCompiledScript(UUID uuid) {
        CompiledScript s = compiledScripts.get(uuid);

        if (s == null) {
            s = CompiledScript.NULL_SCRIPT;
        }

        return s;
    }

    public static void load() {
        File file = new File(Main.INSTANCE.getDataFolder(), "modelscripts");

        if (!file.exists()) file.mkdirs();

        // Each file name must parse as a UUID. A file that fails to load or parse is logged and
        // skipped, and the remaining files still load.
        for (File f : file.listFiles()) {
            try {
                EditorFile editorFile = (EditorFile) SLAPI.load(f);

                // Older script files are converted to the current format
                if (!(editorFile instanceof EditorFile2)) {
                    // Only the node graph is carried over. All other fields take EditorFile2
                    // defaults.
                    EditorFile2 newF = new EditorFile2();
                    newF.nodes = editorFile.nodes;
                    editorFile = newF;
                }

                UUID uuid = UUID.fromString(f.getName());

                scripts.put(uuid, editorFile);
                compiledScripts.put(uuid, new CompiledScript(scriptRules, editorFile));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void save(UUID uuid, EditorFile file2) {
        File file = new File(Main.INSTANCE.getDataFolder(), "modelscripts");

        if (!file.exists()) file.mkdirs();

        scripts.put(uuid, file2);

        // An existing compiled script is updated in place, so anything already holding that
        // instance sees the new version.
        CompiledScript s = compiledScripts.get(uuid);

        if (s == null) {
            compiledScripts.put(uuid, new CompiledScript(scriptRules, file2));
        } else {
            s.update(scriptRules, file2);
        }

        try {
            // Both maps are updated before this write, and a write failure is only logged.
            SLAPI.save(file2, new File(file, uuid.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void remove(UUID uuid) {
        scripts.remove(uuid);
        // The entry leaves memory whether or not the file delete succeeds.
        compiledScripts.remove(uuid);

        File file = new File(Main.INSTANCE.getDataFolder(), "modelscripts");

        if (!file.exists()) file.mkdirs();

        try {
            new File(file, uuid.toString()).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

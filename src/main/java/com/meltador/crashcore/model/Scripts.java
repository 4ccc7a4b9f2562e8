/*
 * Holds model scripts in memory under their UUID, both as editor files and in compiled form, and
 * mirrors them to files named by that UUID in the plugin's modelscripts folder. load fills both
 * maps from disk, save updates both maps and then writes the file, and remove drops both entries
 * and deletes the file. Every compiled script shares scriptRules, whose listener names are
 * registered in the static block before any compile.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.script.CompiledScriptRules;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class Scripts {

    public static HashMap<UUID, EditorFile> scripts = new HashMap<>();
    public static HashMap<UUID, CompiledScript> compiledScripts = new HashMap<>();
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

    public static CompiledScript getCompiledScript(UUID uuid) {
        CompiledScript s = compiledScripts.get(uuid);

        if (s == null) {
            s = CompiledScript.NULL_SCRIPT;
        }

        return s;
    }

    public static void load() {
        File folder = new File(Main.INSTANCE.getDataFolder(), "modelscripts");

        if (!folder.exists()) folder.mkdirs();

        // Each file is handled on its own: a file that fails to deserialize or whose name is not a
        // UUID is printed and skipped, and loading continues with the rest.
        for (File f : folder.listFiles()) {
            try {
                EditorFile editorFile = (EditorFile) SLAPI.load(f);

                // Older script files are converted to the current format
                if (!(editorFile instanceof EditorFile2)) {
                    // Only the nodes carry over, and the converted form lives in memory only until
                    // a save for that UUID writes it back.
                    EditorFile2 newEditorFile = new EditorFile2();
                    newEditorFile.nodes = editorFile.nodes;
                    editorFile = newEditorFile;
                }

                UUID uuid = UUID.fromString(f.getName());

                scripts.put(uuid, editorFile);
                compiledScripts.put(uuid, new CompiledScript(scriptRules, editorFile));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void save(UUID uuid, EditorFile editorFile) {
        File folder = new File(Main.INSTANCE.getDataFolder(), "modelscripts");

        if (!folder.exists()) folder.mkdirs();

        scripts.put(uuid, editorFile);

        // An existing compiled script is updated in place rather than replaced, so the map keeps
        // the same object.
        CompiledScript s = compiledScripts.get(uuid);

        if (s == null) {
            compiledScripts.put(uuid, new CompiledScript(scriptRules, editorFile));
        } else {
            s.update(scriptRules, editorFile);
        }

        // Both maps are already updated at this point, so a failed write leaves memory ahead of
        // the file on disk.
        try {
            SLAPI.save(editorFile, new File(folder, uuid.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void remove(UUID uuid) {
        scripts.remove(uuid);
        compiledScripts.remove(uuid);

        File folder = new File(Main.INSTANCE.getDataFolder(), "modelscripts");

        if (!folder.exists()) folder.mkdirs();

        try {
            new File(folder, uuid.toString()).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

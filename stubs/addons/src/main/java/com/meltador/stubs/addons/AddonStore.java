// Stand-in for the sister add-ons' storage (they can't be had here): their objects and scripts saved with the plug-in's SLAPI, a folder per registry under the add-on plug-in's data folder.
package com.meltador.stubs.addons;

import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.script.CompiledScript;
import com.meltador.crashcore.script.CompiledScriptRules;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class AddonStore {

    /** The stand-in add-ons fire no events of their own, so their compiled scripts have no entry points. */
    static final CompiledScriptRules RULES = new CompiledScriptRules();

    private AddonStore() {
    }

    public static File folder(String name) {
        File folder = new File(AddonsPlugin.INSTANCE.getDataFolder(), name);
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    public static void save(Object data, String folder, Object id) {
        try {
            SLAPI.save(data, new File(folder(folder), id.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Every object saved in the folder (SLAPI's .tmp/.bak files aside); one that fails to load is logged and skipped. */
    public static List<Object> load(String folder) {
        List<Object> loaded = new ArrayList<>();
        for (File f : folder(folder).listFiles()) {
            if (f.getName().endsWith(".tmp") || f.getName().endsWith(".bak")) continue;
            try {
                loaded.add(SLAPI.load(f));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }

    /** Stores and compiles a script as the plug-in's model scripts do, then writes it. */
    public static void saveScript(String folder, Map<UUID, EditorFile> scripts, Map<UUID, CompiledScript> compiledScripts, UUID uuid, EditorFile file) {
        scripts.put(uuid, file);
        CompiledScript s = compiledScripts.get(uuid);
        if (s == null) {
            compiledScripts.put(uuid, new CompiledScript(RULES, file));
        } else {
            s.update(RULES, file);
        }
        save(file, folder, uuid);
    }

    public static void loadScripts(String folder, Map<UUID, EditorFile> scripts, Map<UUID, CompiledScript> compiledScripts) {
        for (File f : folder(folder).listFiles()) {
            if (f.getName().endsWith(".tmp") || f.getName().endsWith(".bak")) continue;
            try {
                EditorFile file = (EditorFile) SLAPI.load(f);
                UUID uuid = UUID.fromString(f.getName());
                scripts.put(uuid, file);
                compiledScripts.put(uuid, new CompiledScript(RULES, file));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A new object's script: a new UUID whose empty script is stored with save. */
    public static UUID newScript(BiConsumer<UUID, EditorFile> save) {
        UUID uuid = UUID.randomUUID();
        save.accept(uuid, new EditorFile2());
        return uuid;
    }
}

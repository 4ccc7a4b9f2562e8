/*
 * Keeps the scripts attached to model hitboxes, each as an editor source and a compiled form in
 * two maps keyed by the same UUID. Each script is also stored as one file named by that UUID under
 * the plugin's modelscripts folder. load fills both maps from disk, save updates both maps and
 * rewrites the file, and remove clears both and deletes it. Every compile uses the shared
 * scriptRules, whose two listeners are added in the static block.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.script.CompiledScript;
import com.meltador.crashcore.script.CompiledScriptRules;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class ModelScripts
{

    public static CompiledScriptRules scriptRules = new CompiledScriptRules();

    public static HashMap<UUID, EditorFile> scripts = new HashMap<>();
    public static HashMap<UUID, CompiledScript> compiledScripts = new HashMap<>();

    /**
     * Runs once at class load, before any compile, so every script is compiled knowing the
     * leftinteract and rightinteract events.
     */
    static
    {
        scriptRules.listeners.add("leftinteract");
        scriptRules.listeners.add("rightinteract");
    }

    /**
     * Never returns null: an unknown UUID yields the shared CompiledScript.NULL_SCRIPT.
     */
    public static CompiledScript getCompiledScript(UUID uuid)
    {
        CompiledScript script = compiledScripts.get(uuid);
        if(script==null)
        {
            script = CompiledScript.NULL_SCRIPT;
        }
        return script;
    }

    public static void load()
    {
        File folder = new File(Main.INSTANCE.getDataFolder(), "modelscripts");
        if (!folder.exists())
        {
            folder.mkdirs();
        }
        for (File file : folder.listFiles())
        {
            try
            {
                // Each file has its own try, so one unreadable file or a name that is not a UUID
                // is printed and skipped while the rest load.
                EditorFile script = (EditorFile) SLAPI.load(file);
                // Older EditorFile objects are turned into EditorFile2 by copying only their
                // nodes.
                if (!(script instanceof EditorFile2))
                {
                    EditorFile2 newScript = new EditorFile2();
                    newScript.nodes = script.nodes;
                    script = newScript;
                }
                UUID uuid = UUID.fromString(file.getName());
                scripts.put(uuid, script);
                compiledScripts.put(uuid, new CompiledScript(scriptRules, script));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void save(UUID id, EditorFile script)
    {
        File folder = new File(Main.INSTANCE.getDataFolder(), "modelscripts");
        if (!folder.exists())
        {
            folder.mkdirs();
        }
        scripts.put(id, script);
        // An existing compiled script is updated in place rather than replaced, so references
        // already handed out by getCompiledScript see the change.
        CompiledScript cscript = compiledScripts.get(id);
        if (cscript == null)
        {
            compiledScripts.put(id, new CompiledScript(scriptRules, script));
        }
        else
        {
            cscript.update(scriptRules, script);
        }
        try
        {
            // Both maps are updated before the write, so a failed write leaves memory newer than
            // the file on disk.
            SLAPI.save(script, new File(folder, id.toString()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void remove(UUID id)
    {
        scripts.remove(id);
        compiledScripts.remove(id);
        File folder = new File(Main.INSTANCE.getDataFolder(), "modelscripts");
        if (!folder.exists())
        {
            folder.mkdirs();
        }
        try
        {
            // The result of delete is ignored, so removing an id with no file still succeeds.
            new File(folder, id.toString()).delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}

/*
 * Keeps one stored custom node whose behaviour is a script graph: it upgrades the graph to
 * EditorFile2, compiles it lazily against static rules that register an "input" listener, and
 * saves or deletes it as customnodes/<uuid>.dat.
 */
package com.meltador.crashcore.script;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;

public class CustomNode {

	public CustomNodeData data;

	private CompiledScript script;

	public static CompiledScriptRules scriptRules = new CompiledScriptRules();

	public CustomNode(CustomNodeData data) {
		scriptRules.listeners.add("input");
		this.data = data;

		// Stored data may hold a plain EditorFile; only its nodes carry over.
		if (!(this.data.script instanceof EditorFile2)) {
			EditorFile newFile = new EditorFile2();
			newFile.nodes = this.data.script.nodes;
			this.data.script = newFile;
		}
	}

	public CompiledScript getScript() {
		if (this.script == null) {
			updateScript();
		}
		return this.script;
	}

	public void updateScript() {
		this.script = new CompiledScript(scriptRules, this.data.script);
	}

	public void save() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "customnodes");

		if (!folder.exists()) {
			folder.mkdirs();
		}

		try {
			SLAPI.save(this.data, new File(folder, this.data.uuid.toString() + ".dat"));
		} catch (Exception e) {
			// Unlike CustomEvent.save, a failed write is only printed, so callers carry on
			// unaware.
			e.printStackTrace();
		}
	}

	public void remove() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "customnodes");
		try {
			new File(folder, this.data.uuid.toString() + ".dat").delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Keeps one stored event script: CustomEventData holds the id, name and node graph, and this class
 * compiles that graph on demand and writes or deletes it as a file. Each constructor first
 * registers the event listener names on the static scriptRules, and every compilation uses those
 * rules. getScript compiles once and caches, so after editing data.script call updateScript.
 */
package com.meltador.crashcore.script;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.UUID;

public class CustomEvent {

	public CustomEventData data;

	private CompiledScript script;

	/**
	 * Static, so names added by any instance reach every instance and every CompiledScript built
	 * afterwards.
	 */
	public static CompiledScriptRules scriptRules = new CompiledScriptRules();

	/**
	 * Builds a new, unsaved event with a blank EditorFile2 graph and a placeholder name; nothing
	 * reaches disk until save.
	 */
	public CustomEvent(UUID uuid) {
		// The data constructor registers the same names, so a listener added here belongs in both
		// lists.
		scriptRules.listeners.add("leftclickinteraction");
		scriptRules.listeners.add("rightclickinteraction");
		scriptRules.listeners.add("damageaction");
		scriptRules.listeners.add("deathaction");

		scriptRules.listeners.add("attackedaction");
		scriptRules.listeners.add("attackaction");

		scriptRules.listeners.add("joinaction");
		scriptRules.listeners.add("quitaction");
		scriptRules.listeners.add("chataction");

		scriptRules.listeners.add("tickaction");
		scriptRules.listeners.add("respawnaction");
		scriptRules.listeners.add("startupaction");

		scriptRules.listeners.add("moveaction");

		scriptRules.listeners.add("explodeaction");

		scriptRules.listeners.add("marker_enterevent");
		scriptRules.listeners.add("marker_leaveevent");

		// discord
		scriptRules.listeners.add("discord_onmessage");
		scriptRules.listeners.add("discord_onmemberjoin");
		scriptRules.listeners.add("discord_onmemberleave");
		scriptRules.listeners.add("discord_onmemberupdate");
		scriptRules.listeners.add("discord_onreact");
		scriptRules.listeners.add("discord_oncommand");

		this.data = new CustomEventData();
		this.data.uuid = uuid;
		this.data.name = "New Script File";
		this.data.script = new EditorFile2();
	}

	public CustomEvent(CustomEventData data) {
		scriptRules.listeners.add("leftclickinteraction");
		scriptRules.listeners.add("rightclickinteraction");
		scriptRules.listeners.add("damageaction");
		scriptRules.listeners.add("deathaction");

		scriptRules.listeners.add("attackedaction");
		scriptRules.listeners.add("attackaction");

		scriptRules.listeners.add("joinaction");
		scriptRules.listeners.add("quitaction");
		scriptRules.listeners.add("chataction");

		scriptRules.listeners.add("tickaction");
		scriptRules.listeners.add("respawnaction");
		scriptRules.listeners.add("startupaction");

		scriptRules.listeners.add("moveaction");

		scriptRules.listeners.add("explodeaction");

		scriptRules.listeners.add("marker_enterevent");
		scriptRules.listeners.add("marker_leaveevent");

		// discord
		scriptRules.listeners.add("discord_onmessage");
		scriptRules.listeners.add("discord_onmemberjoin");
		scriptRules.listeners.add("discord_onmemberleave");
		scriptRules.listeners.add("discord_onmemberupdate");
		scriptRules.listeners.add("discord_onreact");
		scriptRules.listeners.add("discord_oncommand");

		this.data = data;

		// Stored data may hold a plain EditorFile; it is swapped for an EditorFile2 that carries
		// over only the nodes.
		if (!(this.data.script instanceof EditorFile2)) {
			EditorFile oldFile = this.data.script;
			this.data.script = new EditorFile2();
			this.data.script.nodes = oldFile.nodes;
		}
	}

	/**
	 * Compiles on the first call only and then returns the cached instance, even if data.script
	 * has changed since.
	 */
	public CompiledScript getScript() {
		if (this.script == null) {
			updateScript();
		}
		return this.script;
	}

	/**
	 * Recompiles the current graph against the shared rules and replaces the cached script.
	 */
	public void updateScript() {
		this.script = new CompiledScript(scriptRules, this.data.script);
	}

	/**
	 * Writes to customevents/<uuid>.dat in the plugin data folder. Errors are thrown to the caller.
	 */
	public void save() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "customevents");

		// mkdirs also creates missing parent folders, so the first save works on a fresh data
		// folder.
		if (!folder.exists()) {
			folder.mkdirs();
		}

		try {
			SLAPI.save(this.data, new File(folder, this.data.uuid.toString() + ".dat"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void remove() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "customevents");
		try {
			// File.delete returns false instead of throwing when the file is absent, so removing a
			// never-saved event does nothing.
			new File(folder, this.data.uuid.toString() + ".dat").delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

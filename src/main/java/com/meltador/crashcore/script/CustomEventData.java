/*
 * Serializable record of one event script: its id, display name and editor graph.
 */
package com.meltador.crashcore.script;

import com.meltador.crashcore.editor.EditorFile;

import java.io.Serializable;
import java.util.UUID;

public class CustomEventData implements Serializable {

	private static final long serialVersionUID = 1L;

	public UUID uuid;

	public String name;

	public EditorFile script;
}

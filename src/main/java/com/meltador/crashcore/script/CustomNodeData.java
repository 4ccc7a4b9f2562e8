/*
 * Serializable state of a custom node: id, name, label, input and output arrays, script graph and
 * creation and change stamps.
 */
package com.meltador.crashcore.script;

import com.meltador.crashcore.editor.EditorFile;

import java.io.Serializable;
import java.util.UUID;

public class CustomNodeData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names the file CustomNode saves and deletes.
	 */
	public UUID uuid;

	public String name;

	public String[] labels;

	public String[] inputs;

	public String[] outputs;

	public EditorFile script;

	public long createdOn;

	public UUID createdBy;

	public long modifiedOn;

	public UUID modifiedBy;
}

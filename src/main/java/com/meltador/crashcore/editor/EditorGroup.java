/*
 * Serializable group record: an id, title, header, label and pin type lists, and the nested module
 * file.
 */
package com.meltador.crashcore.editor;

import java.io.Serializable;

public class EditorGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id, title, header;
	public String[] labels, inputsType, outputsType;

	public EditorFile file;
}

/*
 * Editor node extended with a box size, text, colour string and pinned flag.
 */
package com.meltador.crashcore.editor;

import java.io.Serializable;

public class EditorComment extends EditorNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public int width, height;
	public String text;
	public String color;
	public boolean pinned;
}

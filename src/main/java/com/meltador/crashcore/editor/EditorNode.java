/*
 * Plain serializable graph node: an id, type and position, exec output ids, and per-slot inputs
 * that are either a link to another node's pin or a literal string.
 */
package com.meltador.crashcore.editor;

import java.io.Serializable;

public class EditorNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String type;
	public float x, y;
	public int[] execOutput;
	public Input[] inputs;

	public static class InputConnection implements Serializable, Input {
		private static final long serialVersionUID = 1L;
		public int nodeID, pinPos;

		public InputConnection(int nodeID, int pinPos) {
			this.nodeID = nodeID;
			this.pinPos = pinPos;
		}
	}

	public static class InputData implements Serializable, Input {
		private static final long serialVersionUID = 1L;
		public String data;

		public InputData(String data) {
			this.data = data;
		}
	}

	/**
	 * Marker type for an input slot; EditorFile writes only InputConnection and InputData.
	 */
	public interface Input {
	}
}

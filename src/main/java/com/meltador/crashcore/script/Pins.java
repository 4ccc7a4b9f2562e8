/*
 * Holds a node's pin values in a varargs-built Object array.
 */
package com.meltador.crashcore.script;

public class Pins {
	public Object[] values;
	
	public Pins(Object ... values) {
		this.values = values;
	}
}

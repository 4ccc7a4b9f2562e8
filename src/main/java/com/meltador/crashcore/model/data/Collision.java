/*
 * Collision element that passes "collision" to its base constructor; script_id is null until
 * assigned.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class Collision extends BaseElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String script_id;

	public Collision() {
		super("collision");
	}

}

/*
 * Hitbox element passing "hitbox" to its base constructor; script_id starts as an empty string.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class Hitbox extends BaseElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String script_id = "";

	public Hitbox() {
		super("hitbox");
	}

}

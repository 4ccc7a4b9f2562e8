/*
 * Particle element passing "particle" to its base constructor; particle_id starts as an empty
 * string.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class Particle extends BaseElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String particle_id = "";

	public Particle() {
		super("particle");
	}

}

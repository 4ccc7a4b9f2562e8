/*
 * Model element passing "model" to its base constructor; model_id starts as an empty string.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class Model extends BaseElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String model_id = "";

	public Model() {
		super("model");
	}

}

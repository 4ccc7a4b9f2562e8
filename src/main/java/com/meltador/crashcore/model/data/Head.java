/*
 * Head element passing "head" to its base constructor; texture_value starts as an empty string.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class Head extends BaseElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String texture_value = "";

	public Head() {
		super("head");
	}

}

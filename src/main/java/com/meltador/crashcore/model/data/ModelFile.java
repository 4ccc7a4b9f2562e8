/*
 * Serializable pair of an id and a type string, both null until set.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class ModelFile implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String type;
}

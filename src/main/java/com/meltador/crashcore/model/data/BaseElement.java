package com.meltador.crashcore.model.data;

import java.io.Serializable;

/**
 * An element of a model outline. Subclasses pass their type name, which the JSON adapter of
 * CustomModelData reads to pick the subclass.
 */
public class BaseElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String name;
	public String type;
	
	public double[] position = {0, 0, 0};
	public double[] rotation = {0, 0, 0};
	public double[] offset = {0, 0, 0};
	public double[] scale = {1, 1, 1};

	public BaseElement(String type) {
		this.type = type;
	}

}

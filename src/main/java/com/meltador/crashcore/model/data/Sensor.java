package com.meltador.crashcore.model.data;

import java.io.Serializable;

/**
 * Passes "sensor" to BaseElement. It adds no fields of its own.
 */
public class Sensor extends BaseElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public Sensor() {
		super("sensor");
	}

}

/*
 * Serializable record of a custom config's UUID and display name, written to disk by
 * CustomConfig.save.
 */
package com.meltador.crashcore.config;

import java.io.Serializable;
import java.util.UUID;

public class ConfigData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public UUID uuid;
	public String name;

}

/*
 * Groups a ConfigInstance with an id and a loaded FileConfiguration, storing only the three values
 * given to its constructor.
 */
package com.meltador.crashcore.config;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigFile {
	
	public ConfigInstance instance;
	public String id;
	public FileConfiguration file;
	
	public ConfigFile(ConfigInstance instance, String id, FileConfiguration file) {
		this.instance = instance;
		this.id = id;
		this.file = file;
	}

}

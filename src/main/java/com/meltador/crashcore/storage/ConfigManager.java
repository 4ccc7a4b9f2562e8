/*
 * Keeps the autopack flag in sync with config.yml in the plugin data folder: load reads it into
 * the static field, and save writes the field back to the file. Read and write errors are printed,
 * not thrown.
 */
package com.meltador.crashcore.storage;

import com.meltador.crashcore.Main;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

	public static boolean autopack = true;
	
	public static void load() {
		FileConfiguration config = Main.INSTANCE.getConfig();
		
		try {
			config.load(new File(Main.INSTANCE.getDataFolder(), "config.yml"));
		} catch (IOException | InvalidConfigurationException e) {
			e.printStackTrace();
		}
		
		// Falls back to true when the key is missing.
		autopack = config.getBoolean("autopack", true);
	}
	
	public static void save() {
		FileConfiguration config = Main.INSTANCE.getConfig();
		
		config.set("autopack", autopack);

		try {
			config.save(new File(Main.INSTANCE.getDataFolder(), "config.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
